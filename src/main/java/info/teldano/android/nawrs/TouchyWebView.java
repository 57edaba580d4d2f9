/*
 * WebView that, on every touch event it receives, asks its parent views not to intercept the
 * gesture, so a scrolling container around it does not take over the touch. Its three constructors
 * pass straight to WebView's, for creation in code and from layout XML.
 */
package info.teldano.android.nawrs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchyWebView extends WebView {

    public TouchyWebView(Context context) {
        super(context);
    }

    public TouchyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Keep parent views from intercepting this touch event
        requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(ev);
    }
}
