/*
 * Changes or resets the user's password, choosing the mode from whether sysInfo.username is empty.
 * A logged-in user gets an old/new password form. Otherwise the screen becomes a reset form with
 * username, SMS code and new password, plus a button that looks up the user's bound phone and
 * requests a code. Network callbacks reach the activity through the static instance and sendmsg2.
 * The handler shows success dialogs, re-enables the SMS button on failure, and in reset mode runs
 * a one-second heartbeat that shows the remaining SMS cooldown.
 */
package belnerel.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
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

import wc.myView.AddView;
import wc.myView.BaseForm;

public class changepwd extends BaseActivity {
	BaseForm form;

	RelativeLayout pview;
	public static changepwd instance = null;
	/**
	 * True only in reset mode, as decided by setBody.
	 */
	boolean isunlog=false;
	/**
	 * Bound phone fetched from getUserInfo. It is cached here so the reset step can reuse the
	 * value from the SMS request instead of fetching it again.
	 */
	String phone=null;
	/**
	 * Exists only in reset mode; stays null in change mode, which CheckSms relies on.
	 */
	Button btn_getsms;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base);
		instance = this;
		setFrame();
		setHead();
		setData();
		setBody();
		// The handler must exist before the countdown below posts its first message.
		setHandler();
		// Called after setBody because reset mode changes the title of headattrs[0].
		refHead(headattrs[0]);
		// isunlog is only known after setBody, so the heartbeat starts here and only in reset
		// mode.
		if(isunlog){
			startCountdown();
		}
	}

	void setData() {
		pagenum = 1;
		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[] { "back", null, null };
			headattrs[i].title = tools.International("修改密码");
		}
	}

	void setBody() {
		pview = (RelativeLayout) findViewById(R.id.pview);
		int margintop = bodytop;
		if(!"".equals(Pub.getData().sysInfo.username)){
			//修改密码
			form = new BaseForm(this);
			rlparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlparams.topMargin = margintop;
			form.setLayoutParams(rlparams);
			BaseForm.Attr attr = form.getAttr();
			attr.num = 2;
			attr.names = tools.International(new String[] { "原密码", "新密码" });
			attr.hits = tools.International(new String[] { "请确认原密码", "请输入新密码" });
			attr.values = new String[] { "", "" };
			form.setAttr(attr);
			pview.addView(form);
			// Each form row takes dp10*5, so two rows move the next widget down dp10*10.
			margintop += dp10 * 5 * form.getAttr().num;

			Button btn = AddView.getInstance().AddButtonInRelative(this,pview, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT, dp10 * 5, dp10, margintop + dp10);
			margintop += dp10 * 6;
			btn.setText(tools.International("提交"));
			btn.setBackgroundResource(R.drawable.btn_style_login);
			btn.setTextColor(Color.WHITE);
			
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					String oldpw=form.getEditTextByIndex(0).getText().toString();
					String newpw=form.getEditTextByIndex(1).getText().toString();
					// Empty fields are silently ignored; identical old and new passwords are
					// rejected without a request.
					if(!"".equals(oldpw) && !"".equals(newpw)){
						if(oldpw.equals(newpw)){
							app.alert0("无需修改");
						}else{
							Pub.getData().httpRequest.changePassword(oldpw, newpw, new HttpRequest.HttpResult() {
								@Override
								public void onSuccess(JSONObject rt) {
									sendmsg2(1,null,0);
								}
								@Override
								public void onFailed() {
								}
							});
						}
					}
				}
			});
		}else{
			//重置密码
			isunlog=true;
			// Overrides the title set by setData before refHead draws it.
			headattrs[0].title = tools.International("重置密码");
			form = new BaseForm(this);
			rlparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlparams.topMargin = margintop;
			form.setLayoutParams(rlparams);
			BaseForm.Attr attr = form.getAttr();
			attr.num = 3;
			attr.names = tools.International(new String[] { "用户名", "验证码", "密码" });
			attr.hits = tools.International(new String[] { "请输入用户名", "短信验证码", "请输入新密码" });
			attr.values = new String[] { "", "", "" };
			form.setAttr(attr);
			pview.addView(form);
			margintop += dp10 * 5 * form.getAttr().num;
			
			btn_getsms = new Button(this);
			// Height is 32dp, aligned to the right edge of the row it is added to.
			rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, dp1*32);
			rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			btn_getsms.setLayoutParams(rlparams);
			btn_getsms.setBackgroundResource(R.drawable.btn_style_login);
			btn_getsms.setPadding(dp1*6, 0, dp1*6, 0);
			btn_getsms.setText("   免费获取   ");
			btn_getsms.setTextColor(Color.WHITE);
			btn_getsms.setTextSize(13);
			
			btn_getsms.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final String username=form.getEditTextByIndex(0).getText().toString();
					// Disabled at once to stop repeat taps. It is re-enabled by message -2 on
					// failure, or by the next CheckSms tick once no cooldown remains. So a
					// too-short username re-enables it within about a second.
					v.setEnabled(false);
					// Usernames of fewer than 2 characters are refused.
					if(username.length()>1){
						Pub.getData().httpRequest.getUserInfo(username, new HttpRequest.HttpResult() {
							@Override
							public void onSuccess(JSONObject rt) {
								try {
									phone=rt.getString("phone");
									if(tools.isValid("phone", phone)){
										sendSms(phone);
									}else{
										app.alert0("您绑定的手机号有误，请联系管理员。");
									}
								} catch (JSONException e) {
									sendmsg2(-2, null, 0);
								}
							}
							
							@Override
							public void onFailed() {
								sendmsg2(-2, null, 0);
							}
						});
					}else{
						app.alert0("请输入用户名");
					}
				}
			});
			// Puts the SMS button inside the code row (index 1), whose first child is the code
			// EditText read below.
			form.addViewInRowAtIndex(1, btn_getsms);
			((EditText)form.getRelativeLayoutByIndex(1).getChildAt(0)).setInputType(InputType.TYPE_CLASS_NUMBER);
			Button btn = AddView.getInstance().AddButtonInRelative(this,pview, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT, dp10 * 5, dp10, margintop + dp10);
			margintop += dp10 * 6;
			btn.setText(tools.International("重置"));
			btn.setBackgroundResource(R.drawable.btn_style_login);
			btn.setTextColor(Color.WHITE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					final String username=form.getEditTextByIndex(0).getText().toString();
					final String code=((EditText)form.getRelativeLayoutByIndex(1).getChildAt(0)).getText().toString();
					final String password=form.getEditTextByIndex(2).getText().toString();
					if("".equals(username)) app.alert0("请输入用户名");
					else if("".equals(code)) app.alert0("请输入验证码");
					else if("".equals(password)) app.alert0("请输入新密码");
					else{
						// Reuses the phone cached by the SMS request when present; otherwise
						// fetches it first and resets only if the fetched number is valid.
						if(phone==null){
							Pub.getData().httpRequest.getUserInfo(username, new HttpRequest.HttpResult() {
								@Override
								public void onSuccess(JSONObject rt) {
									try {
										phone=rt.getString("phone");
										if(tools.isValid("phone", phone)){
											resetpwd(username,code,phone,password);
										}else{
											app.alert0("您绑定的手机号有误，请联系管理员。");
										}
									} catch (JSONException e) {
									}
								}
								
								@Override
								public void onFailed() {
								}
							});
						}else{
							if(tools.isValid("phone", phone)){
								resetpwd(username,code,phone,password);
							}else{
								app.alert0("您绑定的手机号有误，请联系管理员。");
							}
						}
					}
				}
			});
			TextView tv=AddView.getInstance().AddTextViewInRelative(this, pview, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT, dp10*5, dp10, margintop+dp10*2);
			margintop+=dp10*7;
			tv.setText("说明：\n短信验证码将发送至您注册时绑定的手机号上，如手机号有误，请联系物业人员为您重置密码。");
		}
	}
	void startCountdown(){
		// Posts the first heartbeat immediately; each heartbeat reposts itself after 1000 ms.
		sendmsg(0, null, 0);
	}
	
	void resetpwd(String username,String code,String phone,String password){
		Pub.getData().httpRequest.resetpwd(username, code, phone, password, new HttpRequest.HttpResult() {
			@Override
			public void onSuccess(JSONObject rt) {
				sendmsg2(2,null,0);
			}

			@Override
			public void onFailed() {
				
			}
		});
	}
	void sendSms(String phone){
		// Cooldown is 100 seconds measured in whole seconds. For example, a code sent at 1000
		// blocks another until 1100.
		if((System.currentTimeMillis()/1000)-Pub.getData().sysInfo.lastsendSmsTime<100){
			app.alert0(tools.International("操作过于频繁！"));
		}else if(!tools.isValid("phone", phone)){
			app.alert0(tools.International("请填写正确的手机号！"));
		}else{
			// The send time is stamped and saved through setSysInfo before the request, so the
			// cooldown applies even if the request fails.
			Pub.getData().sysInfo.lastsendSmsTime=(int)(System.currentTimeMillis()/1000);
			Pub.getData().setSysInfo("lastsendSmsTime", Pub.getData().sysInfo.lastsendSmsTime+"");
			Pub.getData().httpRequest.sendSmsByPhone(phone , new HttpRequest.HttpResult() {
				@Override
				public void onSuccess(JSONObject rt) {
				}
				@Override
				public void onFailed() {
				}
			});
		}
	}
	void CheckSms() {
		if(btn_getsms == null) return;
		if(!isunlog) return;
		// Elapsed seconds since the last send, turned into time left. For example, sent at 1000
		// and now 1030 gives 100-30 = 70, shown as "(70)" with the button disabled.
		int lefttime=(int)(System.currentTimeMillis()/1000)-Pub.getData().sysInfo.lastsendSmsTime;
		
		lefttime=100-lefttime;
		
		if (lefttime > 0) {
			btn_getsms.setText(tools.International("免费获取")+"("+lefttime+")");
			btn_getsms.setEnabled(false);
		} else {
			// At zero or below the button is re-enabled with its padded original label.
			btn_getsms.setText(tools.International("   免费获取   "));
			btn_getsms.setEnabled(true);
		}
	}
	public static void sendmsg2(int what, Object obj, int delay) {
		if (instance != null) {
			instance.sendmsg(what, obj, delay);
		}
	}

	void setHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case -2://获取验证码失败
					if(btn_getsms!=null) btn_getsms.setEnabled(true);
					break;
				case 0://验证码倒计时心跳
					// Refreshes the SMS button and schedules the next tick. The loop runs for as
					// long as the handler keeps receiving messages.
					CheckSms();
					sendmsg(0, null, 1000);
					break;
				case 1://修改密码反馈
					menu.MsgBox(changepwd.this, "提示", "密码修改成功",new menu.DialogCloseing() {
						public void onClick(DialogInterface dialog, int which) {
							changepwd.this.finish();
							overridePendingTransition(R.anim.none, R.anim.slide_out_right);
						}
					});
					break;
				case 2://重置密码反馈
					menu.MsgBox(changepwd.this, "提示", "重置密码成功，请使用新密码登录",new menu.DialogCloseing() {
						public void onClick(DialogInterface dialog, int which) {
							changepwd.this.finish();
							overridePendingTransition(R.anim.none, R.anim.slide_out_right);
						}
					});
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

}
