/*
 * Runs a follow-up onboarding step after phone registration: a two-field form for name and ID
 * number, below a three-step progress strip. Submitting sends both values over HTTP, saves them
 * into Pub's sysInfo on success, and then moves on through handler message 1; the header's right
 * button skips straight ahead. Next opens locationToArea with request code 1, and when that
 * returns RESULT_OK this screen finishes with RESULT_OK as well. The back key and the left header
 * button do nothing, so that result is the only way this screen closes.
 */
package belnerel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.myView.AddView;
import wc.myView.BaseDrawable;
import wc.myView.BaseForm;

/*
 * 完善个人信息+选择地区
 */
public class login2 extends BaseActivity {
	/**
	 * Points at the most recently created instance of this screen.
	 */
	public static login2 instance = null;
	
	TextView headrighttitle;
	RelativeLayout pview;
	BaseForm form;
	ProgressBar pb;
	Button btn_getsms;
	boolean isedit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base);
		instance = this;
		setFrame();
		setHead();
		// setData runs before setBody and setpro because it moves bodytop down 40dp, and both of
		// them lay out from the moved value.
		setData();
		setBody();
		setHandler();
		refHead(headattrs[0]);
		headrighttitle = (TextView) head.findViewById(R.id.headrighttitle);
		headrighttitle.setVisibility(View.VISIBLE);
		headrighttitle.setTextColor(0xffffffff);
		headrighttitle.setText(tools.International("跳过"));
		setpro();
	}

	/**
	 * Builds a 40dp strip directly above the body, holding a progress bar at 4 of 6 with three
	 * numbered circles on it.
	 */
	void setpro() {
		final RelativeLayout rl = AddView.getInstance()
				.AddRelativeLayoutInRelative(this, (RelativeLayout) rview,
						RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT, dp1 * 40, 0,
						bodytop - dp1 * 40);
		rl.setBackgroundColor(app.getUI().backcolor);
		rl.setPadding(0, dp1 * 5, 0, 0);
		pb = AddView.getInstance().AddProgressBarInRelative(this, rl,
				RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT, dp1 * 4, -dp1 * 5, dp1 * 8);
		// With a max of 6 and circles at 1/6, 3/6 and 5/6 of the width, a progress of 4 fills past
		// the second circle to halfway toward the third.
		pb.setMax(6);
		pb.setProgress(4);
		pb.setProgressDrawable(getResources().getDrawable(
				R.drawable.progressbar_mini_red));
		for (int i = 0; i < 3; i++) {
			// The left offset of circle i is screenWidth*(2i+1)/6. On a 1080 px wide screen that
			// gives 180, 540 and 900 for i = 0, 1 and 2.
			ImageView img = AddView
					.getInstance()
					.AddImageViewInRelative(
							this,
							rl,
							RelativeLayout.ALIGN_PARENT_LEFT,
							dp10 * 2,
							dp10 * 2,
							app.getUI().screenWidth * (i * 2 + 1) / 6, 0);
			BaseDrawable drawable = new BaseDrawable();
			BaseDrawable.Attr drawableAttr = drawable.getAttr();
			drawableAttr.iconame = null;
			drawableAttr.iconame = (i + 1) + "";
			drawableAttr.bgcolor = 0xffffa500;
			// The third circle gets a different background, setting it apart from the first two.
			if (i == 2) {
				drawableAttr.bgcolor = 0xffb2b2b2;
			}
			drawable.setAttr(drawableAttr);

			img.setImageDrawable(drawable);
			img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
	}

	void setData() {
		pagenum = 1;
		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[3];
			headattrs[i].title = tools.International("完善个人资料");
		}
		// Moves the body down 40dp to leave room for the strip that setpro draws.
		bodytop += dp10 * 4;
	}

	void setHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Next is reached through the handler after a successful submit, so it runs on the
				// thread that created the handler in onCreate.
				case 1:{
					Next();
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	void setBody() {
		String idcard_str = Pub.getData().sysInfo.idcard;
		if (tools.isValid("idcard", idcard_str)) {
			idcard_str = idcard_str.substring(0, 6) + "******"
					+ idcard_str.substring(12);
		}
		pview = (RelativeLayout) findViewById(R.id.pview);
		int margintop = bodytop;
		form = new BaseForm(this);
		rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlparams.topMargin = margintop;
		form.setLayoutParams(rlparams);
		BaseForm.Attr attr = form.getAttr();
		attr.num = 2;
		attr.names = tools.International(new String[] { "姓名", "身份证" });
		attr.hits = tools.International(new String[] { "", "" });
		attr.values = tools.International(new String[] {
				Pub.getData().sysInfo.name,
				Pub.getData().sysInfo.idcard });
		form.setAttr(attr);
		pview.addView(form);
		// Moves past the form assuming 50dp per row, which is 100dp for the two rows here, so the
		// button lands 10dp below the form.
		margintop += dp10 * 5 * form.getAttr().num;

		final Button btn = AddView.getInstance().AddButtonInRelative(this,
				pview, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT, dp10 * 5, dp10,
				margintop + dp10);
		margintop += dp10 * 6;
		btn.setText(tools.International("提交"));
		btn.setBackgroundResource(R.drawable.btn_style_login);
		btn.setTextColor(0xffffffff);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name = form.getEditTextByIndex(0).getText()
						.toString();
				final String idcard = form.getEditTextByIndex(1).getText()
						.toString();
				// The local name and ID number change only after the server call succeeds;
				// otherwise nothing is stored and the screen stays open.
				Pub.getData().httpRequest.setUserInfo(name, "1",
						idcard, "abcdef", new HttpRequest.HttpResult() {
							@Override
							public void onSuccess(JSONObject root) {
								app.alert0("修改成功");
								Pub.getData().sysInfo.name = name;
								Pub.getData().sysInfo.idcard = idcard;
								Pub.getData().setSysInfo("name",
										Pub.getData().sysInfo.name);
								Pub.getData().setSysInfo("idcard",Pub.getData().sysInfo.idcard);
								// Message 1 then calls Next.
								sendmsg(1, null, 0);
							}

							@Override
							public void onFailed() {

							}

						});
			}
		});
	}

	void Next() {
		Intent intent = new Intent(this, locationToArea.class);
		intent.putExtra("from", 2);
		// Request code 1 is the only code onActivityResult acts on.
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onClick(View v) {
		// The left header button does nothing. The right one goes straight to Next without saving
		// the form.
		if (v.getId() == R.id.headleft) {
		} else if (v.getId() == R.id.headright) {
			Next();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 1) {
			// 修改成功
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.none, R.anim.slide_out_right);
		}
	}

	//屏蔽系统自带的退出按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
