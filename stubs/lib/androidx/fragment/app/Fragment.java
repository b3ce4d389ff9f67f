// Stand-in for androidx.fragment.app.Fragment (not served here): the app uses only the lifecycle and accessors that android.app.Fragment already has.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
