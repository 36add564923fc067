/*
 * Builds a daily check-in screen for a logged-in user: a header banner with the check-in status
 * and coin balance, followed by horizontally scrolling raffle rows. Once the layout exists, one
 * server request returns a JSON object that the handler receives twice: once to fill the status
 * text and start a one-coin-at-a-time count-up, and once to build the raffle rows. Goods images
 * not yet cached on external storage get placeholder views with generated ids. A background thread
 * then fetches each one and posts the id and gid back, so the handler can swap the picture in on
 * the UI thread. The static instance ties these paths together through sendmsg2, which does
 * nothing once onDestroy has cleared it.
 */
package belnerel.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zhy.view.raffle;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

public class zhimaB extends BaseActivity implements Runnable {
	LinearLayout pview;
	public static zhimaB instance = null;
	int[] gid_to_load_imgid;
	/**
	 * Parallel to gid_to_load_imgid: slot k holds the gid whose image belongs in the view with id
	 * gid_to_load_imgid[k]; only the first gid_to_load_num slots are filled.
	 */
	String[] gid_to_load;
	int gid_to_load_num;
	TextView tv_reg;
	TextView tv_tomorrow;
	TextView tv_mb;
	/**
	 * Holds only the most recently decoded goods image; onDestroy recycles it.
	 */
	Bitmap bitmap;
	LinearLayout subhead;
	@SuppressLint("NewApi")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty username ends the activity before any layout is built; the else branch is
		// needed because finish() does not stop the rest of onCreate from running.
		if (Pub.getData().sysInfo.username.equals("")) {
			finish();
		}
		else {
			setContentView(R.layout.base3);
			instance = this;
			// The handler must exist before setBody, because setBody calls getMB and its callback
			// posts messages; refHead then reads the headattrs array that setData filled.
			setHandler();
			setFrame();
			setData();
			setHead();
			setBody();
			refHead(headattrs[0]);
		}
	}
	void setData(){
		pagenum = 1;
		headattrs = new HeadAttr[pagenum];
		for (int i=0;i<pagenum;i++) {
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame=new String[]{"back", null, null};
			headattrs[i].title=tools.International("签到");
			headattrs[i].color= -579599965;
		}
   }
	void setHandler(){
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what){
				case 1://mb
					try {
						JSONObject root = (JSONObject) msg.obj;

						tv_tomorrow.setText("明天签到可领取"+root.getString("tomorrow") +"个芝麻币");
						tv_mb.setText(root.getString("MB"));
						tv_reg.setText("已经签到");
						// The stored balance already includes the day's award, while tv_mb shows
						// the pre-award value; case 2 then counts the label up to match, and
						// onResume shows the stored total.
						Pub.getData().sysInfo.MB = Integer.parseInt(root.getString("MB"),10) + Integer.parseInt(root.getString("add"),10);
						int add = Integer.parseInt(root.getString("add"),10);
						if(add > 0){
							zhimaB.sendmsg2(2,add + "",0);
						}
						
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;
				case 2://add mb
					// Each message moves one coin: with add=5 it shows +1, keeps 4 and re-posts
					// after 400/4=100 ms; at 1 left, 400/1 is capped to 200 ms; at 0 it stops.
					int add = Integer.parseInt((String) msg.obj,10);
					if(add > 0){
						add -= 1;
						int mb = Integer.parseInt(tv_mb.getText().toString(),10);
						tv_mb.setText((mb+1)+"");
						if(add > 0){
							int delay = 400/add;
							if (delay > 200) delay = 200;
							zhimaB.sendmsg2(2,add + "",delay);
						}

					}
					break;
				case 3:// raffle
					JSONObject obj = (JSONObject) msg.obj;
					try {
						JSONArray raffles = obj.getJSONArray("raffles");
						if(raffles.length() > 0){
							setRaffles(raffles);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 4:
					String str = (String) msg.obj;
					// The payload is "viewId gid", as built in run; the id locates the placeholder
					// made in setRaffles.
					int imgid = Integer.parseInt(str.split(" ")[0],10);
					String gid = str.split(" ")[1];
					ImageView img = (ImageView)pview.findViewById(imgid);
					// A null view means no matching placeholder is present under pview, so the
					// message is dropped.
					if (img != null) {
						File file=new File("/sdcard/ehome/img/s/img/"+gid+"_1.jpg");
						if(file.exists()){
							bitmap = tools.File2BMP("/sdcard/ehome/img/s/img/"+gid+"_1.jpg",50);
							int padding = tools.dip2px(instance, 10);
							// Height is fixed at four paddings and width keeps the aspect ratio:
							// with padding 30 px and a 200x100 bitmap, the view is 240x120.
							int w = (padding*4) * bitmap.getWidth() / bitmap.getHeight();
							img.setImageBitmap(bitmap);
							LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(w,padding*4);
							img.setLayoutParams(llparams);
						}
					}
					break;
				default:
					break;
				}
			}
		};
	}
	/**
	 * Static entry point for the callback, the count-up and the loader thread; once onDestroy has
	 * set instance to null, calls are ignored.
	 */
	public static void sendmsg2(int what, Object obj, int delay) {
		if (instance != null) {
			instance.sendmsg(what, obj, delay);
		}
    }
	
	void setBody(){
		pview = (LinearLayout) findViewById(R.id.pview);
		if (pview!= null){
			pview.setPadding(0,0,0,0);
			pview.setBackgroundColor(Color.WHITE);
			
			ScrollView scrollView1 = (ScrollView)findViewById(R.id.scrollView1);
			rlparams = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			rlparams.topMargin = bodytop;
			scrollView1.setLayoutParams(rlparams);
			
			int padding = tools.dip2px(instance, 10);
		
			RelativeLayout headimgpl = new RelativeLayout(this);
			llparams = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					app.getUI().hh*8);
			headimgpl.setLayoutParams(llparams);
			headimgpl.setBackgroundColor(-579599965);
			pview.addView(headimgpl);
			
			ImageView img = new ImageView(this);
			// This exact JSON text selects the bundled banner drawable instead of a server advert.
			if("{\"result\":\"blank\"}".equals(Pub.getData().sysInfo.ad5json)){
				img.setImageDrawable(new BitmapDrawable(tools.Drawable2BMP(instance, R.drawable.back5)));
			}
			else{
				JSONObject root;
				try {
					root = (JSONObject) new JSONTokener(
							Pub.getData().sysInfo.ad5json).nextValue();
					JSONArray rows = root.getJSONArray("rows");
					if (rows.length() > 0) {
						JSONObject row = (JSONObject) rows.get(0);
						String iconame = row.getString("img");
						// Relative "../" image paths are rewritten against the configured server
						// host before loading.
						iconame = iconame.replace("../","http://"+ Pub.getData().sysInfo.server+"/");
						app.loadImage(img, iconame, false);
						
						final String url = row.getString("url");
						app.log("url="+url);
						// A click handler is attached only when the advert row has a non-empty
						// url.
						if(!"".equals(url)){
							img.setClickable(true);
							img.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									tools.toLink(zhimaB.this, url,"推广");
								}
							});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			rlparams = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,app.getUI().hh*8);
			img.setLayoutParams(rlparams);
			img.setScaleType(ScaleType.FIT_XY);
			headimgpl.addView(img);
			
			// Added after the banner image in the same RelativeLayout, so the check-in controls
			// are stacked on top of the banner.
			subhead = new LinearLayout(this);
			subhead.setOrientation(LinearLayout.VERTICAL);
			rlparams = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					app.getUI().hh*8);
			subhead.setLayoutParams(rlparams);
			headimgpl.addView(subhead);

			img = new ImageView(this);
			llparams = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (app.getUI().hh*3.5));
			img.setLayoutParams(llparams);
			img.setScaleType(ScaleType.FIT_XY);
			subhead.addView(img);
			
			tv_reg = new TextView(instance);
			// A quarter of the screen as the margin on each side centres the button at half the
			// width: on a 1080 px screen, ww=270 and the button is 540 wide.
			int ww = app.getUI().screenWidth/4;
			llparams = new LinearLayout.LayoutParams(
					ww * 2,
					app.getUI().hh);
			llparams.setMargins(ww, 0, ww, 0);
			tv_reg.setLayoutParams(llparams);
			tv_reg.setBackgroundResource(R.drawable.text_bg03);
			tv_reg.setTextColor(Color.WHITE);
			tv_reg.setTextSize(app.getUI().textsize_big);
			tv_reg.setGravity(Gravity.CENTER);
			tv_reg.setText("");
			subhead.addView(tv_reg);
			
			tv_tomorrow = new TextView(instance);
			llparams = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			tv_tomorrow.setPadding(0,padding/2,0,padding/2);
			tv_tomorrow.setLayoutParams(llparams);
			tv_tomorrow.setTextColor(Color.WHITE);
			tv_tomorrow.setTextSize(app.getUI().textsize);
			tv_tomorrow.setGravity(Gravity.CENTER);
			tv_tomorrow.setText("");
			subhead.addView(tv_tomorrow);
			
			LinearLayout ll= new LinearLayout(instance);
			llparams = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					app.getUI().hh);
			ll.setLayoutParams(llparams);
			ll.setGravity(Gravity.BOTTOM|Gravity.CENTER);
			subhead.addView(ll);
			
			TextView tv= new TextView(instance);
			tv.setText("我的芝麻币：");
			tv.setTextColor(Color.WHITE);
			ll.addView(tv);
			
			tv_mb = new TextView(instance);
			tv_mb.setText("");
			tv_mb.setTextColor(Color.WHITE);
			tv_mb.setTextSize(app.getUI().textsize*2);
			ll.addView(tv_mb);
			
			// Called last so that tv_reg, tv_tomorrow, tv_mb and subhead all exist before the
			// response messages touch them.
			getMB();
		}
	}
	private void getMB(){
		Pub.getData().httpRequest.getMB(
			new HttpRequest.HttpResult(){

				@Override
				public void onSuccess(JSONObject root) {
						// The same root goes to case 1 (balance) and case 3 (raffles); on failure
						// nothing is posted and the labels stay empty.
						sendmsg2(1, root,0);
						sendmsg2(3, root,0);
				}

				@Override
				public void onFailed() {
					
				}
				
			}
		);
	}
	private void setRaffles(JSONArray raffles) throws JSONException{
		
		TextView tv = new TextView(instance);
		tv.setText("参与抽奖");
		tv.setClickable(true);
		int padding = tools.dip2px(instance, 10);
		tv.setPadding(padding, padding, padding, padding);
		llparams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		tv.setLayoutParams(llparams);
		tv.setBackgroundResource(R.drawable.raffle_list_title);
		tv.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		subhead.addView(tv);
		
		// Every placeholder below takes one slot; each raffle makes room for its own goods, however
		// many it lists.
		gid_to_load_imgid = new int[raffles.length()*8];
		gid_to_load = new String[raffles.length()*8];
		gid_to_load_num = 0;

		for (int i = 0; i < raffles.length(); i++) {
			JSONObject raffle = (JSONObject) raffles.get(i);
			// Vertical bars count as separators, and split drops trailing empty strings: "12|34|"
			// becomes "12 34 " and then ["12","34"].
			String[] gids = raffle.getString("gids").replace("|", " ").split(" ");
			String[] gnames = raffle.getString("gnames").replace("|", " ").split(" ");
			// A raffle whose gid and name counts differ is skipped entirely: no title, no row, no
			// placeholders.
			if (gids.length == gnames.length) {
				// Both arrays are resized to exactly the slots used so far plus this raffle's
				// gids, so the writes at gid_to_load_num below stay in bounds.
				gid_to_load_imgid = Arrays.copyOf(gid_to_load_imgid, gid_to_load_num + gids.length);
				gid_to_load = Arrays.copyOf(gid_to_load, gid_to_load_num + gids.length);
				TextView tv1 = new TextView(instance);
				llparams = new LinearLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						app.getUI().hh * 2 / 3);
				llparams.setMargins(0, padding, 0, padding);
				tv1.setLayoutParams(llparams);
				tv1.setGravity(Gravity.CENTER_VERTICAL);
				tv1.setText("   消耗"+raffle.getString("mb")+"个芝麻币    ");
				tv1.setPadding(padding, padding, 0, padding/2);
				tv1.setBackgroundResource(R.drawable.text_bg02);
				tv1.setTextColor(Color.WHITE);
				pview.addView(tv1);

				HorizontalScrollView scroll = new HorizontalScrollView(instance);
				scroll.setHorizontalScrollBarEnabled(false);
				pview.addView(scroll);
				
				LinearLayout ll = new LinearLayout(instance);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setPadding(padding, 0, padding, padding);
				// Raffle fields are kept as tags on the row, and the listener reads them from the
				// clicked view, so each row passes its own data into the raffle activity's extras.
				ll.setTag(R.id.tag_1, raffle.getString("gids"));
				ll.setTag(R.id.tag_2, raffle.getString("gnames"));
				ll.setTag(R.id.tag_3, raffle.getString("mb"));
				ll.setTag(R.id.tag_4, raffle.getString("gprice"));
				ll.setTag(R.id.tag_5, raffle.getString("rate"));
				ll.setTag(R.id.tag_6, raffle.getString("shopids"));
				ll.setClickable(true);
				ll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout ll = (LinearLayout) v;
						Intent intent = new Intent();
						intent.setClass(zhimaB.this, raffle.class);
						intent.putExtra("gids",ll.getTag(R.id.tag_1).toString());
						intent.putExtra("gnames",ll.getTag(R.id.tag_2).toString());
						intent.putExtra("mb",ll.getTag(R.id.tag_3).toString());
						intent.putExtra("gprice",ll.getTag(R.id.tag_4).toString());
						intent.putExtra("rate",ll.getTag(R.id.tag_5).toString());
						intent.putExtra("shopids",ll.getTag(R.id.tag_6).toString());
						startActivity(intent);
					}

				});
				scroll.addView(ll);

				for (int j = 0; j < gids.length - 1; j++) {

					LinearLayout ll1 = new LinearLayout(instance);
					ll1.setOrientation(LinearLayout.VERTICAL);
					ll1.setPadding(0, 0, padding, 0);
					ll1.setGravity(Gravity.CENTER_HORIZONTAL);
					ll.addView(ll1);

					ImageView img = new ImageView(instance);
					// A cached image is decoded and sized now; otherwise a square placeholder is
					// queued for the loader thread.
					if(isImageExists(gids[j]+"")){
						bitmap = tools.File2BMP("/sdcard/ehome/img/s/img/"+gids[j]+"_1.jpg",50);
						int w = (padding*4) * bitmap.getWidth() / bitmap.getHeight();
						img.setImageBitmap(bitmap);
						llparams = new LinearLayout.LayoutParams(w,padding*4);
						img.setLayoutParams(llparams);
					}
					else{
						// placeholder image, filled in by the background loader via its view id
						llparams = new LinearLayout.LayoutParams(padding*4,padding*4);
						img.setLayoutParams(llparams);
						// The view id is a fixed base plus the slot index, so run can rebuild it
						// from the index alone with the same formula.
						img.setId(2015611 + gid_to_load_num);
						gid_to_load_imgid[gid_to_load_num] = 2015611 + gid_to_load_num;
						gid_to_load[gid_to_load_num] = gids[j];
						gid_to_load_num++;
					}
					ll1.addView(img);

					TextView tv2 = new TextView(instance);
					llparams = new LinearLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					tv2.setLayoutParams(llparams);
					tv2.setText(gnames[j]);
					tv2.setGravity(Gravity.CENTER);
					ll1.addView(tv2);
				}
			}
		}
		// The loader starts only after every slot for every raffle has been filled.
		Thread t = new Thread(this);
		t.start();
	}
	@Override
	public void run() {
		Log.v("wc_UI","run");
		for(int i = 0; i < gid_to_load_num; i++){
			
			// Stops as soon as the activity has been destroyed, so no further downloads start.
			if(instance==null)return;
			
			// This is checked again before downloading: a gid listed in two slots is fetched once,
			// and the later slot finds the file already cached.
			if (isImageExists(gid_to_load[i] + "")) {
				sendmsg2(4, (2015611+i)+" "+gid_to_load[i], 0);
			} else if (loadFileFromURL(gid_to_load[i] + "")) {
				sendmsg2(4, (2015611+i)+" "+gid_to_load[i], 0);
			}
		}
	}
	private boolean isImageExists(String gid) {
		File file=new File("/sdcard/ehome/img/s/img/"+gid+"_1.jpg");
		if(isInsideImageDir(file) && file.exists()){
			return true;
		}
		return false;
	}
	private boolean isInsideImageDir(File file) {
		try {
			// The trailing separator makes a sibling such as ".../img2" fail the prefix test.
			String base = new File("/sdcard/ehome/img/s/img").getCanonicalPath() + File.separator;
			// Canonical paths resolve ".." segments, so a gid that would escape the image
			// directory is rejected; an IOException also counts as outside.
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	private boolean loadFileFromURL(String gid) {
		File file=new File("/sdcard/ehome/img/s/img/"+gid+"_1.jpg");
		// An out-of-directory target returns false before any network access.
		if (!isInsideImageDir(file)) {
			return false;
		}
		DataInputStream in1 = null;
		FileOutputStream out = null;
		try {
			// The file is fetched from the configured server over plain HTTP at the same relative
			// path it is cached under.
			URL myUrl = new URL("http://"+Pub.getData().sysInfo.server+"/s/img/"+gid+"_1.jpg");
			URLConnection myConn = myUrl.openConnection();
			// 通过输入流获取图片数据
			InputStream in = myConn.getInputStream();
			in1 = new DataInputStream(in);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int byteread = 0;// 读取的字节数
			// The file is copied in 1024-byte chunks until read returns -1 at end of stream;
			// success returns true only after both streams close.
			while ((byteread = in1.read(buffer)) != -1) {
				out.write(buffer, 0, byteread); }
			in1.close();
			out.close();
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A failed download closes its streams and leaves no partial file to be taken as cached.
		try {
			if (out != null) out.close();
			if (in1 != null) in1.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when an exception was caught above.
		file.delete();
		return false;
	}
	@Override
    public void onDestroy(){
        super.onDestroy();
        // Only the last decoded bitmap is recycled here; images already handed to views are not
        // tracked.
        if (bitmap!=null){
        	bitmap.recycle();
        	bitmap=null;
        }
        // Clearing instance stops sendmsg2 and the loader loop.
        instance = null;
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.v("wc_UI", "ZhimaB_onResume");
		// tv_mb is null when onCreate finished early for an empty username, because setBody never
		// ran.
		if(tv_mb != null){
			tv_mb.setText(Pub.getData().sysInfo.MB + "");
		}
	}
	
}
