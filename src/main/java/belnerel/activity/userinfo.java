/*
 * Shows the stored user's profile from Pub.getData().sysInfo in a seven-row form: area, room,
 * sub-device number, name, phone, masked ID card and a hidden code row. Pressing the edit button
 * unlocks name, phone and ID card, adds an SMS-code button to row 6, and turns itself into a
 * submit button that calls httpRequest.setUserInfo. On success, sysInfo is updated and the
 * activity restarts itself through handler message 1. Handler message 2 reposts itself each second
 * to refresh the SMS button's 100-second countdown, which is based on lastsendSmsTime in seconds.
 */
package belnerel.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.json.JSONObject;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.myView.AddView;
import wc.myView.BaseForm;

public class userinfo extends BaseActivity {
	/**
	 * Holds the most recently created activity so the static restart() can relaunch it.
	 */
	public static userinfo instance=null;
	RelativeLayout pview;
	BaseForm form;
	Button btn_getsms;
	/**
	 * Stays false until the edit button is pressed; until then CheckSms changes nothing.
	 */
	boolean isedit=false;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base);
		instance=this;
		setFrame();
		setHead();
		setData();
		setBody();
		// setHandler has to run before startCountdown, because message 2 is handled by the handler
		// it creates.
		setHandler();
		refHead(headattrs[0]);
		startCountdown();
	}
/**
 * Starts the countdown loop: case 2 reschedules itself with a 1000 ms delay, so CheckSms runs
 * about once a second.
 */
