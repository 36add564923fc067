/*
 * A touchable RelativeLayout holding an icon ImageView and a TextView, laid out from an Attr
 * record. Callers fill the Attr from getAttr or a new one and pass it to setAttr. setAttr sizes
 * and places both children for one of four orientations, loads the icon, and sets the text, the
 * button's own size and its background. When no background resource is named, a touch listener
 * darkens the plain colour while the button is pressed and restores it through up. Check,
 * setIcoColor, setImgPadding and setMsg adjust a button that setAttr has already configured.
 */
package wc.myView;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

/******************************
 * 底部按钮
 ******************************/
public class BaseButton extends RelativeLayout {

	public static final int HORIZONTAL = 0;// 水平布局
	public static final int VERTICAL = 1;// 垂直布局

	public ImageView img;
	public TextView tv;
	/**
	 * Holds the defaults until setAttr replaces it; changes made through getAttr take effect only
	 * on the next setAttr call.
	 */
	public Attr attr = new Attr();
	private LinearLayout.LayoutParams llparams;
	private RelativeLayout.LayoutParams rlparams;
	public TextView msg;
	boolean isChecked = false;// 是否选中
	private Context context;

	/**
	 * Textsize and the two text colours are copied from the app's UI settings each time an Attr is
	 * created.
	 */
	public class Attr {
		/**
		 * setAttr also handles 2 (icon right, text left) and 3 (icon below, text above); any other
		 * value leaves both children where the constructor placed them.
		 */
		public int orientation = VERTICAL;// 布局方向,0水平，1垂直
		public int icocolor = Color.RED;// 图标颜色，若想用文字当图标,须将iconame设为单个文字且重新设置该颜色；若iconame为图片名则不用設置
		public int width = 128;
		public int height = 144;
		public float paddingweight = 1f;// 用于调节图片的padding，值越大则padding越大；值设为0，即图片没有paddding
		public float weight1 = 1.6f;// 图片、文字的权重，0表示没有图片/文字
		public float weight2 = 1f;
		public String iconame;// 图片名，若想用文字当图标,须将此属性设为单个文字
		public int textsize = app.getInstance().ui.textsize;
		public int textcolor = app.getInstance().ui.textcolor_deep;
		public int textcolor_on = app.getInstance().ui.backcolor;
		public int bgcolor = Color.WHITE;
		/**
		 * Because this is non-null by default, setAttr installs no pressed-colour listener; set it
		 * to null to use bgcolor instead.
		 */
		public String bgname = "btn_style103";
		public String title = "";
	}

	public BaseButton(Context _context) {
		super(_context);
		context = _context;
		img = new ImageView(context);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(img);
		tv = new TextView(context);
		addView(tv);
		setLongClickable(true);
	}

	public Attr getAttr() {
		return attr;
	}

	public void setAttr(Attr attr) {
		this.attr = attr;
		if (attr.orientation == HORIZONTAL) {// 水平布局，图片在左,文字在右
			// Icon and text split the width in the ratio weight1 to weight2. With the defaults
			// (width 128), k is 1.6/2.6 ≈ 0.615, giving a 78-pixel icon, padding (int)78.77 / 20 =
			// 3, and a 49-pixel text area on the right.
			float k = attr.weight1 / (attr.weight1 + attr.weight2);
			int padding = (int) (attr.paddingweight * k * attr.width) / 20;
			rlparams = new RelativeLayout.LayoutParams(
					(int) (attr.width * k), ViewGroup.LayoutParams.MATCH_PARENT);
			rlparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			img.setLayoutParams(rlparams);
			img.setPadding(padding, 0, padding, 0);

			k = attr.weight2 / (attr.weight1 + attr.weight2);
			rlparams = new RelativeLayout.LayoutParams(
					(int) (attr.width * k), ViewGroup.LayoutParams.MATCH_PARENT);
			rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			tv.setLayoutParams(rlparams);
			tv.setGravity(Gravity.LEFT | Gravity.CENTER);
		} else if (attr.orientation == VERTICAL) {// 垂直布局，图片在上,文字在下
			// With the default height 144 this gives an icon 88 pixels high, padding 88 / 6 = 14
			// and a top margin of 11, while the text fills the bottom 55 pixels.
			float k = attr.weight1 / (attr.weight1 + attr.weight2);
			int padding = (int) (attr.paddingweight * k * attr.height) / 6;
			rlparams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) (attr.height * k));
			rlparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rlparams.topMargin = (int) (padding * 0.8f);
			img.setLayoutParams(rlparams);
			img.setPadding(0, padding, 0, padding);

