/*
 * Stand-in for FadeInTextView (no registry serves the library), under the name the layouts and
 * WelcomeActivity use: a TextView whose text fades in when it is shown.
 */
package believe.cht.fadeintextview;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {
    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setAlpha(0f);
        animate().alpha(1f).setDuration(1000).start();
    }
}
