/*
 * Stand-in for the Android support library's activity base (shrunk name android.support.v7.a.s),
 * which no registry serves under this name: only the members the app calls, done through the
 * framework's own action bar.
 */
package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class s extends Activity {
    /** Makes the toolbar the action bar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The delegate, whose a() returns the action bar. */
    public Delegate d() {
        return new Delegate();
    }

    public final class Delegate {
        public Bar a() {
            ActionBar bar = getActionBar();
            return bar == null ? null : new Bar(bar);
        }
    }

    public static final class Bar {
        private final ActionBar bar;

        Bar(ActionBar bar) {
            this.bar = bar;
        }

        /** Shows the Up arrow. */
        public void a(boolean showUp) {
            bar.setDisplayHomeAsUpEnabled(showUp);
        }

        public void a(CharSequence title) {
            bar.setTitle(title);
        }

        /** Sets the subtitle from a string id. */
        public void a(int subtitleId) {
            bar.setSubtitle(subtitleId);
        }
    }
}