void startCountdown(){
	sendmsg(2, null, 0);
}
void setData(){
	pagenum=1;
	headattrs=new HeadAttr[pagenum];
	for(int i=0;i<pagenum;i++){
		headattrs[i]=new HeadAttr();
		headattrs[i].iconame=new String[]{"back",null,null};
		headattrs[i].title=tools.International("用户信息");
	}
}
void setHandler(){
	handler=new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1://重启页面
				restart();
				break;
			case 2://刷新短信按钮倒计时
				CheckSms();
				sendmsg(2,null,1000);
				break;
			}
			super.handleMessage(msg);
		}
	};
}
void setBody(){
	String idcard_str=Pub.getData().sysInfo.idcard;
	// Masks the middle of the ID card: characters 0-5 and from index 12 on are kept, and 6-11
	// become six asterisks. An 18-character number keeps its length of 18. An invalid or missing
	// number is shown as empty.
	if(tools.isValid("idcard", idcard_str)){
		idcard_str=idcard_str.substring(0, 6)+"******"+idcard_str.substring(12);
	}else{
		idcard_str="";
	}

	pview=(RelativeLayout) findViewById(R.id.pview);
	int margintop=bodytop;
	form=new BaseForm(this);
	rlparams=new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	rlparams.topMargin=margintop;
	form.setLayoutParams(rlparams);
	BaseForm.Attr attr=form.getAttr();
	// Row order matters: the index calls below use 3 for name, 4 for phone, 5 for ID card and 6
	// for the code.
	attr.num=7;
	attr.names=tools.International(new String[]{"小区号","房间号","子设备号","姓名","手机","身份证","验证码"});
	attr.hits=tools.International(new String[]{"","","","","","","短信验证码    "});
	attr.values=tools.International(new String[]{Pub.getData().sysInfo.areaid+"",Pub.getData().sysInfo.roomid,Pub.getData().sysInfo.subequno+"",Pub.getData().sysInfo.name,Pub.getData().sysInfo.phone,idcard_str,""});
	
	form.setAttr(attr);
	
	form.getEditTextByIndex(0).setEnabled(false);form.getEditTextByIndex(1).setEnabled(false);
	form.getEditTextByIndex(2).setEnabled(false);form.getEditTextByIndex(3).setEnabled(false);
	form.getEditTextByIndex(4).setEnabled(false);
	
	// Shows or hides the code row whenever the phone text is or is not the stored phone.
	form.getEditTextByIndex(4).addTextChangedListener(new EditChangedListener());
	form.getEditTextByIndex(5).setEnabled(false);
	form.getTableRowByIndex(6).setVisibility(View.GONE);
	
	pview.addView(form);
	// Each row takes dp10*5, so with 7 rows the edit button sits 35*dp10 plus dp10 below bodytop.
	margintop+=(dp10*5)*form.getAttr().num;
	
	
	Button btn=AddView.getInstance().AddButtonInRelative(this, pview, RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.LayoutParams.FILL_PARENT, dp10*5,dp10, margintop+dp10);
	margintop+=dp10*6;
	btn.setText(tools.International("编辑"));
	btn.setBackgroundResource(R.drawable.btn_style_login);
	btn.setTextColor(Color.WHITE);
	btn.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			isedit=true;
			form.getEditTextByIndex(3).setEnabled(true);  
			form.getEditTextByIndex(4).setEnabled(true);    form.getEditTextByIndex(4).setInputType(InputType.TYPE_CLASS_NUMBER);
			// Editing replaces the masked ID card with the full stored value.
			form.getEditTextByIndex(5).setEnabled(true);form.getEditTextByIndex(5).setText(Pub.getData().sysInfo.idcard);
			btn_getsms=new Button(userinfo.this);//短信验证码按钮
			rlparams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 32*dp1);
			rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			btn_getsms.setLayoutParams(rlparams);btn_getsms.setBackgroundResource(R.drawable.btn_style_login);
			btn_getsms.setPadding(dp1*6, 0, dp1*6, 0);
			btn_getsms.setText("   免费获取   ");btn_getsms.setTextColor(Color.WHITE);btn_getsms.setTextSize(13);
			btn_getsms.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String phone=form.getEditTextByIndex(4).getText().toString();//手机
					sendSms(phone);
				}
			});
			
			form.addViewInRowAtIndex(6, btn_getsms);
			// The code EditText is taken as child 0 of row 6's layout, which the submit handler
			// reads the same way.
			EditText code_et=(EditText) form.getRelativeLayoutByIndex(6).getChildAt(0);
			code_et.setInputType(InputType.TYPE_CLASS_NUMBER);
			Button btn=(Button) v;
			btn.setText(tools.International("提交"));
			// The same button gets a new listener, so the next press submits instead of unlocking.
			btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					final String name=form.getEditTextByIndex(3).getText().toString();
					final String phone=form.getEditTextByIndex(4).getText().toString();
					final String idcard=form.getEditTextByIndex(5).getText().toString();
					String code=((EditText) form.getRelativeLayoutByIndex(6).getChildAt(0)).getText().toString();
					if(!tools.isValid("phone", phone)){
						app.alert0(tools.International("请填写正确的手机号！"));
						return ;
					}	
					if(phone.equals(Pub.getData().sysInfo.phone)){//手机号未做改变
						// When the phone is unchanged, a six-character placeholder stands in for
						// the code so the length check below passes.
						code="abcdef";
					}
					if(code==null || code.length()<6){
						app.alert0("请填写验证码");
						return ;
					}
					
					// onFailed is empty, so a failed save shows nothing and the form stays in edit
					// mode.
					Pub.getData().httpRequest.setUserInfo(name,phone, idcard, code, new HttpRequest.HttpResult(){
						@Override
						public void onSuccess(JSONObject root) {
							app.alert0("修改成功");
							Pub.getData().sysInfo.name=name;//姓名
							Pub.getData().sysInfo.phone=phone;//手机号
							Pub.getData().sysInfo.idcard=idcard;//身份证
							Pub.getData().setSysInfo("name", Pub.getData().sysInfo.name);
							Pub.getData().setSysInfo("phone", Pub.getData().sysInfo.phone);
							Pub.getData().setSysInfo("idcard", Pub.getData().sysInfo.idcard);
							// Restarting rebuilds the form read-only with the new values.
							sendmsg(1, null, 0);
						}
						@Override
						public void onFailed() {
						}
					});
				}
			});
		}
	});
	
	// The password link is placed below the edit button, with a transparent background.
	btn=AddView.getInstance().AddButtonInRelative(this, pview, RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.LayoutParams.WRAP_CONTENT, dp10*5,0, margintop+dp10);
	margintop+=dp10*6;
	btn.setText(Html.fromHtml("<u>"+tools.International("修改密码")+"</u>"));
	btn.setBackgroundColor(0x00ffffff);
	btn.setTextColor(0x88FF0000);
	btn.setTextSize(app.getUI().textsize_small);
	btn.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			toPage(userinfo.this, changepwd.class);
		}
	});
}
void sendSms(String phone){
	// Refuses a resend within 100 seconds. For example, with the last send at 1000 s, a try at
	// 1050 s gives 50 and is refused, and a try at 1100 s is allowed.
	if(System.currentTimeMillis()/1000-Pub.getData().sysInfo.lastsendSmsTime<100){
		app.alert0(tools.International("操作过于频繁！"));
		return;
	}
	if(!tools.isValid("phone", phone)){//手机号格式错误
		app.alert0(tools.International("请填写正确的手机号！"));
		return ;
	}	
	// The send time is recorded before the request result is known and is also passed to
	// setSysInfo. Neither callback of the request does anything.
	Pub.getData().sysInfo.lastsendSmsTime=(int) (System.currentTimeMillis()/1000);
	Pub.getData().setSysInfo("lastsendSmsTime", Pub.getData().sysInfo.lastsendSmsTime+"");
	CheckSms();//按钮倒计时
	Pub.getData().httpRequest.sendSmsByPhone(phone, new HttpRequest.HttpResult(){
		@Override
		public void onSuccess(JSONObject root) {
		}
		@Override
		public void onFailed() {
		}
	});
}
void CheckSms(){//检查短信按钮状态
	if(btn_getsms!=null && isedit){
		int lefttime=(int) (System.currentTimeMillis()/1000)-Pub.getData().sysInfo.lastsendSmsTime;
		// For example, with the last send at 1000 s and now 1030 s, 70 seconds remain and the
		// button shows "(70)", disabled. At 1100 s it is 0 and the button is enabled again.
		lefttime=100-lefttime;
		if(lefttime>0){
			btn_getsms.setText(tools.International("免费获取")+"("+lefttime+")");
			btn_getsms.setEnabled(false);
		}else{
			btn_getsms.setText(tools.International("   免费获取   "));
			btn_getsms.setEnabled(true);
		}	
	}
}
class EditChangedListener implements TextWatcher {
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String phone=s.toString();
		// Compares the new text with the stored phone on every keystroke.
		if(phone!=null && phone.equals(Pub.getData().sysInfo.phone)){//手机号未做改变
			form.getTableRowByIndex(6).setVisibility(View.GONE);
		}else{
			form.getTableRowByIndex(6).setVisibility(View.VISIBLE);
		}		
	}
	public void afterTextChanged(Editable s) {
	}
}
/**
 * Starts a fresh copy of this activity and finishes the current one with the zoomout animation. It
 * does nothing if no instance has been created.
 */
public static void  restart()//重启
{
	if(instance!=null){
		userinfo mm = instance;
		Intent intent = new Intent(instance,userinfo.class);
		mm.startActivity(intent);
		mm.finish();	
		mm.overridePendingTransition(R.anim.none, R.anim.zoomout);
	}
}
	
}
