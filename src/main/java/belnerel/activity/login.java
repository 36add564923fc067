/*
 * Drives a screen that switches between a login form and a phone registration form inside one
 * layout, tracked by ui_statu. Login sends the credentials through udpfunc and then waits for
 * logOrRegisterResult. That static entry point parses the binary reply, saves the account fields
 * into Pub's sysInfo and posts handler messages. Registration goes over HTTP and, on success,
 * opens login2 for a follow-up step. UI changes after a reply go through handler message codes 0
 * to 3, and a self-repeating message 2 keeps the SMS resend countdown current.
 */
package belnerel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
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
import belnerel.wc.newhome.main;
import belnerel.wc.newhome.tools;
import belnerel.wc.newhome.udpfunc;
import belnerel.wc.wjy.R;

public class login extends BaseActivity {
	TextView headrighttitle;

	View Vlogin, Vreg;

	TextView tv_login_username, tv_login_password;

	EditText et_login_username, et_login_password;

	Button btn_login, btn_resetpwd;

	TextView tv_reg_phone, tv_reg_icode, tv_reg_password;

	EditText et_reg_phone, et_reg_icode, et_reg_password;

	Button btn_getsms, btn_reg;

	/**
	 * 1 while the login form is shown, 2 while the registration form is shown. The click handler,
	 * the text watcher and message 0 all branch on it, because both layouts reuse the same submit
	 * button id.
	 */
	int ui_statu;

