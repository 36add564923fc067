/*
 * Builds a finder screen: a three-tab header bar laid over one shared list that fills the given
 * height. setHead must run before setPage, because setPage looks up the tab views in the header by
 * index. Tab 0 shows page0, a scrolling grid of service buttons that open shopnav, over an emptied
 * list. Tab 1 pages promotions over HTTP, and dataGot appends them to listitems, which getView1
 * renders. Tab 2 only empties the list. ListView3 slides the header away while the user scrolls
 * down and brings it back on scroll up.
 */
package belnerel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.classes;
import belnerel.wc.newhome.main;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.list.ListView2;
import wc.myView.AddView;
import wc.myView.BaseButton;
import wc.myView.MyAnimation;

public class ViewFind extends RelativeLayout {
	Context context;
	int height;
	public classes.SystemInfo sysinfo;
	ListView3 listview;
	RelativeLayout.LayoutParams rlparams;
	LinearLayout.LayoutParams llparams;
	LinearLayout head;
	/**
	 * -1 means no tab is selected yet, so the first setPage call has nothing to deselect.
	 */
	int pageindex = -1;
	String[] titles;
	/**
	 * The same list backs the adapter given to ListView3 and the rows built by getView1. It is
	 * cleared on tab switches and on "top" loads, so it must stay the same object and must not be
	 * replaced.
	 */
	ArrayList<ListView2.ListItem1> listitems;
	RelativeLayout page0, page2;
	/**
	 * Today as yyyy-MM-dd. getView1 compares it as a string with the start and end dates. That
	 * matches date order only for strings in this same zero-padded form, e.g. "2016-05-06" <
	 * "2016-05-10".
	 */
	String now_str;
	/**
	 * Header height in pixels. It is the top offset for page0 and is passed to ListView3.
	 */
	int headh;
	/**
	 * Page size for promotion requests. A reply with fewer rows than this ends paging.
	 */
	public static final int PAGENUM = 10;

	public ViewFind(Context context, int height) {
		super(context);
		this.context = context;
		this.height = height;
		sysinfo = Pub.getData().sysInfo;
		Date date = new Date(System.currentTimeMillis());
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		now_str = format.format(date);
		setHead();
		// Opens on tab 0, which creates the list and page0.
		setPage(0);
	}

	@SuppressLint("NewApi")
	void setHead() {
		// Title index, header child index and pageindex all match. ListView3.onScroll reads
		// titles[pageindex].
		titles = tools.International(new String[] { "周边", "促销", "套餐" });

		head = new LinearLayout(context);
		head.setId(201605061);
		headh = app.getInstance().ui.hh;
		rlparams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, app.getInstance().ui.hh);
		head.setLayoutParams(rlparams);
		head.setPadding(app.getInstance().ui.hh, app.getInstance().ui.hh / 5,
				app.getInstance().ui.hh, app.getInstance().ui.hh / 5);
		head.setBackgroundColor(app.getInstance().ui.backcolor);
		// The header is added before the list. setPage later raises it with bringToFront so the
		// list does not draw over it.
		this.addView(head);

