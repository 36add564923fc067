/*
 * Shows a paged list of shops, newest stime first, limited to one type when the intent passes a
 * non-empty one, and opens shopDetail for a tapped row. The list's top and bottom hooks request
 * PAGENUM rows at offset 0 or at the current item count. Replies return through sendmsg2 to the
 * handler, which appends rows to listitems and tells the list the load finished. ListView2 is
 * built on that same listitems list, which getView1 reads to draw each row.
 */
package belnerel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.list.ListView2;

public class shopnav extends BaseActivity {

	/**
	 * Set in onCreate. The static sendmsg2 methods route network replies to it and drop them while
	 * it is null.
	 */
	static shopnav instance;
	/**
	 * condition is an extra clause passed with each list request, and it is empty when type is
	 * empty.
	 */
	String type="",condition="";
	int PAGENUM = 10;//每页个数
	ArrayList<ListView2.ListItem1> listitems;
	ListView2 listview;

	void setHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case -1:
					// On a failed load, the refresh is closed without adding rows.
					listview.refSuc();
					break;
				case 1:
					boolean isEnd = false;
					JSONArray data1;
					try {
						data1 = ((JSONObject) msg.obj).getJSONArray("data1");
						if (data1.length() > 0) {
							for (int i = 0; i < data1.length(); i++) {
								ListView2.ListItem1 item = new ListView2.ListItem1();
								JSONObject v1 = (JSONObject) data1.get(i);
								item.title=v1.getString("shopname");
								item.stime=v1.getString("stime");
								item.str1=v1.getString("detail");
								// A description longer than 15 characters is cut to its first 15
								// plus an ellipsis.
								if(item.str1.length()>15){
									item.str1=item.str1.substring(0, 15)+"……";
								}
								item.int1=v1.getInt("shopid");
								listitems.add(item);
							}
							// A short page or an empty one marks the end. For example, 7 rows back
							// from a 10-row request means no more pages.
							if (data1.length() < PAGENUM) {
								isEnd = true;
								app.alert("加载完毕");	
							}
						} else {
							isEnd = true;
							app.alert("加载完毕");
						}
					} catch (JSONException e) {
					}
					// Runs even after a JSONException, so the load indicator is always closed. At
					// the end, isLoading is left true.
					if (listview != null) {
						listview.refSuc();
						if (isEnd) {
							listview.isLoading=true;
						}
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	
	void setDataAndBody() {
		type=getIntent().getStringExtra("type");
		if("".equals(type)){
			condition="";
		}else{
			// Single quotes in the type are doubled inside the quoted value, so O'Neil becomes
			// type='O''Neil'. An absent extra gives null, which fails the "" test and also lands
			// here.
			condition=" and type='"+String.valueOf(type).replace("'", "''")+"'";
		}
		pagenum = 1;
		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[3];
			headattrs[i].iconame[0]="back";
			headattrs[i].iconame[2]="menu";
			headattrs[i].title =tools.International("周边") +"-"+ tools.International(type);
		}
		
		if("".equals(type)){
			// With no type, the title is the base label alone instead of label-type.
			headattrs[0].title=tools.International("周边");
		}

		listitems = new ArrayList<ListView2.ListItem1>();
		listview=new ListView2(this,R.layout.list_shopnav,listitems,null,true);
		listview.toprefEnable=false;
		rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rlparams.setMargins(0, bodytop, 0, 0);
		listview.setLayoutParams(rlparams);
		rview.addView(listview);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Positions are offset by one against listitems: position 0 is ignored and
				// position n opens item n-1.
				if(position>0){
					ListView2.ListItem1 item=listitems.get(position-1);
					
					Intent intent = new Intent(shopnav.this, shopDetail.class);
				    intent.putExtra("shopid",item.int1);
			        startActivity(intent);//启动activity
			        app.pageAnim(shopnav.this);
				}
			}
		});
		listview.setMyFunc(new ListView2.MyFunc() {
			@Override
			public void loadDataFromTop() {
				// The top load always starts at offset 0, and the handler appends its rows rather
				// than replacing the list.
				Pub.getData().httpRequest.readShopList2(condition, "order by stime desc", PAGENUM, 0,
				new HttpRequest.HttpResult() {
					@Override
					public void onSuccess(JSONObject result) {
						sendmsg2(1,result,0);
					}
					public void onFailed() {
						sendmsg2(-1,null,0);
					}
				});
			}
			@Override
			public void loadDataFromBottom() {
				// Uses the number of items already held as the offset, so each page continues
				// where the last one ended.
				Pub.getData().httpRequest.readShopList2(condition, "order by stime desc", PAGENUM, listitems.size(),
				new HttpRequest.HttpResult() {
					@Override
					public void onSuccess(JSONObject result) {
						sendmsg2(1,result,0);
					}
					public void onFailed() {
						sendmsg2(-1,null,0);
					}
				});
			}

			@Override
			public View getView(int position, View convertView,ViewGroup parent) {
				return getView1(position,convertView,parent);
			}
		});
		// Called last, once the click listener and loaders are installed.
		listview.refTopStart();
	}
	
	private View getView1(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			// A new row is inflated on every call, and convertView is not reused.
			View rowView = inflater.inflate(R.layout.list_shopnav, null);
			rowView.setTag(position);
			final ListView2.ListItem1 _listitem = listitems.get(position);
			{
				TextView textView=(TextView)rowView.findViewById(R.id.title);
				textView.setText(_listitem.title);
				textView=(TextView)rowView.findViewById(R.id.str1);
				textView.setText(_listitem.str1);
				// Row images use the server host, whereas shopDetail loads from serverWan.
				String url="http://"+Pub.getData().sysInfo.server+"/s/img/"+_listitem.int1+".jpg";
				app.loadImage((ImageView)rowView.findViewById(R.id.img), url, false);
			}
			return rowView;
	}
	public static void sendmsg2(int what, Object obj, int delayMillis) {
		if (instance != null) {
			instance.sendmsg(what, obj, delayMillis);
		}
	}
	public static void sendmsg2(int what, Object obj,String txt, int delayMillis) {
		if (instance != null) {
			instance.sendmsg(what, obj, delayMillis);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// The instance and handler are set before setDataAndBody, and headattrs must exist before
		// refHead reads it.
		instance = this;
		setHandler();
		setFrame();
		setDataAndBody();
		setHead();refHead(headattrs[0]);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){	
		case R.id.headleft:
			super.onClick(v);
			break;
		}
	}

	
}
