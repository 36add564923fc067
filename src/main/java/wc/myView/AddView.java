/*
 * Builds child views inside a RelativeLayout parent, one call per view. Each Add method creates
 * the view and gives it RelativeLayout params of w by h with left and top margins. It adds the
 * single rule passed as pos, attaches the view to pview and returns it for further setup. The five
 * constants are the RelativeLayout rules that callers pass as pos, and some methods also change
 * margins or gravity depending on which one was passed.
 */
package wc.myView;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

public class AddView {

	public static AddView instance = null;
	
	/**
	 * Creates the shared instance on the first call and returns the same object on every later
	 * call.
	 */
	public static AddView getInstance(){
		if(null == instance){
			instance = new AddView();
		}
		return instance;
	}
	
	/**
	 * Each constant is a RelativeLayout rule handed to addRule; LEFTTOP only aligns to the left,
	 * so its vertical position comes from the top margin measured from the parent's top edge.
	 */
	public final static int LEFTTOP = RelativeLayout.ALIGN_PARENT_LEFT;
	public final static int LEFTMID = RelativeLayout.CENTER_VERTICAL;
	public final static int RIGHTTOP = RelativeLayout.ALIGN_PARENT_RIGHT;
	public final static int TOPMID = RelativeLayout.CENTER_HORIZONTAL;
	public final static int BOTTOM = RelativeLayout.ALIGN_PARENT_BOTTOM;
	
	public RelativeLayout AddRelativeLayoutInRelative(Context context,
			RelativeLayout pview, int pos, int w, int h, int left, int top) {
		RelativeLayout rl = new RelativeLayout(context);
		RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(w,h);
		// With BOTTOM, the top argument is used as the distance from the parent's bottom edge,
		// e.g. top 20 gives bottomMargin 20.
		if (pos == BOTTOM) {
			rlparams.bottomMargin = top;
			rlparams.leftMargin = left;
		} else {
			rlparams.topMargin = top;
			rlparams.leftMargin = left;
		}
		rlparams.addRule(pos);
		rl.setLayoutParams(rlparams);
		pview.addView(rl);
		return rl;
	}

	public LinearLayout AddLinearLayoutInRelative(Context context,RelativeLayout pview, int pos, int w, int h, int left, int top) {
		LinearLayout rl = new LinearLayout(context);
		RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(w,h);
		if (pos == BOTTOM) {
			rlparams.bottomMargin = top;
			rlparams.leftMargin = left;
		} else {
			rlparams.topMargin = top;
			rlparams.leftMargin = left;
		}
		rlparams.addRule(pos);
		rl.setLayoutParams(rlparams);
		pview.addView(rl);
		// Children added to the returned layout stack from top to bottom.
		rl.setOrientation(LinearLayout.VERTICAL);
		return rl;
	}
	
	public ImageView AddImageViewInRelative(Context context,RelativeLayout pview, int pos, int w, int h, int left, int top) {
		ImageView view = new ImageView(context);
		RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(w,h);
		// Unlike the two layout methods, top is always a top margin here, even when pos is BOTTOM.
		rlparams.topMargin = top;
		rlparams.leftMargin = left;
		rlparams.addRule(pos);
		view.setLayoutParams(rlparams);
		pview.addView(view);
		return view;
	}

	public TextView AddTextViewInRelative(Context context, RelativeLayout pview, int pos, int w, int h, int left, int top) {
		TextView view = new TextView(context);
		RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(w,h);
		rlparams.topMargin = top;
		rlparams.leftMargin = left;
		rlparams.addRule(pos);
		view.setLayoutParams(rlparams);
		pview.addView(view);
		// Left-anchored positions keep text at the left and vertically centred, while centred or
		// bottom positions centre it both ways; RIGHTTOP keeps the TextView's default gravity.
		if(pos == LEFTMID || pos == LEFTTOP){
			view.setGravity(Gravity.LEFT|Gravity.CENTER);
		}else if(pos == TOPMID || pos == BOTTOM){
			view.setGravity(Gravity.CENTER);		
		}
		return view;
	}

	public Button AddButtonInRelative(Context context,RelativeLayout pview, int pos, int w, int h, int left, int top) {
		Button view = new Button(context);
		RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(w,h);
		rlparams.topMargin = top;
		rlparams.leftMargin = left;
		// For centred positions the left margin is mirrored on the right, so left 30 leaves 30
		// pixels on both sides of the button.
		if(TOPMID == pos || BOTTOM == pos){
			rlparams.rightMargin = left;
		}
		rlparams.addRule(pos);
		view.setLayoutParams(rlparams);
		pview.addView(view);
		view.setTextSize(app.getUI().textsize_big);
		return view;
	}
	
	public ProgressBar AddProgressBarInRelative(Context context, RelativeLayout pview, int pos, int w, int h, int left, int top) {
		// The bar is inflated from a layout resource, so that layout's root must be a ProgressBar
		// for the cast to succeed.
		ProgressBar view = (ProgressBar)tools.getViewByXml(context, R.layout.view_progressbar);
		RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(w,h);
		rlparams.topMargin = top;
		rlparams.leftMargin = left;
		// Only TOPMID mirrors the left margin here, whereas buttons also mirror it for BOTTOM.
		if(TOPMID == pos){
			rlparams.rightMargin = left;
		}
		rlparams.addRule(pos);
		view.setLayoutParams(rlparams);
		pview.addView(view);
		return view;
	}	
	
	public BaseButton AddBaseButtonInRelative(Context context,RelativeLayout pview, int pos, int w, int h, int left, int top) {
		BaseButton view = new BaseButton(context);
		RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(w,h);
		rlparams.topMargin = top;
		rlparams.leftMargin = left;
		rlparams.addRule(pos);
		view.setLayoutParams(rlparams);
		pview.addView(view);
		return view;
	}		
	
}
