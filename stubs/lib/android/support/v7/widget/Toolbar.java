/*
 * Stand-in for the Android support library's Toolbar, which no registry serves under this name:
 * the framework's own Toolbar, under the name the layouts and the code use.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