	/**
	 * Static so logOrRegisterResult, which is static, can reach the live screen. While it is null,
	 * incoming results are dropped. onDestroy clears it, so a finished screen is not held.
	 */
	public static login instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		instance = this;
		setFrame();
		// setData must run before the refHead call below, because refHead reads headattrs[0] and
		// only setData creates it.
		setData();
		setHead();
		// setBody calls LoginLoad while headrighttitle is still unassigned. That is why LoginLoad
		// null-checks it and why the header text is set again just below.
		setBody();
		setHandler();
		refHead(headattrs[0]);
		headrighttitle = (TextView) head.findViewById(R.id.headrighttitle);
		headrighttitle.setVisibility(View.VISIBLE);
		headrighttitle.setTextColor(app.getUI().backcolor);
		headrighttitle.setText(tools.International("注册"));
		// Starts a message-2 loop that re-posts itself every second for as long as the handler
		// processes messages.
		startCountdown();
		rview.setBackgroundColor(0xffeeeeee);
	}

	void startCountdown() {
		// 动画更新验证码时间
		sendmsg(2, null, 0);
	}

	/**
	 * Handles the binary reply to a login request and does nothing without a live screen. Byte 8
	 * must equal 101, and byte 7 then picks the outcome: 1 and 11 show an alert, and 2 stores the
	 * account and closes the screen. Any other value only re-enables the button.
	 */
	public static void logOrRegisterResult(byte[] content, int rlen) {
		if (instance != null) {
			// Message 0 re-enables the submit button first, so the button comes back even when the
			// reply reports an error.
			instance.sendmsg(0, null, 0);
			if (content[8] == 101) {
				if (content[7] == 1) {
					app.alert(tools.International("连接超时"));
				} else if (content[7] == 11) {
					app.alert(tools.International("用户名或密码错误"));
				} else if (content[7] == 2
						&& "".equals(Pub.getData().sysInfo.username)) {
					// This branch is reached only for outcome 2 while no username is stored, so a
					// repeat success after one is saved changes nothing. Fields sit at fixed
					// offsets: the username is 40 bytes of GBK text from byte 9, the area name is
					// 40 bytes from byte 49, and the area id is an int at byte 89.
					main.lastautoreftime = 0;
					String username = tools
							.getGBKFromBB(content, 9, 40).trim();
					int areaid = tools.getIntFromBB(content, 89);
					String areaname = "";
					// The area name bytes are read only for a positive area id; otherwise the name
					// stays empty.
					if (areaid > 0) {
						areaname = tools.getGBKFromBB(content, 49, 40)
								.trim();
					}
					// Each value is set on the in-memory sysInfo and also passed to setSysInfo as
					// a string.
					Pub.getData().sysInfo.username = username;
					Pub.getData().sysInfo.areaname = areaname;
					Pub.getData().sysInfo.areaid = areaid;
					Pub.getData().setSysInfo("username", username);
					Pub.getData().setSysInfo("areaname", areaname);
					Pub.getData().setSysInfo("areaid",
							areaid + "");

					// Both report fields are reset to zero, the same as after a phone
					// registration.
					Pub.getData().sysInfo.lastReportReply = 0;
					app.getUdp().lastreporttime = 0;
					// The room block is optional and spans bytes 93 to 103, so only a reply of at
					// least 104 bytes carries it. Example: room id "9999010101" with byte 103
					// equal to 0 gives equid "S" + "9999010101" + "0" = "S99990101010".
					if (rlen >= 104) {
						String roomid = tools
								.getGBKFromBB(content, 93, 10).trim();
						// Masked with 0xFF so the byte reads as 0 to 255 instead of a negative
						// Java byte.
						int subequno = content[103] & 0xFF;
						Pub.getData().sysInfo.roomid = roomid;
						Pub.getData().sysInfo.subequno = subequno;
						Pub.getData().sysInfo.equid = "S"
								+ roomid
								+ subequno;
						Pub.getData().setSysInfo("roomid", roomid);
						Pub.getData().setSysInfo("subequno",
								subequno + "");
					}
					// Message 1 closes the screen with RESULT_OK on the handler's thread.
					instance.sendmsg(1,null,0);
				}
			}
		}
	}

	void setHandler() {
		// The no-argument Handler binds to the looper of the thread running onCreate, so every
		// case below runs there, even when a message is posted from a network callback.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// Only the button of the form on screen is re-enabled, chosen by ui_statu.
					if (ui_statu == 1) {
						btn_login.setEnabled(true);
					} else {
						btn_reg.setEnabled(true);
					}
					break;
				case 1:
					{
						Intent intent = new Intent();
						// RESULT_OK tells the screen that started this one that login succeeded.
						setResult(RESULT_OK, intent);
						finish();
						overridePendingTransition(R.anim.none,
								R.anim.slide_out_right);

						// 获取用户信息
						app.getInstance().getUserInfo();
					}
					break;
				case 2:
					// Refreshes the resend button once a second. The loop never stops itself, and
					// CheckSms does nothing until the registration form has been built once.
					CheckSms();
					sendmsg(2, null, 1000);
					break;
				case 3:{
					// Request code 1 matters: onActivityResult finishes this screen only for that
					// code together with RESULT_OK.
					toPageForResult(login.this, login2.class, 1);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	void setData() {
		pagenum = 1;
		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[] { "back", null, null };
			headattrs[i].title = tools.International("登录");
			headattrs[i].color = 0xffffffff;
			headattrs[i].titlecolor = app.getUI().textcolor_deep;
		}
	}

	void setBody() {
		LoginLoad();
	}

	void LoginLoad() {
		// LoginLoad and RegisterLoad swap forms in place. Each removes the other form from rview
		// and inflates its own from XML, so text typed into a hidden form is not kept.
		ui_statu = 1;
		setBaseTitle(tools.International("登录"));
		if (headrighttitle != null) {
			headrighttitle.setText(tools.International("注册"));
		}
		if (Vreg != null) {
			rview.removeView(Vreg);
			Vreg = null;
		}
		Vlogin = tools.getViewByXml(this, R.layout.view_login);
		rlparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the form 10dp below the header area, whose height is given by bodytop.
		rlparams.topMargin = bodytop + dp10;
		Vlogin.setLayoutParams(rlparams);
		rview.addView(Vlogin);
		tv_login_username = (TextView) Vlogin
				.findViewById(R.id.textView1);
		tv_login_password = (TextView) Vlogin
				.findViewById(R.id.textView2);
		et_login_username = (EditText) Vlogin
				.findViewById(R.id.editText1);
		et_login_password = (EditText) Vlogin
				.findViewById(R.id.editText2);
		btn_login = (Button) Vlogin.findViewById(R.id.button1);
		btn_resetpwd = (Button) Vlogin.findViewById(R.id.button2);
		tv_login_username.setText(tools.International("用户名"));
		tv_login_password.setText(tools.International("密码"));
		et_login_username.setHint(tools.International("请输入用户名"));
		et_login_password.setHint(tools.International("请输入密码"));
		btn_login.setText(tools.International("登录"));
		// The <u> tags make Html render the label underlined.
		btn_resetpwd.setText(Html.fromHtml("<u>"
				+ tools.International("忘记密码") + "</u>"));
		// Both fields share textWatcher, which enables the login button only when neither field is
		// empty.
		et_login_username.addTextChangedListener(textWatcher);
		et_login_password.addTextChangedListener(textWatcher);
	}

	void RegisterLoad() {
		ui_statu = 2;
		setBaseTitle(tools.International("注册"));
		if (headrighttitle != null) {
			headrighttitle.setText(tools.International("登录"));
		}
		if (Vlogin != null) {
			rview.removeView(Vlogin);
			Vlogin = null;
		}
		Vreg = tools.getViewByXml(this, R.layout.view_register);
		rlparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlparams.topMargin = bodytop + dp10;
		Vreg.setLayoutParams(rlparams);
		rview.addView(Vreg);
		tv_reg_phone = (TextView) Vreg.findViewById(R.id.textView1);
		tv_reg_icode = (TextView) Vreg.findViewById(R.id.textView2);
		tv_reg_password = (TextView) Vreg.findViewById(R.id.textView3);
		et_reg_phone = (EditText) Vreg.findViewById(R.id.editText1);
		et_reg_icode = (EditText) Vreg.findViewById(R.id.editText2);
		et_reg_password = (EditText) Vreg.findViewById(R.id.editText3);
		btn_getsms = (Button) Vreg.findViewById(R.id.getsms);
		btn_reg = (Button) Vreg.findViewById(R.id.button1);
		tv_reg_phone.setText(tools.International("手机号"));
		tv_reg_icode.setText(tools.International("验证码"));
		tv_reg_password.setText(tools.International("密码"));
		et_reg_phone.setHint(tools.International("请输入手机号"));
		et_reg_icode.setHint(tools.International("短信验证码"));
		et_reg_password.setHint(tools.International("请设置密码"));
		btn_getsms.setText(tools.International("免费获取"));
		btn_reg.setText(tools.International("免费注册"));

		et_reg_phone.addTextChangedListener(textWatcher);
		et_reg_icode.addTextChangedListener(textWatcher);
		et_reg_password.addTextChangedListener(textWatcher);

		// Applied at once so that a cooldown still running from an earlier send shows on the
		// freshly built button.
		CheckSms();
	}

	@Override
	public void onClick(View v) {
		// The left header button closes the screen without a result; the right one toggles between
		// the two forms.
		if (v.getId() == R.id.headleft) {
			finish();
			overridePendingTransition(R.anim.none, R.anim.slide_out_right);
		} else if (v.getId() == R.id.headright) {
			if (ui_statu == 1) {
				RegisterLoad();
			} else {
				LoginLoad();
			}
		} else if (v.getId() == R.id.button1) {
			if (ui_statu == 1){
				// Stays disabled until a reply arrives. logOrRegisterResult re-enables it through
				// message 0 for any reply that arrives while the screen is live.
				btn_login.setEnabled(false);

				udpfunc.login(et_login_username.getText().toString(),
						et_login_password.getText().toString());
			}else{
				RegisterByPhone();
			}
		} else if (v.getId() == R.id.button2) {
			toPage(this, changepwd.class);
		} else if (v.getId() == R.id.getsms) {
			// Sends are limited to one per 100 seconds, measured against the last send time kept
			// in sysInfo in whole seconds.
			if (System.currentTimeMillis() / 1000
					- Pub.getData().sysInfo.lastsendSmsTime < 100) {
				app.alert0(tools.International("操作过于频繁！"));
			}else{
				String phone = et_reg_phone.getText().toString();
				if (!tools.isValid("phone", phone)){
					app.alert0(tools.International("请填写正确的手机号！"));
				}else{
					// The send time is stored and persisted before the request goes out, so the
					// cooldown starts even if the request fails. CheckSms then disables the button
					// right away.
					Pub.getData().sysInfo.lastsendSmsTime = (int) (System.currentTimeMillis() / 1000);
					Pub.getData().setSysInfo("lastsendSmsTime", Pub.getData().sysInfo.lastsendSmsTime+"");
					CheckSms();
					Pub.getData().httpRequest.sendSmsByPhone(phone,new HttpRequest.HttpResult(){
						@Override
						public void onSuccess(JSONObject root) {
							
						}
						@Override
						public void onFailed() {
							
						}
					});
				}
			}
		}
	}
	
	void CheckSms(){
		if(btn_getsms!=null){
			// The remaining cooldown is 100 minus the seconds since the last send. Example: sent
			// at second 1000 and checked at 1030 gives 100 − 30 = 70, so the button shows the
			// label with "(70)" and stays disabled. From second 1100 on it is enabled again with
			// the plain label.
			int lefttime = (int) (System.currentTimeMillis()/1000) - Pub.getData().sysInfo.lastsendSmsTime;
			lefttime = 100 - lefttime;
			if(lefttime > 0){
				btn_getsms.setText(tools.International("免费获取")+"("+lefttime+")");
				btn_getsms.setEnabled(false);
			}else{
				btn_getsms.setText(tools.International("免费获取"));
				btn_getsms.setEnabled(true);
			}
		}
	}
	
	/**
	 * Only the phone format is checked here, because the text watcher already keeps the button
	 * disabled while any field is empty.
	 */
	void RegisterByPhone(){
		String phone = et_reg_phone.getText().toString();
		if (!tools.isValid("phone", phone)){
			app.alert0(tools.International("请填写正确的手机号！"));
		}else{
			String code = et_reg_icode.getText().toString();
			String password = et_reg_password.getText().toString();
			// Re-enabled by message 0 in either callback.
			btn_reg.setEnabled(false);
			Pub.getData().httpRequest.RegisterByPhone(phone, code, password,new HttpRequest.HttpResult(){
				@Override
				public void onSuccess(JSONObject root) {
					// Message 0 is posted before parsing, so the button comes back whatever the
					// result.
					sendmsg(0, null, 0);
					try {
						// Only a result of "ok" counts as success; any other result string is
						// shown to the user as it is.
						if("ok".equals(root.getString("result"))){
							app.alert("注册成功");

							// A new phone account gets no area, the fixed room id "9999010101" and
							// subequno 0, which matches an equid of "S" + room id + "0".
							main.lastautoreftime = 0;
							Pub.getData().sysInfo.username = phone;
							Pub.getData().sysInfo.areaname = "";
							Pub.getData().sysInfo.areaid = 0;
							Pub.getData().sysInfo.roomid = "9999010101";
							Pub.getData().sysInfo.subequno = 0;
							Pub.getData().sysInfo.equid = "S99990101010";

							Pub.getData().sysInfo.lastReportReply = 0;
							app.getUdp().lastreporttime = 0;
							Pub.getData().setSysInfo("username", phone);
							Pub.getData().setSysInfo("areaname", "");
							Pub.getData().setSysInfo("areaid", "0");
							Pub.getData().setSysInfo("roomid", "9999010101");
							Pub.getData().setSysInfo("subequno", "0");
							// Message 3 opens login2 for the follow-up profile step.
							sendmsg(3,null,0);
						}else{
							app.alert(root.getString("result"));
						}
					} catch (JSONException e) {
						// A reply without a result key ends up here and is reported as a
						// registration failure.
						app.alert("注册失败"+e.toString());
						e.printStackTrace();
					}
					
				}
				@Override
				public void onFailed() {
					sendmsg(0, null, 0);
					app.alert("注册失败");
				}
			});
		}
	}
	

	/**
	 * One watcher is attached to every input of both forms. ui_statu decides which fields it
	 * checks and which button it toggles.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			if (ui_statu == 1) {
				if (!"".equals(et_login_username.getText().toString())
						&& !"".equals(et_login_password.getText().toString())) {
					btn_login.setEnabled(true);
				}else{
					btn_login.setEnabled(false);
				}
			} else {
				if (!"".equals(et_reg_phone.getText().toString())
						&& !"".equals(et_reg_icode.getText().toString())
						&& !"".equals(et_reg_password.getText().toString())) {
					btn_reg.setEnabled(true);
				}else{
					btn_reg.setEnabled(false);
				}
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The field is cleared only if it still points here, so a newer login screen created
		// before this one is destroyed keeps its reference.
		if (instance == this) instance = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// login2 returns RESULT_OK once its own follow-up screen succeeds, and this screen then
		// closes the same way, passing RESULT_OK further up.
		if (resultCode==RESULT_OK && requestCode==1)
		{
			//修改成功
			Intent intent = new Intent(); 
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.none,R.anim.slide_out_right);
		}
	}
}
