/*
 * Shows an update page with the logo, the local version and an update button that starts disabled.
 * onCreate calls setHandler before setDataAndBody, because setDataAndBody asks
 * udpfunc.getServerVersion for the server version. That reply arrives as message 1 at the handler,
 * which needs btn_update to exist. The static instance lets sendmsg2 forward messages from other
 * code to the open page.
 */
package belnerel.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import belnerel.service.UpdateService;
import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.tools;
import belnerel.wc.newhome.udpfunc;
import belnerel.wc.wjy.R;

import wc.list.ListView2;
import wc.myView.AddView;

public class about extends BaseActivity
{
	/**
	 * Set in onCreate and never cleared here; sendmsg2 drops messages while it is null.
	 */
	static about instance;

	ArrayList<ListView2.ListItem1> listitems;
	ListView2 listview;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		instance = this;

		setHandler();
		
		setFrame();

		setDataAndBody();

		setHead();
		
		refHead(headattrs[0]);
	}
	
	static public void sendmsg2(int what,Object obj,int delay){
		if(instance!=null){instance.sendmsg(what, obj, delay);}
	}
	
	void setHandler()
	{
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				
				switch (msg.what)
				{
					case 1:
						// msg.obj must be a numeric string, because Float.parseFloat throws on
						// anything else. With a local version of 1.2 and a reply of "1.3", 1.3 >
						// 1.2, so the button is enabled and its label shows the new version. An
						// equal or lower version leaves it disabled with the up-to-date text.
						Pub.getData().appInfo.serverVersion = Float.parseFloat((String) msg.obj);
						btn_update.setVisibility(View.VISIBLE);

						if (Pub.getData().appInfo.serverVersion > Pub.getData().appInfo.localVersion)
						{
							btn_update.setText("更新至最新版本（" + Pub.getData().appInfo.serverVersion + "）");
							btn_update.setEnabled(true);
						} else
						{
							btn_update.setText("已是最新版本");
						}
						
						break;
	
				default:
					break;
				}

				super.handleMessage(msg);
			}
		};
	}

	Button btn_update;
	void setDataAndBody()
	{
		// One page, so headattrs holds a single entry with only its first icon set.
		pagenum = 1;

		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++)
		{
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame=new String[3];
			headattrs[i].iconame[0]="back";
			
			headattrs[i].title = tools.International("更新");
		}
		
		rview.setBackgroundColor(Color.WHITE);
		
		
		ImageView img1 = AddView.getInstance().AddImageViewInRelative(this,(RelativeLayout)rview,RelativeLayout.CENTER_HORIZONTAL,
												RelativeLayout.LayoutParams.MATCH_PARENT,
												dp10*11,
												0,dp10*9);
		img1.setImageResource(R.drawable.logo);
		img1.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		TextView tv = AddView.getInstance().AddTextViewInRelative(this,(RelativeLayout)rview,RelativeLayout.CENTER_HORIZONTAL,
												RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT,
												0,
												dp10*22);
		tv.setText("当前版本：V"+Pub.getData().appInfo.localVersion);
		
		btn_update = AddView.getInstance().AddButtonInRelative(this,(RelativeLayout)rview,RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				dp10*4,
				0,dp10*26);
		btn_update.setText("正在获取最新版本号");
		btn_update.setTextColor(Color.WHITE);
		btn_update.setBackgroundResource(R.drawable.btn_style_green);
		// Stays disabled until the handler sees a newer server version.
		btn_update.setEnabled(false);

		btn_update.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// The download runs in UpdateService, and the app name is passed as the app_name
				// extra.
				Intent updateIntent = new Intent(about.this, UpdateService.class);
				updateIntent.putExtra("app_name", getResources().getString(R.string.app_name));
				startService(updateIntent);
			}});

		// the reply arrives in the handler as message 1
		udpfunc.getServerVersion();
	}
	
}
