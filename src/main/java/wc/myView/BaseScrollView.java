/*
 * Hands each scroll change on to one optional listener, after the ScrollView has handled it.
 */
package wc.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll position to a listener (main uses it to fade the header).
 */
public class BaseScrollView extends ScrollView {

	public interface MyScrollViewListener {
		void onScrollChanged(BaseScrollView scrollview, int x, int y, int oldx, int oldy);
	}

	private MyScrollViewListener listener = null;

	public BaseScrollView(Context context) {
		super(context);
	}

	public BaseScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any earlier listener; null turns reporting off.
	 */
	public void setOnScrollChanged(MyScrollViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The super call runs first, so the view's own scroll handling is done before the listener
		// sees x and y.
		super.onScrollChanged(x, y, oldx, oldy);
		if (listener != null) {
			listener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
