/*
 * Lets the user claim a residential area and room by entering an IC card number. Clicking button1
 * looks the card up on the server, and the reply comes back through sendmsg2 as message 1. The
 * handler stores that reply in cardinfo, shows it, and reveals button2. Clicking button2 may first
 * ask the user to confirm the cardholder's name or phone. It then submits the claim, and the reply
 * arrives as message 2, which updates the local area table and the shared sysInfo.
 */
package belnerel.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.myView.BaseScrollView;

public class cardtoarea extends BaseActivity {
	Button button2;
	/**
	 * Set in onCreate so network callbacks can reach this activity's handler through sendmsg2.
	 */
	static cardtoarea instance;
	EditText editText1;
	/**
	 * Filled only by message 1. Its strings stay null until a lookup succeeds, which is why
	 * button2 stays hidden until then.
	 */
	CardInfo cardinfo=new CardInfo();
	TextView textView1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cardtoarea);
		// Must be set before any request is sent, or sendmsg2 drops the reply.
		instance=this;
		setFrame();
		setData();
		setHandler();
		setHead();
		setBody();
		// The header is drawn with the single page attribute that setData built.
		refHead(headattrs[0]);
	}
	void setData()
	{
		pagenum=1;
		headattrs=new HeadAttr[pagenum];
		for(int i=0;i<pagenum;i++){
			headattrs[i]=new HeadAttr();
			headattrs[i].iconame=new String[]{"back",null,null};
			headattrs[i].title=tools.International("领取房号");
		}
	}
	/**
	 * Forwards a callback result to the live activity's handler; with no instance the result is
	 * discarded.
	 */
	public static void sendmsg2(int what,Object obj,int delay) {
		if (instance != null)
			instance.sendmsg(what, obj, delay);
	}
	void setHandler()
	{
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any missing key or wrong type raises JSONException, which abandons the rest of
				// the current case after printing the trace.
				JSONObject rt=null;
				try{
				switch (msg.what) {
				case 1:
					rt=(JSONObject) msg.obj;
					// hasRoom is compared as the string "true", not read as a boolean.
					if("true".equals(rt.getString("hasRoom"))){
						cardinfo.areaid=rt.getInt("areaid");
						cardinfo.areaname=rt.getString("areaname");
						cardinfo.roomid=rt.getString("roomid");
						cardinfo.cardholder=rt.getString("cardholder");
						cardinfo.phone=rt.getString("phone");
						textView1.setText("您的小区为："+cardinfo.areaname+"\n\n");
						textView1.append("您的房间为："+cardinfo.roomid+"\n\n");
						// The claim button appears only once cardinfo holds a complete lookup
						// result.
						button2.setVisibility(View.VISIBLE);
					}else{
						textView1.setText("您的IC卡未在物业处登记\n\n");
					}
					break;
				case 2:
					rt=(JSONObject) msg.obj;
					if("ok".equals(rt.getString("msg"))){
						// Records the claimed area locally, replacing any existing row with the
						// same areaid; the name is escaped as an SQL literal.
						Pub.getData().sqler.sqlexe("insert or replace into areas(areaid,areaname) values("+cardinfo.areaid+","+DatabaseUtils.sqlEscapeString(cardinfo.areaname)+")");
						String txt="";
						// With no current area (areaid 0 or less), the card's area is adopted and
						// saved. The check below then matches too, so the room is also stored
						// while the text set here is kept.
						if(Pub.getData().sysInfo.areaid<=0){
							txt="您已成功领取<font color=#388FE8>"+cardinfo.areaname+"</font>的房间（<font color=#388FE8>"+cardinfo.roomid+"</font>）。";
							Pub.getData().sysInfo.areaid=cardinfo.areaid;
							Pub.getData().sysInfo.areaname=cardinfo.areaname;
							Pub.getData().setSysInfo("areaid", Pub.getData().sysInfo.areaid+"");
							Pub.getData().setSysInfo("areaname", Pub.getData().sysInfo.areaname);
						}
						if(Pub.getData().sysInfo.areaid==cardinfo.areaid){
							if("".equals(txt)) txt="您的房号已更新为<font color=#388FE8>"+cardinfo.roomid+"</font>。";
							Pub.getData().sysInfo.roomid=cardinfo.roomid;
							Pub.getData().sysInfo.subequno=rt.getInt("subequ");
							// The device id is "S" + room + sub-device number, e.g. room "0101"
							// with subequ 2 gives "S01012".
							Pub.getData().sysInfo.equid="S"+cardinfo.roomid+Pub.getData().sysInfo.subequno;
							Pub.getData().setSysInfo("roomid", Pub.getData().sysInfo.roomid);
							Pub.getData().setSysInfo("subequno", Pub.getData().sysInfo.subequno+"");
						}else{
							// The card belongs to a different area than the current one, so
							// sysInfo's room is left unchanged and the user is told to switch
							// manually.
							txt="您在<font color=#388FE8>"+cardinfo.areaname+"</font>的房号已更新为<font color=#388FE8>"+cardinfo.roomid+"</font>，您可手动切换至该小区。";
						}
						menu.MsgBox(cardtoarea.this, "领取房号成功", txt, new menu.DialogCloseing() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								Intent intent=new Intent();
								// Returns RESULT_OK so the caller can refresh after a successful
								// claim.
								cardtoarea.this.setResult(RESULT_OK, intent);
								cardtoarea.this.finish();
								overridePendingTransition(R.anim.slide_in_left,  R.anim.slide_out_right);
							}
						});
					}else{
						app.alert0(rt.getString("msg"));
					}
					break;
				}
				}catch(JSONException e)
				{
					e.printStackTrace();
				}
				super.handleMessage(msg);
			}
		};
	}
	void setBody()
	{
		BaseScrollView scrollview=(BaseScrollView)findViewById(R.id.scrollView1);
		// Pushes the scroll view down by bodytop so it sits below the header drawn by
		// setFrame/setHead.
		rlparams=(RelativeLayout.LayoutParams) scrollview.getLayoutParams();
		rlparams.topMargin=bodytop;
		scrollview.setLayoutParams(rlparams);
		editText1=(EditText)findViewById(R.id.editText1);
		textView1=(TextView)findViewById(R.id.textView1);
		button2=(Button)findViewById(R.id.button2);
		textView1.setText("");
		button2.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.button1){
			// Clears any earlier result and hides the claim button before a new lookup, so a stale
			// cardinfo cannot be submitted.
			textView1.setText("");
			button2.setVisibility(View.GONE);
			String cardid=editText1.getText().toString();
			// Only exactly 8 characters are sent, upper-cased; failures produce no message.
			if(cardid.length()==8){
				Pub.getData().httpRequest.getRoomByCard(cardid.toUpperCase(), new HttpRequest.HttpResult() {
					
					@Override
					public void onSuccess(JSONObject rt) {
						sendmsg2(1,rt,0);
					}
					
					@Override
					public void onFailed() {
					}
				});
			}else{
				app.alert0("卡号应为8位");
			}
		}else if(v.getId()==R.id.button2){
			boolean needcheck=true;
			// No identity check when the card has no registered name or phone, or when either
			// matches the logged-in user's username or phone.
			if("".equals(cardinfo.cardholder) && "".equals(cardinfo.phone)) needcheck=false;
			else if(cardinfo.cardholder.equals(Pub.getData().sysInfo.username)) needcheck=false;
			else if(cardinfo.phone.equals(Pub.getData().sysInfo.phone)) needcheck=false;
			if(needcheck){
				final EditText et = new EditText(this);
				et.setHint("请输入发卡时登记的姓名或电话");
				et.setTextSize(14);
				menu.MsgBox(this, "验证个人信息", et, new menu.DialogCloseing() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which == 1 is the dialog's confirm choice. The typed text must equal the
						// cardholder name or the phone exactly.
						if (which == 1) {
							String str=et.getText().toString();
							if(str.length()==0) app.alert0("请验证个人信息");
							else if(cardinfo.cardholder.equals(str) || cardinfo.phone.equals(str)){
								setAreaAndRoom();
							}else{
								app.alert0("验证失败");
							}
						}
					}
				});
			}else{
				setAreaAndRoom();
			}
		}else{
			super.onClick(v);
		}
	}
	void setAreaAndRoom(){
		Pub.getData().httpRequest.setRoomByCard(cardinfo.areaid, cardinfo.roomid, new HttpRequest.HttpResult() {
			
			@Override
			public void onSuccess(JSONObject rt) {
				sendmsg2(2,rt,0);
			}
			
			@Override
			public void onFailed() {
				
			}
		});
	}
	/**
	 * Holds the last successful card lookup that button2 submits.
	 */
	class CardInfo
	{
		int areaid;
		String areaname;
		String roomid;
		String cardholder;
		String phone;
	}
}
