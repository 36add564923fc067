/*
 * Shows one promotion's details, fetched by the id passed in the starting Intent. onCreate builds
 * the frame and header, and setBody requests the detail; a success is posted as message 2, and the
 * handler passes it to setBodyForCONTENT_GotData. That method inflates view_promotion into pview,
 * copies the first record into detail, and fills the text views. It sets a status label by
 * comparing today with the date range, and links the shop name to shopDetail and the image to a
 * full-size viewer.
 */
package belnerel.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.myView.BaseForm;

public class promotion extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Holds the fields parsed from the first record of the detail reply; the click listeners read
	 * from and to1 etc. from here after parsing.
	 */
	public static class PromotionDetail implements Serializable
    {
		private static final long serialVersionUID = 1L;
		public String title;
		public String from1;
		public String to1;
		public String to2;
		public String note;
		public String stime;
		public String shopname;
		public String isvalid;
		public String imgpath;
    }
	
	class PAGETYPE
	{
		public static final int ADD = 0;
		public static final int CONTENT = 1;
		public static final int EDIT = 2;
	}
	
	public static promotion instance;
	PromotionDetail detail = new PromotionDetail();
	/**
	 * Filled from the "id" extra in setData and sent with the detail request.
	 */
	String id = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base);
		instance = this;

		setFrame();
		setData();
		setHead();
		setBody();

		setHandler();
		refHead(headattrs[0]);
	}
	
	RelativeLayout pview;
	RelativeLayout content;
	
	TextView tv_sdate;
	TextView tv_edate;
	CheckBox cb_isvalid;
	BaseForm form;
	Button btn;
	ImageView img;
	
	void setData()
    {
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		
		pagenum = 1;
		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[] { "back", null, null };
			headattrs[i].title = tools.International("促销详情");
		}
    }
	
	public static void sendmsg2(int what, Object obj, int delayed) {
		if (instance != null)
			instance.sendmsg(what, obj, delayed);
	}
	
	
	void setHandler()
	{
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:// 获取详情成功
					setBodyForCONTENT_GotData((JSONObject) msg.obj);
					break;
				}

				super.handleMessage(msg);
			}
		};
	}

	void setBody() {
		setBodyForCONTENT();
	}
	void setBodyForCONTENT() {
		// Success is posted as message 2 with the reply object; failure is posted as -2.
		Pub.getData().httpRequest.getPromotionDetail(id, new HttpRequest.HttpResult(){
			@Override
			public void onSuccess(JSONObject root) {
				sendmsg2(2, root, 0);
			}

			@Override
			public void onFailed() {
				sendmsg2(-2, null, 0);
			}
		});
	}
	
	
	void setBodyForCONTENT_GotData(JSONObject root)
	{
		// Everything in rview after its first two children is removed, and pview is emptied, so a
		// repeat call does not stack a second copy of the content.
		while(rview.getChildCount()>2)
			rview.removeViewAt(2);
		
		pview = ((RelativeLayout) findViewById(R.id.pview));
		pview.removeAllViews();
		
		// The promotion layout sits below the header by bodytop.
		content = (RelativeLayout)tools.getViewByXml(this, R.layout.view_promotion);
		rlparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rlparams.topMargin = bodytop;
		content.setLayoutParams(rlparams);
		
		pview.addView(content);
		
		try {
			JSONArray data1 = root.getJSONArray("data1");
			// Only the first record of data1 is used.
			if (data1.length() > 0) {
				JSONObject v = (JSONObject) data1.get(0);
				
				detail.title = v.getString("title");
				detail.to1 = v.getString("to1");
				detail.to2 = v.getString("to2");
				detail.imgpath = v.getString("img");
				detail.note = v.getString("note1");
				detail.stime = v.getString("stime");
				detail.from1 = v.getString("from1");
				detail.shopname = v.getString("shopname");
				
				TextView tv_title = (TextView) content.findViewById(R.id.tv_title);
				tv_title.setText(v.getString("title"));
				
				tv_title = (TextView) content.findViewById(R.id.tv_date);
				tv_title.setText(detail.to1 + "~" + detail.to2);
				
				tv_title = (TextView) content.findViewById(R.id.tv_detail);
				tv_title.setText(detail.note);
				
				tv_title = (TextView) content.findViewById(R.id.tv_stime);
				tv_title.setText("提交时间："+detail.stime);
				
				tv_title = (TextView) content.findViewById(R.id.tv_shopname);
				tv_title.setText(Html.fromHtml("<u>"+detail.shopname+"</u>"));
				tv_title.setClickable(true);
				tv_title.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(promotion.this, shopDetail.class);
						// from1 is parsed as a base-10 int and passed as the shop id; a
						// non-numeric value throws NumberFormatException when tapped.
						intent.putExtra("shopid", Integer.parseInt(detail.from1, 10));
						startActivity(intent);
						app.pageAnim(promotion.this);
					}
				});
				
				TextView tv_statu = (TextView)content.findViewById(R.id.tv_statu);
				// Status is found by string comparison of today as yyyy-MM-dd with to1 and to2,
				// which orders correctly only when both use the same zero-padded format. A to1
				// after today gives the red not-started label, a to2 before today gives the
				// expired label, and otherwise it shows as running.
				Date today = new Date(System.currentTimeMillis());
			    DateFormat df=new SimpleDateFormat("yyyy-MM-dd");
			    String now_str = df.format(today);
			    if(now_str.compareTo(detail.to1) < 0)
			    {
			    	tv_statu.setText("即将开始");
			    	tv_statu.setTextColor(Color.RED);
			    }
			    else if(now_str.compareTo(detail.to2) > 0)
			    {
			    	tv_statu.setText("已过期");
			    	tv_statu.setTextColor(app.getUI().textcolor_light);
			    }
			    else
			    {
			    	tv_statu.setText("正在进行");
			    	tv_statu.setTextColor(app.getUI().backcolor);
			    }
			    
			    // An empty image path hides the whole image block; otherwise the image is loaded
			    // from the server followed by imgpath, and tapping it opens the full image with a
			    // zoom animation.
			    if("".equals(detail.imgpath))
			    {
			    	LinearLayout layout1 = (LinearLayout)content.findViewById(R.id.linearLayout1);
			    	layout1.setVisibility(View.GONE);
			    }
			    else
			    {
			    	ImageView img = (ImageView)content.findViewById(R.id.imageView1);
			    	app.loadImage(img, "http://"+Pub.getData().sysInfo.server+detail.imgpath, false);
			    	img.setClickable(true);
			    	img.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(promotion.this,
									img.class);
							intent.putExtra("url", "http://"+Pub.getData().sysInfo.server
									+ detail.imgpath);
							startActivity(intent);
							overridePendingTransition(R.anim.zoomin,R.anim.none);
						}
					});
			    }
			} else {
				// An empty data1 is posted as -2, the same code as a failed request.
				sendmsg2(-2, null, 0);
			}
		} catch (JSONException e) {
			// A missing key stops filling at that point, leaving the inflated view partly filled.
			e.printStackTrace();
			return;
		}
	}
}
