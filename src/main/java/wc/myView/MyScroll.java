/*
 * A ScrollView that ignores touch scrolling unless isTouchMe is true; while it is true, touches
 * behave as in a normal ScrollView.
 */
package wc.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScroll extends ScrollView {

    boolean isTouchMe = false;

    public MyScroll(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves the event unconsumed, so it passes back to the parent views and
        // no drag scroll starts; interception still follows ScrollView.
        if (!isTouchMe)
            return false;

        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