		TextView tv = new TextView(context);
		llparams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		llparams.weight = 1.0f;
		tv.setLayoutParams(llparams);
		tv.setGravity(Gravity.CENTER);
		// Left, middle and right backgrounds join the three equal-weight tabs into one segmented
		// bar.
		tv.setBackgroundResource(R.drawable.border_radius_left);
		tv.setLongClickable(true);
		tv.setText(titles[0]);
		tv.setTextColor(Color.WHITE);
		tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setPage(0);
			}
		});
		head.addView(tv);

		tv = new TextView(context);
		llparams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		llparams.weight = 1.0f;
		tv.setLayoutParams(llparams);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(R.drawable.border_radius_mid);
		tv.setLongClickable(true);
		tv.setText(titles[1]);
		tv.setTextColor(Color.WHITE);
		tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setPage(1);
			}
		});
		head.addView(tv);

		tv = new TextView(context);
		llparams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		llparams.weight = 1.0f;
		tv.setLayoutParams(llparams);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(R.drawable.border_radius_right);
		tv.setLongClickable(true);
		tv.setText(titles[2]);
		tv.setTextColor(Color.WHITE);
		tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setPage(2);

			}
		});
		head.addView(tv);

	}

	/**
	 * Switches tabs on the one shared ListView3. Each call replaces its click listener and load
	 * callbacks, so they always read the current pageindex.
	 */
	void setPage(int index) {
		if (pageindex >= 0) {
			TextView tv = (TextView) head.getChildAt(pageindex);
			tv.setSelected(false);
			tv.setTextColor(Color.WHITE);
		}
		pageindex = index;
		TextView tv = (TextView) head.getChildAt(pageindex);
		tv.setSelected(true);
		// The selected tab takes the header's background color as its text color, inverting the
		// other tabs' white.
		tv.setTextColor(app.getInstance().ui.backcolor);

		if (listitems == null) {
			listitems = new ArrayList<ListView2.ListItem1>();
		}
		if (listview == null) {
			listview = new ListView3(context, R.layout.list_record, listitems,
					null, true, head);
			listview.toprefEnable = false;
			rlparams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, height);
			listview.setLayoutParams(rlparams);
			ViewFind.this.addView(listview);
			// Needed because the list was added after the header and would otherwise cover it.
			head.bringToFront();
		}
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Adapter positions are shifted by one for the row before the items, so position 1
				// maps to listitems[0]. Position size+1 is the row after the last item. Tapping it
				// clears isLoading and restarts bottom loading, which lets paging resume after
				// dataGot stopped it.
				if (position - 1 >= 0
						&& (position - 1 < listitems.size() )) {
					Intent in = new Intent(context, promotion.class);
					// str5 holds the promotion id that dataGot read from "id".
					in.putExtra("id", listitems.get(position - 1).str5);
					((Activity) context).startActivity(in);
					app.pageAnim(((Activity) context));
				} else if (position-1 == listitems.size()) {
					listview.isLoading = false;
					listview.refBottomStart();
				}

			}
		});
		listview.setMyFunc(new ListView2.MyFunc() {

			@Override
			public void loadDataFromTop() {
				// dataGot reads this tag to decide whether to clear the list before appending.
				listview.insertdatatype = "top";
				// Only tab 1 fetches anything. Tabs 0 and 2 leave the refresh to finish on its
				// own.
				if (pageindex == 0) {

				} else if (pageindex == 1) {
					getDataByHttp(0);
				}
			}

			@Override
			public void loadDataFromBottom() {
				listview.insertdatatype = "bottom";
				if (listitems != null) {
					if (pageindex == 0) {

					} else if (pageindex == 1) {
						// The current item count is the offset. After two full pages of 10 items,
						// the next request starts at 20.
						getDataByHttp(listitems.size());
					}
				}
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getView1(position, convertView, parent);
			}

		});

		// Scrolls back to the top so a new tab does not open mid-list.
		if (listview.getCount() > 0) {
			listview.setSelection(0);
		}
		// Tab 0 empties the list and shows page0 over it. Tab 1 starts a top refresh, which
		// requests from offset 0, and hides page0. Tab 2 empties the list and hides page0.
		if (pageindex == 0) {
			listitems.clear();;
			listview.refdata();
			setPage0();
		} else if (pageindex == 1) {
			listview.refTopStart();
			if (page0 != null) {
				page0.setVisibility(GONE);
			}
		} else if (pageindex == 2) {
			listitems.clear();;
			listview.refdata();
			if (page0 != null) {
				page0.setVisibility(GONE);
			}
		}

	}

	/**
	 * The reply is not applied here. Both outcomes go to main.sendmsg2 with code 1, and a failure
	 * passes null. dataGot takes a root of this shape and treats null as "stop refreshing".
	 */
	public void getDataByHttp(int start) {
		Pub.getData().httpRequest.getPromotionList(start,
				PAGENUM, new HttpRequest.HttpResult() {
					@Override
					public void onSuccess(JSONObject root) {
						main.sendmsg2(1, root, 0);

					}

					@Override
					public void onFailed() {
						main.sendmsg2(1, null, 0);
					}
				});
	}

	@SuppressLint("NewApi")
	public void setPage0() {

		// page0 is built only once. Later calls just make it visible again.
		if (page0 == null) {
			int tv_height = tools.dip2px(context, 10), line_h = tools.dip2px(
					context, 1);
			// Placed headh below the top and sized height - headh, so it sits exactly under the
			// header.
			page0 = AddView
					.getInstance()
					.AddRelativeLayoutInRelative(context, this,
							RelativeLayout.ALIGN_PARENT_LEFT,
							LayoutParams.MATCH_PARENT, height - headh, 0,
							headh);
			page0.setBackgroundColor(0xf1f1f1f1);
			ScrollView sv = new ScrollView(context);
			RelativeLayout page0Content = new RelativeLayout(context);
			page0.addView(sv);
			sv.addView(page0Content);
			// next_top is the running y offset inside page0Content. It starts below the section
			// title: 3.6 × the 10dp unit, plus a 1dp line.
			int next_top = 0;
			TextView tv = AddView
					.getInstance()
					.AddTextViewInRelative(context, page0Content,
							RelativeLayout.ALIGN_PARENT_LEFT,
							LayoutParams.MATCH_PARENT,
							(int) (tv_height * 3.6f), 0, 0);
			next_top = next_top + (int) (tv_height * 3.6f) + line_h;
			tv.setPadding(tv_height, 0, 0, 0);
			tv.setBackgroundColor(Color.WHITE);
			tv.setText(tools.International("热门服务"));

			String[] imgnames = new String[] { "nav01", "nav02", "nav03",
					"nav04" };
			String[] title1 = tools.International(new String[] { "餐饮休闲",
					"维修保养", "租售搬家", "生鲜果蔬" });
			String[] title2 = tools.International(new String[] {
					"风味特色 美食美客", "优雅生活 有我开始", "优质服务 省心省力", "健康生活 领鲜一步" });

			// Four buttons in a 2×2 grid. Each button's tag holds its index, which the click
			// handler uses to pick the type.
			for (int i = 0; i < 4; i++) {
				int[] rect = getRectByIndex(i);
				BaseButton btn = new BaseButton(context);
				BaseButton.Attr attr = btn.getAttr();
				attr.orientation = 0;
				attr.width = rect[0];
				attr.height = rect[1];
				attr.paddingweight = 5f;
				attr.weight1 = 1f;
				attr.weight2 = 2f;
				attr.iconame = imgnames[i];
				attr.title = "<big>" + title1[i]
						+ "</big><br/><font color=#aaaaaa>" + title2[i]
						+ "</font>";
				btn.setAttr(attr);
				btn.setImgPadding(1.3f);
				btn.tv.setTextSize(app.getUI().textsize - 1);
				btn.tv.setLineSpacing(0, 1.15f);
				rlparams = new RelativeLayout.LayoutParams(attr.width,
						attr.height);
				rlparams.setMargins(rect[2], rect[3] + next_top, 0, 0);
				btn.setLayoutParams(rlparams);
				page0Content.addView(btn);
				btn.setTag(R.id.tag_1, i);
				btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The extra carries the untranslated label at the tag index, not the text
						// shown on the button.
						String[] title1 = new String[] {
								"餐饮休闲", "维修保养", "租售搬家", "生鲜果蔬" };
						int type = Integer.parseInt(v.getTag(R.id.tag_1)
								.toString(), 10);
						Intent in = new Intent(context, shopnav.class);
						in.putExtra("type", title1[type]);
						((Activity) context).startActivity(in);
						app.pageAnim(((Activity) context));
					}
				});

			}
			// Moves past the grid: two rows of 6 units each (12 units), plus one unit of gap.
			next_top = next_top + tv_height * 12 + tv_height;
			tv = AddView
					.getInstance()
					.AddTextViewInRelative(context, page0Content,
							RelativeLayout.ALIGN_PARENT_LEFT,
							LayoutParams.MATCH_PARENT,
							(int) (tv_height * 3.6f), 0, next_top);
			next_top = next_top + (int) (tv_height * 3.6f) + line_h;
			tv.setPadding(tv_height, 0, 0, 0);
			tv.setBackgroundColor(Color.WHITE);
			tv.setText(tools.International("全部服务"));
			tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent in = new Intent(context, shopnav.class);
					// The "all services" title opens shopnav with an empty type.
					in.putExtra("type", "");
					((Activity) context).startActivity(in);
					app.pageAnim(((Activity) context));
				}
			});

			String[] imgnames2 = new String[] { "nav05", "nav06", "nav07",
					"nav08", "nav09", "nav10", "nav11", "nav12" };
			String[] title3 = tools.International(new String[] { "商超便利",
					"生活服务", "文化娱乐", "教育培训", "医疗保健", "中介代理", "金融理财",
					"环保回收" });

			// Eight buttons in a 4-column grid from getRectByIndex2, with the same tag-to-label
			// scheme as above.
			for (int i = 0; i < imgnames2.length; i++) {

				int[] rect = getRectByIndex2(i);
				BaseButton btn = new BaseButton(context);
				BaseButton.Attr attr = btn.getAttr();
				attr.orientation = 0;
				attr.width = rect[0];
				attr.height = rect[1];
				attr.paddingweight = 5f;
				attr.weight1 = 1f;
				attr.weight2 = 2.2f;
				attr.iconame = imgnames2[i];
				attr.title = title3[i];
				btn.setAttr(attr);
				btn.tv.setTextSize(app.getUI().textsize - 1);
				btn.tv.setLineSpacing(0, 1.15f);
				rlparams = new RelativeLayout.LayoutParams(attr.width,
						attr.height);
				rlparams.setMargins(rect[2], rect[3] + next_top, 0, 0);
				btn.setLayoutParams(rlparams);
				page0Content.addView(btn);
				btn.setTag(R.id.tag_1, i);
				btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String[] title3 = new String[] {
								"商超便利", "生活服务", "文化娱乐", "教育培训", "医疗保健",
								"中介代理", "金融理财", "环保回收" };
						int type = Integer.parseInt(v.getTag(R.id.tag_1)
								.toString(), 10);
						Intent in = new Intent(context, shopnav.class);
						in.putExtra("type", title3[type]);
						((Activity) context).startActivity(in);
						app.pageAnim(((Activity) context));
					}
				});
			}

			// Moves past the two 5-unit rows of that grid.
			next_top = next_top  + tv_height * 10;
			
			//广告信息
			if (!("{\"result\":\"blank\"}").equals(Pub.getData().sysInfo.ad7json)) {
				JSONObject root;
				try {
					root = (JSONObject) new JSONTokener(
							Pub.getData().sysInfo.ad7json)
							.nextValue();
					JSONArray array = root.getJSONArray("rows");
					for (int i = 0; i < Math.min(1, array.length()); i++) {
						JSONObject obj = (JSONObject) array.get(i);

						String ad = obj.getString("txt");
						if ("".equals(ad)) {
							continue;
						}

						TextView adText = AddView.getInstance()
								.AddTextViewInRelative(context, page0Content,
										RelativeLayout.ALIGN_PARENT_LEFT,
										LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, tv_height,
										next_top + tv_height);
						adText.setText(ad);
						adText.setTextColor(app.getUI().textcolor_light);
						adText.setLineSpacing(0, 1.2f);
						adText.setAutoLinkMask(Linkify.ALL);
						adText.setMovementMethod(LinkMovementMethod.getInstance());
						page0.setBackgroundColor(0xf1f1f1f1);
					}
				} catch (Exception e) {

				}

			}
		}
		page0.setVisibility(VISIBLE);

	}

	/**
	 * Assumes setPage0 has already created page0. Otherwise page0 is null here.
	 */
	public void setPage2() {
		page0.setVisibility(VISIBLE);
	}

	/**
	 * Returns {width, height, left, top} for a cell in a 2-column grid whose rows are 60dp tall.
	 * For example, index 3 gives column 1, row 1, left = screenWidth/2 and top = 60dp. Every cell
	 * loses 0.5dp of height, and the first column also loses 0.5dp of width, leaving thin gaps
	 * where the page0 background shows through as lines.
	 */
	int[] getRectByIndex(int index) {
		int COLSPAN = tools.dip2px(context, 0.5f);
		int padding_v = tools.dip2px(context, 10);
		int NUMPerROW = 2;
		int rect[] = new int[4];
		int stilewidth = app.getUI().screenWidth / NUMPerROW;
		int stileheight = padding_v * 6;
		int colindex = index % NUMPerROW;
		int rowindex = (index - colindex) / NUMPerROW;
		int MARGINLEFT = colindex * stilewidth;
		int MARGINTOP = rowindex * stileheight;
		if (NUMPerROW == colindex + 1) {
			rect[0] = stilewidth;
			rect[1] = stileheight - COLSPAN;
		} else {
			rect[0] = stilewidth - COLSPAN;
			rect[1] = stileheight - COLSPAN;
		}
		rect[2] = MARGINLEFT;
		rect[3] = MARGINTOP;
		return rect;
	}

	/**
	 * Same {width, height, left, top} layout for a 4-column grid with 50dp rows and no gaps. For
	 * example, index 5 gives column 1, row 1, left = screenWidth/4 and top = 50dp.
	 */
	int[] getRectByIndex2(int index) {
		int padding_v = tools.dip2px(context, 10);
		int NUMPerROW = 4;
		int rect[] = new int[4];
		int stilewidth = app.getUI().screenWidth / NUMPerROW;
		int stileheight = (int) (padding_v * 5f);
		int colindex = index % NUMPerROW;
		int rowindex = (index - colindex) / NUMPerROW;
		int MARGINLEFT = colindex * stilewidth;
		int MARGINTOP = rowindex * stileheight;
		rect[0] = stilewidth;
		rect[1] = stileheight;
		rect[2] = MARGINLEFT;
		rect[3] = MARGINTOP;
		return rect;
	}

	/**
	 * A null root only ends the refresh. Otherwise rows from data1 are appended, after clearing
	 * first for a "top" load. A page shorter than PAGENUM, or an empty one, sets isLoading so no
	 * further bottom loads start. For example, 7 rows ends paging but 10 does not. A JSONException
	 * keeps the rows already added and does not end paging.
	 */
	public void dataGot(JSONObject root) {
		if (root == null) {
			listview.refSuc();
		} else {
			boolean isEnd = false;
			JSONArray array;
			try {
				if ("top".equals(listview.insertdatatype)) {
					listitems.clear();
				}

				array = root.getJSONArray("data1");
				if (array.length() > 0) {

					for (int i = 0; i < array.length(); i++) {
						ListView2.ListItem1 item = new ListView2.ListItem1();
						JSONObject obj = (JSONObject) array.get(i);
						item.title = obj.getString("title");
						item.str1 = obj.getString("to1");
						item.str2 = obj.getString("to2");
						item.str3 = obj.getString("isvalid");
						item.str4 = obj.getString("img");
						item.str5 = obj.getString("id");
						item.str6 = obj.getString("shopname");
						listitems.add(item);
					}
					if(array.length()<PAGENUM){
						isEnd = true;
						app.alert("加载完毕");
					}
				} else {
					isEnd = true;
					app.alert("加载完毕");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (listview != null) {
				listview.refSuc();
				if (isEnd) {
					listview.isLoading = true;
				}
			}
		}
	}

	/**
	 * Reuses convertView when it is given, otherwise inflates list_promotion. The status label
	 * comes from the first matching check: isvalid "0" means unpublished, today before the start
	 * date means not yet started, today after the end date means expired, and anything else means
	 * ongoing.
	 */
	private View getView1(int position, View convertView, ViewGroup parent) {
		ViewGroup itemView = (ViewGroup) convertView;

		if (itemView == null) {
			itemView = (ViewGroup) ((Activity) context).getLayoutInflater()
					.inflate(R.layout.list_promotion, null);
		}
		itemView.setTag(position);

		ListView2.ListItem1 item = listitems.get(position);
		// Only the unpublished and expired branches set the title color.
		if ("0".equals(item.str3)) {
			((TextView) itemView.findViewById(R.id.title))
			.setText(item.title);
			((TextView) itemView.findViewById(R.id.title))
			.setTextColor(app.getUI().textcolor_light);
			((TextView) itemView.findViewById(R.id.str3)).setText("未发布");
			((TextView) itemView.findViewById(R.id.str3))
					.setTextColor(Color.RED);
			
		} else if (now_str.compareTo(item.str1) < 0) {
			((TextView) itemView.findViewById(R.id.title))
			.setText(item.title);
			((TextView) itemView.findViewById(R.id.str3)).setText("即将开始");
			((TextView) itemView.findViewById(R.id.str3))
					.setTextColor(Color.RED);
		} else if (now_str.compareTo(item.str2) > 0) {
			((TextView) itemView.findViewById(R.id.title))
			.setText(item.title);
			((TextView) itemView.findViewById(R.id.title))
			.setTextColor(app.getUI().textcolor_light);
			((TextView) itemView.findViewById(R.id.str3)).setText("已过期");
			((TextView) itemView.findViewById(R.id.str3))
					.setTextColor(app.getUI().textcolor_light);
		} else {
			((TextView) itemView.findViewById(R.id.title))
			.setText(item.title);
			((TextView) itemView.findViewById(R.id.str3)).setText("正在进行");
			((TextView) itemView.findViewById(R.id.str3))
					.setTextColor(app.getUI().backcolor);
		}
		((TextView) itemView.findViewById(R.id.str1)).setText("");
		((TextView) itemView.findViewById(R.id.str2)).setText(item.str6);

		ImageView img = ((ImageView) itemView.findViewById(R.id.img));
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// An empty img falls back to a local drawable. Otherwise the URL is promotionimg followed
		// by the image name.
		if ("".equals(item.str4)) {
			img.setImageResource(R.drawable.icon_item_jfmall);
		} else {
			app.loadImage(img, Pub.getData().sysInfo.promotionimg + item.str4, false); 
		}

		return itemView;
	}

	/**
	 * Adds scroll-driven header hiding to ListView2. lastpos remembers the first visible position
	 * from the previous scroll callback.
	 */
	class ListView3 extends ListView2 {
		int lastpos = 0;
		LinearLayout head;

		public ListView3(Context context, int resource,
				List<ListItem1> listitems, View topview, boolean bottomrefenable,
				LinearLayout head) {
			super(context, resource, listitems, topview, bottomrefenable);
			this.head = head;
			setHeadTop0(headh);
			setCacheColorHint(0);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			super.onScrollStateChanged(view, scrollState);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			super.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);

			// The scrollbar stays hidden while position 0, the row before the items, is still the
			// first visible row.
			if (firstVisibleItem < 1) {
				setVerticalScrollBarEnabled(false);
			} else {
				setVerticalScrollBarEnabled(true);
			}

			// Scrolling down hides the header, showing the current tab title during the animation.
			// Scrolling up brings it back with a fixed title. An unchanged position does nothing.
			if (firstVisibleItem > lastpos && firstVisibleItem > 0) {
				setHeadVisibility(View.INVISIBLE);
				MyAnimation.HideToTop(head, context, titles[pageindex]);
			} else if (firstVisibleItem < lastpos) {
				MyAnimation.ShowFromTop(head, context,
						tools.International("发现"));
			}
			lastpos = firstVisibleItem;

		}

	}

}