			k = attr.weight2 / (attr.weight1 + attr.weight2);
			rlparams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) (attr.height * k));
			rlparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			tv.setLayoutParams(rlparams);
			tv.setGravity(Gravity.CENTER);
		} else if (attr.orientation == 2) {// 水平布局,與0相反
			float k = attr.weight1 / (attr.weight1 + attr.weight2);
			int padding = (int) (attr.paddingweight * k * attr.width) / 20;
			rlparams = new RelativeLayout.LayoutParams(
					(int) (attr.width * k), ViewGroup.LayoutParams.MATCH_PARENT);
			rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			img.setLayoutParams(rlparams);
			img.setPadding(padding, 0, padding, 0);

			k = attr.weight2 / (attr.weight1 + attr.weight2);
			rlparams = new RelativeLayout.LayoutParams(
					(int) (attr.width * k), ViewGroup.LayoutParams.MATCH_PARENT);
			rlparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			tv.setLayoutParams(rlparams);
			tv.setGravity(Gravity.LEFT | Gravity.CENTER);
		} else if (attr.orientation == 3) {// 垂直布局，图片在下,文字在上
			float k = attr.weight1 / (attr.weight1 + attr.weight2);
			// Padding is divided by 12 and the top padding is three times the bottom, so the
			// defaults give 21 above the icon and 7 below it.
			int padding = (int) (attr.paddingweight * k * attr.height) / 12;
			rlparams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) (attr.height * k));
			rlparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			img.setLayoutParams(rlparams);
			img.setPadding(0, padding * 3, 0, padding);

			k = attr.weight2 / (attr.weight1 + attr.weight2);
			rlparams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) (attr.height * k));
			rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			tv.setLayoutParams(rlparams);
			tv.setGravity(Gravity.CENTER);
		}
		// A one-character name becomes that character drawn on a circle of icocolor, because
		// BaseDrawable loads no bitmap for names that short. A name containing http is loaded
		// remotely, any other name is looked up as a drawable, and null leaves the image empty.
		if (attr.iconame != null) {
			if (attr.iconame.length() == 1) {
				BaseDrawable drawable = new BaseDrawable();
				BaseDrawable.Attr a = drawable.getAttr();
				a.iconame = null;
				a.iconame = attr.iconame;
				a.bgcolor = attr.icocolor;
				drawable.setAttr(a);
				img.setImageDrawable(drawable);
				img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else if (attr.iconame.indexOf("http") > -1) {
				app.loadImage(img, attr.iconame, false);
			} else {
				img.setImageResource(tools.getImageIdByName(attr.iconame));
			}
		}
		// Titles containing a closing font tag are parsed as HTML so that coloured spans render;
		// other titles are shown literally.
		if (attr.title.indexOf("</font>") > -1) {
			tv.setText(Html.fromHtml(attr.title));
		} else {
			tv.setText(attr.title);
		}
		tv.setTextColor(attr.textcolor);
		tv.setTextSize(attr.textsize);
		// If LinearLayout params cannot be created or applied, the same size is set with
		// RelativeLayout params instead.
		try {
			llparams = new LinearLayout.LayoutParams(attr.width, attr.height);
			setLayoutParams(llparams);
		} catch (Throwable e) {
			rlparams = new RelativeLayout.LayoutParams(attr.width, attr.height);
			setLayoutParams(rlparams);
		}
		if (attr.bgname != null) {
			setBackgroundResource(tools.getImageIdByName(attr.bgname));
		} else {
			setBackgroundColor(attr.bgcolor);
			// 按下时背景变暗
			setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return myOnTouch(v, event);
				}
			});
		}
	}

	public boolean myOnTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (attr.bgname == null) {
				// Subtracting 0x111111 lowers red, green and blue by 0x11 each when none of them
				// is below 0x11, e.g. white 0xFFFFFFFF becomes 0xFFEEEEEE.
				setBackgroundColor(attr.bgcolor - 0x111111);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			up();
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			// A parent that takes the gesture (a scrolling list) ends it with a cancel.
			up();
		}
		// Returning false lets the view's own touch handling run, so click and long-click
		// listeners still fire.
		return false;
	}

	public void up() {
		if (attr.bgname == null) {
			setBackgroundColor(attr.bgcolor);
		}
	}

	public void Check(boolean isCheck) {
		isChecked = isCheck;
		if (isCheck) {
			// Selecting swaps to the drawable named iconame plus _on and the selected text colour;
			// unselecting returns to the plain name and the normal colour.
			img.setImageResource(tools.getImageIdByName(attr.iconame + "_on"));
			tv.setTextColor(attr.textcolor_on);
		} else {
			img.setImageResource(tools.getImageIdByName(attr.iconame));
			tv.setTextColor(attr.textcolor);
		}
	}

	public void setIcoColor(int color) {
		BaseDrawable drawable = new BaseDrawable();
		BaseDrawable.Attr a = drawable.getAttr();
		a.iconame = null;
		a.iconame = attr.iconame;
		// -1, which is also the int value of opaque white, selects the Attr's icocolor instead of
		// the argument.
		if (color == -1) {
			a.bgcolor = attr.icocolor;
		} else {
			a.bgcolor = color;
		}
		drawable.setAttr(a);
		img.setImageDrawable(drawable);
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

	public void setImgPadding(float k) {
		// Orientations 0 and 2 pad left and right, and 1 and 3 pad top and bottom. The current
		// padding is scaled, e.g. 3 with k 2 becomes 6, and repeated calls compound.
		if (attr.orientation % 2 == 0) {// 水平布局
			int padding = img.getPaddingLeft();
			img.setPadding((int) (padding * k), 0, (int) (padding * k), 0);
		} else {// 垂直布局
			int padding = img.getPaddingTop();
			img.setPadding(0, (int) (padding * k), 0, (int) (padding * k));
		}
	}

	public void setMsg() {// 在按钮上角设置小红点
		// The dot is created only once; later calls leave it unchanged. With width 128 it is 16
		// pixels square.
		if (msg == null) {
			int r = attr.width / 8;// 红点的大小
			RelativeLayout.LayoutParams rlparams = (RelativeLayout.LayoutParams) img
					.getLayoutParams();
			int right = rlparams.rightMargin + img.getPaddingRight();
			int top = rlparams.topMargin + img.getPaddingTop();
			// Moves the dot inward by half the gap between the button width and the icon's layout
			// height; with the vertical defaults that adds (128 - 88) / 2 = 20 to the right
			// margin.
			if (attr.width > rlparams.height) {
				right += (attr.width - rlparams.height) / 2;
			}
			msg = new TextView(context);
			rlparams = new RelativeLayout.LayoutParams(r, r);
			rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlparams.setMargins(0, top, right, 0);
			msg.setLayoutParams(rlparams);
			msg.setBackgroundResource(R.drawable.btn_style104);
			addView(msg);
		}
	}

}
