/*
 * Shows a fixed list of views as pages. Each page object is the View itself, so isViewFromObject
 * is an identity check.
 */
package wc.myView;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * PagerAdapter over a fixed list of page views.
 */
public class BasePagerAdapter extends PagerAdapter {
	private List<View> views;

	public BasePagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = views.get(position);
		// A view that still has a parent must be detached first, since addView refuses a view that
		// already has one.
		if (v.getParent() != null) {
			((ViewGroup) v.getParent()).removeView(v);
		}
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
