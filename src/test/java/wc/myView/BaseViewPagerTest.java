/*
 * With paging turned off through canScrol(false), BaseViewPager must decline to intercept a down
 * event yet still report it as handled in onTouchEvent, so touches reach the children without the
 * pager paging.
 */
package wc.myView;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseViewPagerTest {
	@Test
	public void disabledPagerLetsTouchesPassWithoutPaging() {
		BaseViewPager pager = new BaseViewPager(RuntimeEnvironment.getApplication());
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0);
		pager.canScrol(false);
		assertFalse(pager.onInterceptTouchEvent(down));
		assertTrue(pager.onTouchEvent(down));
	}
}
