// Stand-in for androidx.fragment.app.FragmentManager (not served here): only the members this app calls, on android.app.FragmentManager.
package androidx.fragment.app;

public class FragmentManager {

    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** The framework manager this one wraps (used by the dialog-fragment stand-in). */
    public android.app.FragmentManager framework() {
        return manager;
    }

    public Fragment findFragmentById(int id) {
        android.app.Fragment fragment = manager.findFragmentById(id);
        return fragment instanceof Fragment ? (Fragment) fragment : null;
    }
}
