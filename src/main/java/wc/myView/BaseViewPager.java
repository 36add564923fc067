/*
 * A ViewPager whose paging can be switched off through isEnable or canScrol.
 */
package wc.myView;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

public class BaseViewPager extends ViewPager {
	boolean isTouchMe = true;//是否响应触摸touch
	public boolean isEnable = true;//是否响应滑动
	public boolean isMoveing;//是否正在滑动
	public BaseViewPager(Context context){
		super(context);
	}
	
	public void canScrol(boolean b){
		isEnable = b;
	}
	
    @Override  
    public boolean onInterceptTouchEvent(MotionEvent ev) { 
		// When disabled, touches are not taken from children here, and onTouchEvent consumes them
		// without turning pages.
		if(!isEnable) return false;
        return super.onInterceptTouchEvent(ev);  
    }
    
    @Override  
    public boolean onTouchEvent(MotionEvent ev) {
		if(!isEnable) return true;
        return super.onTouchEvent(ev);  
    } 
}
