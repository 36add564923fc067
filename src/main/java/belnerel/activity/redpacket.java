/*
 * Lists the user's stored merchant red packets and cash vouchers in three tabs, reading them from
 * the local "redpackets" table and keeping that table in step with the server. onCreate builds the
 * tab strip and the list through setDataAndBody, setSubHead, setPage and sql2List, then posts
 * message 1 after one second so that check asks the server which packets were used. Tapping a
 * packet opens a QR code dialog and keeps re-posting message 1 every five seconds while the dialog
 * shows; used rows are deleted and message -1 closes the dialog. Scanning a claim code, or
 * returning from the voucher page, calls ref, which fetches newer rows, rebuilds the current tab
 * and posts message 2.
 */
package belnerel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.fenlevo.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.list.ListView2;
import wc.myView.MyAnimation;

//商家红包，包括满折,代金券
public class redpacket extends BaseActivity {
    /**
     * Rows of the current tab. sql2List clears and refills this same list object, which was handed
     * to ListView3, so refdata shows the new rows; getView1 and the click handlers index into it.
     */
    ArrayList<ListView2.ListItem1> listitems;
    ListView3 listview;
    LinearLayout subhead;
    /**
     * Height of the tab strip, passed to ListView3 as the top offset of its content.
     */
    int headh;
    Dialog dialog;
    /**
     * Index of the selected tab, starting at 0; it indexes subhead's children, titles and types
     * alike.
     */
    int pageindex;
    String[] titles;
    /**
     * Maps each tab index to the value of the table's type column; the order must match the titles
     * in setSubHead.
     */
    int[] types = new int[]{	//1满折满减红包 3满折红包 10代金券
    						1,3,10 };
    /**
     * Set in onCreate so the static sendmsg2 can post to this activity's handler.
     */
    static redpacket instance;
    static final String XIANJQUAN = "10";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        instance = this;
        setHandler();
        setFrame();
        setDataAndBody();
        setHead();
        refHead(headattrs[0]);
        if(app.getInstance().nm!=null)app.getInstance().nm.cancelAll();
        sendmsg2(1,null,1000);
    }
    void setHandler()
    {
    	handler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			// Posted by check's success callback after used rows have been removed from
    			// listitems.
    			switch (msg.what) {
    			case -1://红包已被使用
    				if(dialog!=null && dialog.isShowing())dialog.dismiss();
    				listview.refSuc();
    				break;
    			case 1://check
    				check((String)msg.obj);
    				// Re-arms the check every five seconds only while the QR dialog is open. The
    				// first call from onCreate passes null and has no dialog, so it checks once.
    				if(dialog!=null && dialog.isShowing())sendmsg2(1,msg.obj,1000*5);
    				break;
    			// Posted by ref after a reload; obj is the optional hint text.
    			case 2:
    				if (msg.obj != null) {
    					menu.MsgBox(redpacket.this, "提示", (String) msg.obj, null);
    				}
    				listview.refSuc();
    				break;
    			}
    			super.handleMessage(msg);
    		}
    	};
    }
    void setSubHead()
    {
    	// Builds three equal-weight tabs. Child i of subhead stands for titles[i] and types[i],
    	// and setPage relies on this child order.
    	titles = tools.International(new String[]{"抵扣红包","折扣红包","现金券"});
    	subhead = new LinearLayout(this);
    	subhead.setId(201605061);
    	headh = app.getInstance().ui.hh;
    	rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, app.getInstance().ui.hh);
    	// Sits at the same top margin as the list and is brought in front of it; the list makes
    	// room for it through setHeadTop0(headh).
    	rlparams.topMargin = bodytop;
    	subhead.setLayoutParams(rlparams);
    	subhead.setPadding(app.getInstance().ui.hh, app.getInstance().ui.hh/5, app.getInstance().ui.hh, app.getInstance().ui.hh/5);
		subhead.setBackgroundColor(app.getInstance().ui.backcolor);
		rview.addView(subhead);
    	
    	TextView tv = new TextView(this);
    	llparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
    	llparams.weight = 1;
    	tv.setLayoutParams(llparams);
    	tv.setGravity(Gravity.CENTER);
    	tv.setBackgroundResource(R.drawable.border_radius_left);
    	tv.setLongClickable(true);
    	tv.setText(titles[0]);
    	tv.setTextColor(Color.WHITE);
    	tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setPage(0);
				
			}
		});
    	subhead.addView(tv);
    	
    	tv = new TextView(this);
    	llparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
    	llparams.weight = 1;
    	tv.setLayoutParams(llparams);
    	tv.setGravity(Gravity.CENTER);
    	tv.setBackgroundResource(R.drawable.border_radius_mid);
    	tv.setLongClickable(true);
    	tv.setText(titles[1]);
    	tv.setTextColor(Color.WHITE);
    	tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setPage(1);
				
			}
		});
    	subhead.addView(tv);
    	
    	tv = new TextView(this);
    	llparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
    	llparams.weight = 1;
    	tv.setLayoutParams(llparams);
    	tv.setGravity(Gravity.CENTER);
    	tv.setBackgroundResource(R.drawable.border_radius_right);
    	tv.setLongClickable(true);
    	tv.setText(titles[2]);
    	tv.setTextColor(Color.WHITE);
    	tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setPage(2);
				
			}
		});
    	subhead.addView(tv);
    }
    void setDataAndBody()
    {
        pagenum = 1;
        // One head page only, with back and menu icons.
        headattrs = new HeadAttr[ pagenum];
        for(int i=0;i<pagenum;i++)
        {
            headattrs[i] = new HeadAttr();
            headattrs[i].iconame = new String[]{"back", null, "menu"};
            headattrs[i].title = tools.International("我的红包");
        }
        setSubHead();
        setPage(0);
    }
    void setPage(int index)
    {
    	// Resets the previously selected tab before marking the new one. On the first call both
    	// are tab 0.
    	if(pageindex>=0)
    	{
    		TextView tv = (TextView)subhead.getChildAt(pageindex);
    		tv.setSelected(false);
    		tv.setTextColor(Color.WHITE);
    	}
    	pageindex=index;
		TextView tv = (TextView)subhead.getChildAt(pageindex);
		tv.setSelected(true);
		tv.setTextColor(app.getInstance().ui.backcolor);
    	// Reloads listitems in place before the list is created or refreshed.
    	sql2List(index);
    	if (listview == null) {
    		listview = new ListView3(this, R.layout.list_redpacket, listitems, null,false,subhead);
    		listview.toprefEnable = false;
    		
    		rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    		rlparams.setMargins(0, bodytop, 0, 0);
    		listview.setLayoutParams(rlparams);
    		listview.setDividerHeight(0);
    		rview.addView(listview);
    		// Keeps the tab strip above the list, which starts at the same bodytop.
    		subhead.bringToFront();

    		listview.setMyFunc(new ListView2.MyFunc() {

    			@Override
    			public void loadDataFromTop() {

    			}

    			@Override
    			public void loadDataFromBottom() {

    			}

    			@Override
    			public View getView(int position, View convertView,
    					ViewGroup parent) {
    				return redpacket.this.getView1(position, convertView, parent);
    			}
    		});
    		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    			@Override
    			public void onItemClick(AdapterView<?> parent, View view,
    					int position, long id) {
    				// Position 0 is the list's head row, so row data sits at position - 1.
    				if (position > 0) {// 排除头部行
    					try {
    						ListView2.ListItem1 item = listitems.get(position - 1);
    						// Cash vouchers (type 10) open the voucher page instead of a QR code;
    						// its result returns as USEVOUCHER, which makes onActivityResult call
    						// ref(null).
    						if("10".equals(item.str6))
    						{
    							Intent i = new Intent(redpacket.this, redpacket_voucher.class);
    							i.putExtra("id", item.str9);
    							i.putExtra("statu", item.str7);
    							i.putExtra("shopname", item.title);
    							i.putExtra("moneytotal", item.str10);
    							i.putExtra("moneyleft", item.str8);
    							i.putExtra("range", item.str3);
    							startActivityForResult(i,USEVOUCHER);
    							app.pageAnim(redpacket.this);
    							return;
    						}
    						View v = tools.getViewByXml(redpacket.this, R.layout.view_qr);
    						ImageView img = (ImageView) v.findViewById(R.id.img);
    						// QR payload: a "redpacket::" prefix, then the server's used-packet
    						// address with the packet id and user name.
    						String url = "redpacket::" + Pub.getData().sysInfo.server + "/s/redpacketused.aspx?id=" + item.str9 + "&username=" + Pub.getData().sysInfo.username;
    						img.setImageBitmap(Create2DCode(url));
    						// Title strips the big/small tags from the amount and appends the
    						// unit, e.g. "<big>12</big><small>.5</small>" with "元" becomes "
    						// 12.5元" before the shop suffix.
    						dialog = menu.MsgBox(redpacket.this, item.str1.replace("<big>"," ").replace("</big>","").replace("<small>","").replace("</small>","") + item.str2 + "店铺红包", v, null);
    						// Starts five-second polling for this single packet id; handler case 1
    						// keeps it going while the dialog shows.
    						sendmsg2(1,item.str9, 1000*5);
    					} catch (WriterException e) {
    						e.printStackTrace();
    					}
    				}
    			}
    		});
    	}else{
    		listview.refdata();
    	}
    	listview.setSelection(0);
    }
	public Bitmap Create2DCode(String str) throws WriterException { 
	    // Square side is two thirds of the screen width, e.g. 1080 px gives 720 × 720.
	    int x = app.getUI().screenWidth * 2 / 3, y = x; 
	    MultiFormatWriter writer = new MultiFormatWriter(); 
	    BitMatrix matrix = writer.encode(str, BarcodeFormat.QR_CODE, x, y); 
	    int width = matrix.getWidth(); 
	    int height = matrix.getHeight(); 
	    // Pixels left at 0 stay fully transparent; only set modules become opaque black.
	    int[] pixels = new int[width * height]; 
	
	    for (int i = 0; i < height; i++) { 
	        for (int j = 0; j < width; j++) { 
	            // matrix.get takes (x, y), so j is the column and i the row; pixels are stored row
	            // by row at i * width + j.
	            if (matrix.get(j, i)) { 
	                pixels[i * width + j] = 0xff000000; 
	            } 
	
	        } 
	    } 
	
	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
	    bitmap.setPixels(pixels, 0, width, 0, 0, width, height); 
	    return bitmap; 
	} 
	void sql2List(int index)
	{
		if (listitems == null) {
			listitems = new ArrayList<ListView2.ListItem1>();
		} 
		listitems.clear();
		
		ListView2.ListItem1 item;
		// Loads only the tab's type, newest stime first, then by shop and amount.
		Cursor cursor = Pub.sqlread("redpackets","select id,modelid,shopid,type,money,range,condition,sdate,edate,statu,stime,shopname from redpackets where type="+types[index]+" order by stime desc,shopid,money");
		// First row gets top padding 6, and each later row whose shop differs from the row before
		// gets 30; getView1 multiplies these by dp1.
		int lastshopid = 0;
		while (cursor.moveToNext()) {
			item = new ListView2.ListItem1();
			item.str9 = cursor.getString(0);
			item.title = cursor.getString(11);
			// Keeps one decimal as an integer, e.g. 12.5 becomes 125 and 12.57 becomes 125 through
			// truncation.
			int v = (int) (cursor.getFloat(4)*10);
			item.str2 = "元";
			item.str3 = cursor.getString(5);
			item.str4 = cursor.getString(6);
			item.int1 = cursor.getInt(1);
			item.int2 = cursor.getInt(2);//店铺id
			item.int3 = 0;
			if(lastshopid!=item.int2)//如果店铺变了，加空白行
			{
				item.int3 = 30;
				if(lastshopid==0)
				{
					item.int3 = 6;
				}
				lastshopid = item.int2;
			}
			// Drops a midnight time suffix and turns slashes into dashes; an empty value stays
			// empty and picks the wording below.
			String sdate = cursor.getString(7).replace(" 0:00:00", "").replace("/", "-");
			String edate = cursor.getString(8).replace(" 0:00:00", "").replace("/", "-");
			// Type 3 is a discount packet, so the number is shown as a discount rate instead of
			// yuan.
			if("3".equals(cursor.getString(3)))
			{
				item.str2 = "折";
			}
			if("".equals(item.str3))item.str3="本店通用";
			if("".equals(item.str4))item.str4="无门槛使用";
			// Splits tenths from the whole part: 125 gives x = 5 and v = 12, shown as
			// "<big>12</big><small>.5</small>"; 200 gives "<big>20</big>" with no decimal part.
			int x = v%10;
			v = (v-x)/10;
			item.str1 = "<big>"+v+"</big>";
			if(x!=0) item.str1+="<small>."+x+"</small>";
			// The text depends on which bound exists: none, an end only, a start only, or both.
			if(sdate.equals("") && edate.equals(""))
			{
				item.str5 = "任意时间使用";
			}else if (sdate.equals("")){
				item.str5 = edate+"前使用";
			}else if (edate.equals("")){
				item.str5 = sdate+"后使用";
			}else{
				item.str5 = sdate+"至"+edate+"使用";
			}
			item.str6 = cursor.getString(3);//红包或代金券
			// For vouchers the condition column holds the remaining amount, shown with one
			// decimal, and the money column holds the total.
			if(XIANJQUAN.equals(item.str6))//若是现金券
			{
				item.str7 = cursor.getString(9);//red.statu
				float left = Float.parseFloat(cursor.getString(6)/*condition*/);
				item.str8 = String.format("%.1f", left);
				item.str10 = cursor.getString(4);//total
			}
			listitems.add(item);
		}
		cursor.close();
	}
	void check(String ids)//检查红包与现金券是否被使用
	{
		//未指定时仅检查红包，不检查现金券
		if(ids==null || ids.equals(""))
		{
			// Joins ids of leading rows with commas and stops at the first voucher row; ids stays
			// empty if listitems is empty.
			ids = "";
			for(int i=0;i<listitems.size();i++)
			{
				if(XIANJQUAN.equals(listitems.get(i).str6))break;
				ids+=listitems.get(i).str9;
				if(i<listitems.size()-1)ids+=",";
			}
		}
		// Sends no request when there is nothing to check.
		if(!ids.equals(""))
		{
			Pub.getData().httpRequest.checkRedpacket("", ids, new HttpRequest.HttpResult() {
				@Override
				public void onSuccess(JSONObject root) {
					try {
						String used = root.getString("used");
						if(used!=null && !used.equals(""))
						{
							// Turns "a,b" into "'a','b'" for the IN clause, doubling any single
							// quote inside an id.
							used = "'"+used.replace("'","''").replace(",","','")+"'";
							Pub.getData().sqler.sqlexe("delete from redpackets where id in ("+used+")");
							app.log("delete from redpackets where id in ("+used+")");
							// Walks backwards so removals don't shift rows not yet visited;
							// matching the quoted form avoids hitting ids that merely contain
							// another id.
							for(int i=listitems.size()-1;i>=0;i--)
							{
								if(used.contains("'"+listitems.get(i).str9+"'"))listitems.remove(i);
							}
		    				sendmsg2(-1, null, 0);
						}
					} catch (JSONException e) {
						app.log(e.toString());
						e.printStackTrace();
					}
				}

				@Override
				public void onFailed() {
					app.log("失败");
				}
			});
		}
	}
	/**
	 * List that hides the tab strip when the user scrolls down and shows it again when scrolling
	 * up.
	 */
	class ListView3 extends ListView2
	{

		/**
		 * First visible position from the previous onScroll call, used to tell the scroll
		 * direction.
		 */
		int lastpos = 0;
		LinearLayout head;
		public ListView3(Context context, int resource, List<ListView2.ListItem1> datas, View head,
				boolean bottomref, LinearLayout view) {
			super(context, resource, datas, head, bottomref);
			this.head = view;//设置头部
			setHeadTop0(redpacket.this.headh);
			setCacheColorHint(0);
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			super.onScrollStateChanged(view, scrollState);
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			// Hides the scroll bar while the head row is still the first visible row.
			if(firstVisibleItem<1)
			{
				setVerticalScrollBarEnabled(false);
			}else{
				setVerticalScrollBarEnabled(true);
			}
			if(firstVisibleItem>lastpos && firstVisibleItem>0)
			{
				// Hides the strip only when the first visible row moves down and is past the head
				// row.
				MyAnimation.HideToTop(head, redpacket.this,titles[pageindex]);
			}else if(firstVisibleItem<lastpos){
				MyAnimation.ShowFromTop(head, redpacket.this,"红包");
			}
			lastpos=firstVisibleItem;
		}
	}
	private View getView1(int position, View convertView, ViewGroup parent) {
		// Inflates a new row every time; convertView is not reused.
		View rowView = getLayoutInflater().inflate(R.layout.list_redpacket, null);
		
		rowView.setTag(position);
		ListView2.ListItem1 _listitem = listitems.get(position);
		LinearLayout ll = (LinearLayout) rowView.findViewById(R.id.linearLayout1);
		// Top gap between shop groups: dp1 times the 0, 6 or 30 set in sql2List.
		ll.setPadding(0, dp1*_listitem.int3, 0, 0);

		TextView textView = (TextView) rowView.findViewById(R.id.title);
		textView.setText(Html.fromHtml(_listitem.title));
		// Shop id as text; onClick parses it back to open that shop.
		textView.setTag(""+_listitem.int2);
		
		TextView textView1 = (TextView) rowView.findViewById(R.id.str1);
		textView1.setText(Html.fromHtml(_listitem.str1));
		TextView textView2 = (TextView) rowView.findViewById(R.id.str2);
		textView2.setText(_listitem.str2);
		//str6 为 红包或者现金券
		if(XIANJQUAN.equals(_listitem.str6))//若是现金券
		{
			//不显示str3
			TextView textView3 = (TextView) rowView.findViewById(R.id.str3);
			textView3.setText("联盟商家通用，可多次使用");
			//__listitem.str7,red.statu
			TextView textView4 = (TextView) rowView.findViewById(R.id.str4);
			textView4.setText(_listitem.str7);
			TextView closeText = (TextView) rowView.findViewById(R.id.str5);
			// Only "可使用" shows the remaining amount in red; "审核中" shows a pending note; any other
			// status leaves the line empty.
			if("可使用".equals(_listitem.str7))
			{
				closeText.setText(Html.fromHtml("剩余<font color=#ff0000>"+_listitem.str8+"</font>元可使用"));
			}else if("审核中".equals(_listitem.str7)){
				closeText.setText("审核通过后可使用");
			}else{
				closeText.setText("");
			}
		}else{//若是红包
			TextView textView3 = (TextView) rowView.findViewById(R.id.str3);
			textView3.setText("· "+_listitem.str3);
			TextView textView4 = (TextView) rowView.findViewById(R.id.str4);
			textView4.setText("· "+_listitem.str4);
			TextView closeText = (TextView) rowView.findViewById(R.id.str5);
			closeText.setText("· "+_listitem.str5);
		}
		return rowView;
	}
	/**
	 * Does nothing when no instance has been created yet.
	 */
	public static void sendmsg2(int what,Object obj,int delay)
	{
		if(instance!=null)instance.sendmsg(what,obj,delay);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId())
		{
		case R.id.title://跳转到商铺
			if(v.getTag()!=null)
			{
				Intent i = new Intent(this, shopDetail.class);
				// Parses the shop id stored as the title's tag in base 10.
				i.putExtra("shopid",Integer.parseInt(v.getTag().toString(), 10));
        		startActivity(i);
    			app.pageAnim(this);
			}
			break;
		case R.id.headright:
			// Item 0 scans a claim code and item 1 shows usage help; any other choice also scans.
			menu.HeadMenu(this, "", new String[]{"扫码领取红包","如何使用红包"},  null, new menu.DialogItemSelected() {
				
				@Override
				public void onItemClick(DialogInterface dialog, int which) {
					if(which==0)
			        {//扫码得红包
			        	toPageForResult(redpacket.this, CaptureActivity.class, QR/*领取红包*/);
			        }else if(which ==1){//如何使用红包
			        	String msg = "<font></font>";
						msg+= "<small>1、红包来自您小区周边的店铺，当您在该店铺中消费时，可使用红包获取优惠。</small><br/><br/>";
						msg+= "<small>2、点击红包生成二维码，商家通过扫描红包的二维码使用红包，扫描后红包将消失。</small><br/><br/>";
						msg+= "<small>3、只能在派发红包的店铺中使用该红包（现金券例外），请点击“查看店铺信息”了解派发红包的店铺信息。</small>";
						menu.MsgBox(redpacket.this, "如何使用红包", msg, null);
			        }
			        else{//默认无菜单，点击加号扫码
			        	toPageForResult(redpacket.this, CaptureActivity.class, QR/*领取红包*/);
			        }
				}
			});
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if  (resultCode ==  RESULT_OK){
			switch (requestCode) {
			case QR://红包
				String str =data.getStringExtra("result");
				// Only codes of the community server are opened: the request carries the user's name
				// and room.
				if(str.startsWith("redpacketrec::"+Pub.getData().sysInfo.server+"/"))
		  		{
					String url = str.replace("redpacketrec::", "http://") + "&username="+Pub.getData().sysInfo.username+"&areaid="+Pub.getData().sysInfo.areaid+"&roomid="+Pub.getData().sysInfo.roomid;
					// Needs an "&id=" value followed by another "&"; if none matches, no sign is
					// appended.
					Pattern idNumPattern = Pattern.compile("&id=[^&]+&");
					Matcher m = idNumPattern.matcher(url);
					if(m.find()){
						MatchResult mr = m.toMatchResult();
						String id = mr.group().replace("&id=", "").replace("&", "");
						// Sign is the md5 of the id, the user name and a fixed suffix, joined in
						// that order.
						url+="&sign="+tools.md5(id+ Pub.getData().sysInfo.username+"123456");
					}
					app.log(url);
					Pub.getData().httpRequest.getRedpacketById(url,new HttpRequest.HttpResult() {
						@Override
						public void onSuccess(JSONObject root) {
							ref("领取红包成功");
						}
		
						@Override
						public void onFailed() {
						}
					});
		  		}else if(str.startsWith("voucherrec::"+Pub.getData().sysInfo.server+"/"))
		  		{
		  			// Voucher codes follow the same steps with their own prefix and use the same
		  			// request.
		  			String url = str.replace("voucherrec::", "http://") + "&username="+Pub.getData().sysInfo.username+"&areaid="+Pub.getData().sysInfo.areaid+"&roomid="+Pub.getData().sysInfo.roomid;
					Pattern idNumPattern = Pattern.compile("&id=[^&]+&");
					Matcher m = idNumPattern.matcher(url);
					if(m.find()){
						MatchResult mr = m.toMatchResult();
						String id = mr.group().replace("&id=", "").replace("&", "");
						url+="&sign="+tools.md5(id+ Pub.getData().sysInfo.username+"123456");
					}
					app.log(url);
					Pub.getData().httpRequest.getRedpacketById(url,new HttpRequest.HttpResult() {
						@Override
						public void onSuccess(JSONObject root) {
							ref("领取红包成功");
						}
		
						@Override
						public void onFailed() {
						}
					});
		  		}
				break;
				case USEVOUCHER://代金券列表
					// Coming back from the voucher page reloads, with no hint shown.
					ref(null);
					break;
			}
		}
	}
	
	void ref(final String hint)
	{
		// Uses the newest stime already stored as the lower bound of the download; with no rows or
		// a null maximum the fixed default is sent.
		Cursor cursor = Pub.sqlread("redpackets", "select max(stime) from redpackets");
    	String reftime = "2014-1-1";
    	if(cursor.moveToNext())
    	{
    		if(cursor.getString(0)!= null)
    		{
    			reftime = cursor.getString(0);
    		}
    	}
    	cursor.close();
		Pub.getData().httpRequest.getRedpacket(reftime, new HttpRequest.HttpResult() {
			@Override
			public void onSuccess(JSONObject root) {
				//刷新
				try {
					// Packet rows (data1) and voucher rows (data2) both go into the same local
					// table.
					Pub.getTableByName("redpackets").InsertData(root, "data1", 2);
		    		//获取现金券信息
		    		Pub.getTableByName("redpackets").InsertData(root, "data2", 2);
		    		root.getJSONArray("data1");
		    		// Rebuilds the visible tab from the table, then message 2 shows the hint when
		    		// it is non-null and refreshes the list.
		    		sql2List(pageindex);
		    		sendmsg2(2,hint,0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailed() {
			}
		});
	}
}
