/*
 * Shows one cash voucher whose id, status, issuing shop, shop range and total and remaining
 * amounts arrive as intent extras. Unless the voucher is under review, it loads the shop names for
 * the range and lists them as rows that open shopDetail, and it schedules a balance check. To
 * spend, the user enters an amount no larger than the balance and gets a QR code in a dialog.
 * While that dialog shows, message 2 re-runs check() every 5 seconds. When the server balance
 * changes, the local redpackets row is updated and message -1 closes the dialog and refreshes the
 * text. The static instance lets HTTP callbacks post to the live activity.
 */
package belnerel.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;

import org.json.JSONArray;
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

public class redpacket_voucher extends BaseActivity {

	/**
	 * Set in onCreate. Callbacks and sendmsg2 reach the handler only through this reference, and
	 * they skip the post while it is null.
	 */
	static redpacket_voucher instance;

	TextView tv_name, tv_statu, tv_detail, tv_shops;
	Button button1;

	float moneytotal, moneyleft;
	String id, statu, shopname, range;

	LinearLayout ll_shops;

	ListView2 listview;
	ArrayList<ListView2.ListItem1> listitems;
	Dialog dialog;
	
	
	/**
	 * Type code passed to checkRedpacket. It is the same value as the hard-coded type=10 in the QR
	 * URL.
	 */
	static final String XIANJQUAN = "10";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voucher);

		instance = this;
		setHandler();
		setFrame();
		setDataAndBody();
		setHead();
		refHead(headattrs[0]);

		// A status of "审核中" (under review) skips loading shops and polling, and disables the use
		// button.
		if ("审核中".equals(statu)) {
			tv_shops.setText("审核通过后可使用");
			button1.setEnabled(false);
		} else {
			//需要查询出使用范围限定的商店名称
			if(!"".equals(range))
				Pub.getData().httpRequest
						.getShopnamebyId(range,new HttpRequest.HttpResult() {
							@Override
							public void onSuccess(JSONObject root) {
								if (redpacket_voucher.instance != null)
									redpacket_voucher.instance.sendmsg(1,
											root, 0);
							}
							@Override
							public void onFailed() {
								
							}
						});
			// Schedules a single check after 5 seconds. Message 2 repeats only while the QR dialog
			// is showing.
			sendmsg2(2, null, 5000);
		}

	}

	@SuppressLint("HandlerLeak")
	void setHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					JSONObject root = (JSONObject) msg.obj;
					try {

						// Expects a "data1" array of objects with shopname and shopid. Each object
						// becomes a row 5×dp10 high with a dp1 gap below it. The shopid is kept in
						// the tag for the click.
						JSONArray jsonArray = root.getJSONArray("data1");
						if (jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject temp = (JSONObject) jsonArray.get(i);
								String name = temp.getString("shopname");
								String shopid = temp.getString("shopid");
								TextView tv = new TextView(
										redpacket_voucher.this);
								llparams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT, dp10 * 5);
								llparams.bottomMargin = dp1;
								tv.setLayoutParams(llparams);
								tv.setPadding(dp10, 0, dp10, 0);
								tv.setBackgroundResource(R.drawable.btn_style100);
								tv.setTextColor(app.getUI().textcolor_deep);
								tv.setGravity(Gravity.LEFT
										| Gravity.CENTER_VERTICAL);
								tv.setTag(shopid);
								tv.setText(name);
								tv.setClickable(true);
								tv.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(
												redpacket_voucher.this,
												shopDetail.class);
										// The tag is parsed as a decimal int, so a non-numeric
										// shopid throws when the row is tapped.
										intent.putExtra("shopid", Integer
												.parseInt(v.getTag()
														.toString(), 10));
										startActivity(intent);
										app.pageAnim(redpacket_voucher.this);
									}
								});
								ll_shops.addView(tv);
							}
						} else
							if (shopDetail.instance != null)
								shopDetail.instance.sendmsg(3, null, 500);

					} catch (JSONException e) {
						e.printStackTrace();
						if (shopDetail.instance != null)
							shopDetail.instance.sendmsg(3, null, 500);
					}
					break;
				case 2:
					check();
					// Keeps polling only while the QR dialog is open, so closing it stops the
					// loop.
					if(dialog!=null&&dialog.isShowing())
						sendmsg2(2, msg.obj, 5000);
					break;
				case -1:
					if (dialog != null && dialog.isShowing())
						dialog.dismiss();
					// Rebuilds the same description text as setDataAndBody, using the new
					// moneyleft.
					String status = "&nbsp;&nbsp;&nbsp;&nbsp;"+shopname
							+ "派发，可在其联盟店铺使用，剩余<font color=#ff0000>"
							+ moneyleft + "</font>元可用，每次使用金额不得超过现金券余额。<br/>";
					status += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;使用方法：点击按钮“使用现金券”，输入使用金额，生成二维码，商家用手机扫描使用。";
					tv_detail.setText(Html.fromHtml(status));
					menu.MsgBox(redpacket_voucher.this, "提示", "现金券使用成功，当前余额<font color=#ff00>"+moneyleft+"</font>", null);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

	}

	void setDataAndBody() {

		id = getIntent().getStringExtra("id");
		statu = getIntent().getStringExtra("statu");
		shopname = getIntent().getStringExtra("shopname");
		range=getIntent().getStringExtra("range");
		// Both amounts must be present and numeric. Otherwise parseFloat throws during onCreate.
		moneytotal = Float
				.parseFloat(getIntent().getStringExtra("moneytotal"));
		moneyleft = Float.parseFloat(getIntent().getStringExtra("moneyleft"));

		// One head page with back and menu icons.
		pagenum = 1;
		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[] { "back", null, "menu" };
			headattrs[i].title = tools.International("现金券");
		}

		// Gives the scroll view the screen height minus bodytop minus 48dp. For example, 1920 −
		// 150 − 48×3 = 1626 px when dp1 is 3.
		int h = app.getUI().screenHeight - bodytop - dp1 * 48;
		ScrollView scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
		rlparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, h);
		rlparams.topMargin = bodytop;
		scrollView1.setLayoutParams(rlparams);

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_statu = (TextView) findViewById(R.id.tv_statu);
		tv_detail = (TextView) findViewById(R.id.tv_detail);
		ll_shops = (LinearLayout) findViewById(R.id.ll_shops);
		tv_shops = (TextView) findViewById(R.id.tv_shops);

		button1 = (Button) findViewById(R.id.button1);

		// One decimal place, so a total of 50 shows as "50.0元现金券".
		tv_name.setText(String.format("%.1f元现金券", moneytotal));
		tv_statu.setText(statu);
		String status = "&nbsp;&nbsp;&nbsp;&nbsp;"+shopname
				+ "派发，可在其联盟店铺使用，剩余<font color=#ff0000>"
				+ moneyleft + "</font>元可用，每次使用金额不得超过现金券余额。<br/>";
		status += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;使用方法：点击按钮“使用现金券”，输入使用金额，生成二维码，商家用手机扫描使用。";
		tv_detail.setText(Html.fromHtml(status));

	}
	
	/**
	 * Becomes true once a QR code has been generated. Both back paths then call finishWithResult
	 * instead of finish.
	 */
	boolean isused=false;
	
	/**
	 * Encodes at the final size of two thirds of the screen width, for example 720 px on a 1080 px
	 * screen. Unset modules stay 0 in the pixel array, so the background is transparent and only
	 * set modules are opaque black.
	 */
	public Bitmap Create2DCode(String str) throws WriterException {
		int size=app.getUI().screenWidth*2/3;
        //生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败 
		BitMatrix matrix = new MultiFormatWriter().encode(str,
                BarcodeFormat.QR_CODE, size, size);
        int width = matrix.getWidth(); 
        int height = matrix.getHeight(); 
        //二维矩阵转为一维像素数组,也就是一直横着排了 
        int[] pixels = new int[width * height]; 
        for (int y = 0; y < height; y++) { 
            for (int x = 0; x < width; x++) { 
                if(matrix.get(x, y)){ 
                    pixels[y * width + x] = 0xff000000; 
                }
            } 
        } 
           
        Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888); 
        //通过像素数组生成bitmap
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height); 
        return bitmap; 
    } 
	
	/**
	 * Routes through the static instance so code without a reference to the activity can post
	 * delayed messages.
	 */
	public static void sendmsg2(int what, Object obj, int delay) {
		if (instance != null)
			instance.sendmsg(what, obj, delay);
	}

	// 转义SQL字符串中的单引号
	static String sqlQuote(String s) {
		// For example, O'Neil becomes O''Neil. Null is returned unchanged.
		return s == null ? null : s.replace("'", "''");
	}

	/**
	 * Asks the server for this voucher's current balance. Only a value that differs from moneyleft
	 * triggers the database write and message -1.
	 */
	void check() {
		Pub.getData().httpRequest.checkRedpacket(XIANJQUAN,
				id, new HttpRequest.HttpResult() {
					@Override
					public void onSuccess(JSONObject root) {
						try {
							float moneyleft_local = Float.parseFloat(root
									.getString("moneyleft"));
							// Exact float comparison. Any difference, however small, counts as a
							// change.
							if (moneyleft != moneyleft_local) {
								moneyleft = moneyleft_local;

								// Stores the new balance in the condition column and the server's
								// etime in stime for this id.
								Pub.getData().sqler.sqlexe("update redpackets set " +
										"condition='" + moneyleft_local + "', " +
										"stime='" + sqlQuote(root.getString("etime")) + "' " +
										"where id ='" + sqlQuote(id) + "'");
								
								sendmsg2(-1, null, 0);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailed() {
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:

			final EditText et = new EditText(this);
			et.setId(R.id.editText1);
			// Numeric keyboard that allows a decimal point.
			et.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			menu.MsgBox(redpacket_voucher.this, "请输入使用金额", et,
					new menu.DialogCloseing() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Only which == 1 goes on to read the amount.
							if (which == 1) {
								EditText et = (EditText) ((Dialog) dialog)
										.findViewById(R.id.editText1);
								try {
									float money = Float.parseFloat(et.getText()
											.toString());

									// The amount may equal the balance. With moneyleft 20,
									// entering 25 shows the insufficient-balance box.
									if (money > moneyleft)

										menu.MsgBox(redpacket_voucher.this,
												"余额不足", String.format(
														"现金券余额只有%.1f元",
														moneyleft), null);
									else {
										try {
											isused = true;
											View v=tools.getViewByXml(redpacket_voucher.this, R.layout.view_qr);
											ImageView img=(ImageView)v.findViewById(R.id.img);
											// With id 7 and money 12.5, the QR text ends
											// "?id=7&money=12.5&type=10&username=" followed by the
											// user name.
											String url="voucher::"+Pub.getData().sysInfo.server+"/s/redpacketused.aspx?id="
													+id+"&money="+money+"&type=10&username="+Pub.getData().sysInfo.username;
											img.setImageBitmap(Create2DCode(url));
											// The dialog is kept in the field so message 2 can
											// test isShowing. It then starts the 5-second poll.
											redpacket_voucher.this.dialog=menu.MsgBox(redpacket_voucher.this, "使用"+money+"元", v, null);
											sendmsg2(2, null, 5000);
										} catch (WriterException e) {
											e.printStackTrace();
										}
									}
								} catch (Exception e) {
									app.alert0("请输入正确的金额");
								}
							}
						}
					});

			break;
		// Same exit rule as the back key.
		case R.id.headleft:
			if (isused)
				finishWithResult();
			else
				finish();
			break;
		case R.id.headright:
			// One-item menu. Index 0 opens this voucher's use-record page in toWeb.
			menu.HeadMenu(this, "", new String[] { "查看使用记录" }, null,
					new menu.DialogItemSelected() {
						@Override
						public void onItemClick(DialogInterface dialog, int which) {
							if (which == 0) {
								toWeb(redpacket_voucher.this, "使用记录",
										"http://"
												+ Pub.getData().sysInfo.server
												+ "/s/redpacket_use_record.aspx?id="
												+ id);
							}
						}
					});
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// Consumes the back key and returns true. All other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			res = true;
			if (isused)
				finishWithResult();
			else
				finish();
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

}
