// Stand-in for AndroidX's AppCompatActivity (AndroidX is on no registry here):
// the framework's Activity, with its action bar handed on as getSupportActionBar().
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar frameworkActionBar = getActionBar();
        return frameworkActionBar == null ? null : new ActionBar(frameworkActionBar);
    }
}
