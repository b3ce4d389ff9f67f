// Stand-in for androidx.appcompat.app.AppCompatActivity (not served here): only the members this app calls, on android.app.Activity.
package androidx.appcompat.app;

import android.app.Activity;
import android.widget.Toolbar;

import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity {

    /** The toolbar (the screens' BottomAppBar) becomes this activity's action bar. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }
}
