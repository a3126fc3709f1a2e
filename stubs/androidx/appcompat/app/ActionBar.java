// Stand-in for AndroidX's ActionBar (AndroidX is on no registry here):
// hands the calls that the app makes on to the framework's action bar.
package androidx.appcompat.app;

public class ActionBar {

    private final android.app.ActionBar frameworkActionBar;

    ActionBar(android.app.ActionBar frameworkActionBar) {
        this.frameworkActionBar = frameworkActionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        frameworkActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setTitle(CharSequence title) {
        frameworkActionBar.setTitle(title);
    }
}
