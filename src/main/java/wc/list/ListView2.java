/*
 * A ListView with a pull-down refresh header and a load-more footer, whose rows and data loading
 * are supplied through MyFunc. onTouch drives refstatu through idle (-2), armed (-1), pulling (0)
 * and past the threshold (1), growing the header's top padding and rotating its icon as the finger
 * moves. Releasing past the threshold calls refTopStart, and scrolling to the end calls
 * refBottomStart; each asks MyFunc for data, and the caller then calls refSuc to hide the header
 * and footer and redraw. reft, refy, refy0, refstatu and isEnable are static, so every ListView2
 * shares them.
 */
package wc.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

public class ListView2 extends ListView implements View.OnTouchListener,
		AbsListView.OnScrollListener {
	Context context;
	int resource;
	private ListAdapter1 adapter;
	public String insertdatatype;
	public boolean bottomref;
	LinearLayout listhead;
	ImageView img_head;
	int headBaseHeight;
	public static int reft;
	public static float refy;
	public static float refy0;
	int headHeight;
	public boolean toprefEnable = true;
	public static int refstatu = -2;
	RotateAnimation rotate = null;
	Bitmap bmp_head;
	int headtop0 = 0;
	/**
	 * Set by both refresh starts; cleared by refSuc or by the end of the header animation, and
	 * checked only by refBottomStart.
	 */
	public boolean isLoading = false;
	int bottom0;
	Bitmap bmp_head0;
	TextView tv_head;
	/**
	 * When false, every ListView2 stops intercepting touches, leaving them to its children.
	 */
	public static boolean isEnable = true;
	private View footer;
	private LayoutInflater inflater;
	public int lastItem;
	public int totalItem;
	private MyFunc myfunc;
	public ImageLoader imageLoad;
	public DisplayImageOptions options;

	public ListView2(Context context, int resource, List<ListItem1> datas,
			View head, boolean bottomref) {
		super(context);
		// headHeight (48dp) is both the pull distance needed to refresh and the height the footer
		// is collapsed by; headBaseHeight (40dp) is the height of the icon and label.
		headHeight = tools.dip2px(context, 48);
		this.context = context;
		this.resource = resource;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		headBaseHeight = tools.dip2px(context, 40);
		listhead = new LinearLayout(context);
		listhead.setOrientation(LinearLayout.VERTICAL);
		listhead.setGravity(Gravity.CENTER_HORIZONTAL);
		img_head = new ImageView(context);
		// The icon takes two thirds of headBaseHeight and the label the remaining third, so
		// together they fill it exactly.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				headBaseHeight * 2 / 3, headBaseHeight * 2 / 3);
		img_head.setLayoutParams(params1);
		img_head.setScaleType(ImageView.ScaleType.FIT_XY);
		bmp_head0 = tools.Drawable2BMP(context, R.drawable.rotate);
		img_head.setBackgroundDrawable(new BitmapDrawable(bmp_head0));
		tv_head = new TextView(context);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, headBaseHeight / 3);
		tv_head.setLayoutParams(params2);
		tv_head.setGravity(Gravity.CENTER);
		tv_head.setTextSize(9);
		tv_head.setTextColor(0xff999999);
		tv_head.setText(tools.International("下拉刷新"));

		listhead.addView(img_head);
		listhead.addView(tv_head);
		// With headtop0 at 0 the padding is -40dp, lifting the icon and label above the top while
		// a caller's head view, added after them, stays in view.
		listhead.setPadding(0, headtop0 - headBaseHeight, 0, 0);
		setHeadVisibility(View.INVISIBLE);
		if (head != null) {
			listhead.addView(head);
		}
		addHeaderView(listhead);
		this.bottomref = bottomref;
		inflater = LayoutInflater.from(context);
		footer = inflater.inflate(R.layout.load_more_footer, null, false);
		footer.setVisibility(View.GONE);
		// Negative bottom padding collapses the footer until refBottomStart shows it.
		footer.setPadding(0, 0, 0, -headHeight);
		addFooterView(footer);
		this.setOnScrollListener(this);
		// Until setMyFunc is called the adapter's getView just returns convertView.
		adapter = new ListAdapter1(context, resource, datas);
		this.setAdapter(adapter);
		this.setOnTouchListener(this);
		this.setOnScrollListener(this);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.blank)
				.showImageForEmptyUri(R.drawable.blank)
				.showImageOnFail(R.drawable.blank).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(false)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.build();
		imageLoad = ImageLoader.getInstance();
	}

	public static class ListItem1 {
		public String title;
		public String stime;
		public String str1;
		public String str2;
		public String str3;
		public String str4;
		public String str5;
		public String str6;
		public String str7;
		public String str8;
		public String str9;
		public String str10;
		public String str11;
		public int int1;
		public int int2;
		public int int3;
		public int int4;
		public long long1;
	}

	public void setHeadVisibility(int type) {
		img_head.setVisibility(type);
		tv_head.setVisibility(type);
	}

	public void setHeadTop0(int top) {
		headtop0 = top;
		listhead.setPadding(0, headtop0 - headBaseHeight, 0, 0);
		setHeadVisibility(View.INVISIBLE);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isEnable ? super.onInterceptTouchEvent(ev) : false;
	}

	public void refdata() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Always returns false so the ListView still scrolls on the same events.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (toprefEnable) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Arms the pull only when the header's top is at 0 (its height equals its bottom)
				// and the first item is showing.
				if (listhead.getHeight() == listhead.getBottom()
						&& getFirstVisiblePosition() == 0) {
					refy0 = event.getY();
					refstatu = -1;
					reft = 0;
				} else {
					refstatu = -2;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (refstatu == 1) {
					refTopStart();
				} else if (refstatu == 0) {
					listhead.setPadding(0, headtop0 - headBaseHeight, 0, 0);
					setHeadVisibility(View.INVISIBLE);
					TextView tv = (TextView) listhead.getChildAt(1);
					tv.setText(tools.International("下拉刷新"));
					this.setSelection(0);
				}
				refstatu = -2;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (refstatu != -2) {
					if (refstatu == -1) {
						// reft is reset to 0 on each down and never changed here, so only the pull
						// distance beyond headHeight decides.
						if ((event.getY() - headHeight > refy0)
								& (reft > 1 ? false : true)) {
							refstatu = 0;
							// The start point is rebased so header padding grows from where
							// pulling began.
							refy0 = event.getY();
							bottom0 = listhead.getBottom();
							this.setSelected(false);
						}
					} else if (refstatu >= 0) {
						int h0 = listhead.getPaddingTop();
						float f = event.getY();
						// Example: dragging 100px past refy0 with a 40px headBaseHeight and
						// headtop0 0 gives mm 50, m 10, padding 10 and an icon turned 40 degrees.
						float mm = (f - refy0) / 2;
						int m = (int) (mm - headBaseHeight);
						int h = headtop0 + m;
						listhead.setPadding(0, h, 0, 0);
						setHeadVisibility(View.VISIBLE);
						m = m * 4;
						// Each move builds a new rotated copy from the unrotated bmp_head0, so
						// angles do not accumulate.
						bmp_head = adjustPhotoRotation(bmp_head0, m);
						img_head
								.setBackgroundDrawable(new BitmapDrawable(
										bmp_head));
						// The threshold compares the header's bottom now with its bottom when
						// pulling began.
						if (listhead.getBottom() - bottom0 >= headHeight) {
							refstatu = 1;
							TextView tv = (TextView) listhead.getChildAt(1);
							tv.setText(tools.International("释放刷新"));
						} else {
							refstatu = 0;
							TextView tv = (TextView) listhead.getChildAt(1);
							tv.setText(tools.International("下拉刷新"));
						}
					}
				}
			}
		}
		return false;
	}

	public class ListAdapter1 extends ArrayAdapter<ListItem1> {
		private int _resourse;
		private ListItem1 _listitem;

		public ListAdapter1(Context context, int textViewResourceId,
				List<ListItem1> objects) {
			super(context, textViewResourceId, objects);
			_resourse = textViewResourceId;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View mm = convertView;
			// Rows come entirely from MyFunc; the adapter only holds the item list.
			if (myfunc != null) {
				mm = myfunc.getView(position, convertView, parent);
			}
			return mm;
		}
	}

	/**
	 * Rotates about the bitmap's centre into a new bitmap of the same size, so corners of angles
	 * that are not multiples of 90 are cut off.
	 */
	Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree) {
		Matrix m = new Matrix();
		m.setRotate(orientationDegree,
				(float) bm.getWidth() / 2,
				(float) bm.getHeight() / 2);
		Bitmap bm1 = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
				Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		Canvas canvas = new Canvas(bm1);
		canvas.drawBitmap(bm, m, paint);
		return bm1;
	}

	/**
	 * Runs seven one-second turns (one plus six repeats); if rotate is still set when it ends, the
	 * header is hidden and isLoading cleared even without refSuc.
	 */
	public void rotate(View anpic) {
		rotate = new RotateAnimation(0.0f, 360.f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(6);
		rotate.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (rotate != null) {
					isLoading = false;
					rotate = null;
					listhead
							.setPadding(0, headtop0 - headBaseHeight, 0, 0);
					setHeadVisibility(View.INVISIBLE);
				}
			}
		});
		anpic.startAnimation(rotate);
	}

	/**
	 * Unlike refBottomStart this does not check isLoading, and it shows the full header at
	 * headtop0 with the loading drawable in place of the rotated icon.
	 */
	public void refTopStart() {
		isLoading = true;
		listhead.setPadding(0, headtop0, 0, 0);
		setHeadVisibility(View.VISIBLE);
		TextView tv = (TextView) listhead.getChildAt(1);
		tv.setText(tools.International("正在刷新"));
		img_head.setBackgroundResource(R.drawable.shop_loading);
		rotate(img_head);
		if (myfunc != null) {
			myfunc.loadDataFromTop();
		}
	}

	/**
	 * Starts only when bottom loading is on, a MyFunc is set and no load is running, so repeated
	 * scroll-stop events do not stack requests.
	 */
	public void refBottomStart() {
		if (bottomref && myfunc != null && !isLoading) {
			isLoading = true;
			footer.setVisibility(View.VISIBLE);
			footer.setPadding(0, 0, 0, 0);
			myfunc.loadDataFromBottom();
		}
	}

	@SuppressLint("NewApi")
	public void refSuc() {
		isLoading = false;
		if (rotate != null) {
			rotate.cancel();
			rotate = null;
		}
		listhead.setPadding(0, headtop0 - headBaseHeight, 0, 0);
		setHeadVisibility(View.INVISIBLE);
		if (footer != null) {
			footer.setVisibility(View.GONE);
			footer.setPadding(0, 0, 0, -headHeight);
		}
		refdata();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollStatus) {
		// lastItem equal to totalItem means the last row, counting header and footer, is visible;
		// together with an idle scroll this triggers the bottom load.
		if (totalItem == lastItem && scrollStatus == SCROLL_STATE_IDLE
				&& bottomref) {
			Log.v("isLoading", "yes");
			refBottomStart();

		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastItem = firstVisibleItem + visibleItemCount;
		totalItem = totalItemCount;
	}

	public void setMyFunc(MyFunc myfunc) {
		this.myfunc = myfunc;
	}

	/**
	 * Supplies row views and the two data loads; each load should end with refSuc on the list.
	 */
	public interface MyFunc {
		public void loadDataFromBottom();

		public void loadDataFromTop();

		public View getView(int position, View convertView, ViewGroup parent);
	}
}
