/*
 * Runs the screen that pairs alarm sensors with an alarm gateway and lists the paired sensors as a
 * four-column grid of buttons. The static StudyResult is the callback for each gateway operation
 * (start, stop, study, delete, clear). It writes the outcome to the local myequs table and reaches
 * the live page only through the static instance by posting message codes to the handler. The
 * handler then dismisses the waiting dialog, rebuilds the grid, reopens the naming dialog or
 * closes the page. Leaving the page while isStuding is set first sends "stop", and the page only
 * finishes once that result arrives.
 */
package belnerel.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONObject;

import belnerel.activity.Func.GateAddFunc;
import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.list.ListView2;
import wc.myView.AddView;
import wc.myView.BaseButton;
import wc.myView.BaseForm;

public class alarmGateStudy extends BaseActivity
{
	/**
	 * Set in onCreate and cleared in onDestroy. StudyResult is static and has no other way to
	 * reach the page, so every static path checks it for null.
	 */
	static alarmGateStudy instance=null;
	/**
	 * Becomes true only on a successful "start" result and false on a failed one. It gates study,
	 * delete and clear, and decides whether back must stop the gateway first.
	 */
	static boolean isStuding=false;
	/**
	 * Parent id of the sensor rows shown here. It is static because StudyResult uses it to insert
	 * new rows and to clear them.
	 */
	static int id;
	String gname;
	String ssid;
	/**
	 * Gateway id passed to every StudyInThread and defence request.
	 */
	int id2;
	RelativeLayout pview;
	/**
	 * Number of sensor buttons in the last grid build; zero at creation makes the page start
	 * connecting by itself.
	 */
	int n=0;
	ArrayList<ListView2.ListItem1> listitems;
	ListView2 listview;
	GateAddFunc addfunc;
	TextView tv_statu;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base);
		// instance must be set before setData, which reads the intent through it.
		instance=this;
		setHandler();
		setFrame();
		setData();
		setHead();
		n=setBody();
		refHead(headattrs[0]);
		// With no paired sensors the connection starts at once; otherwise the user starts it from
		// the bottom status bar.
		if(n==0)
		{
			waiting= menu.Waiting(this, tools.International("正在连接报警网关……"));
			addfunc=GateAddFunc.getInstance();
			addfunc.StudyInThread("start",ssid,id2,"1");			
		}
		// Bottom status bar: tapping it retries "start", and a successful start disables it.
		tv_statu=AddView.getInstance().AddTextViewInRelative(this, (RelativeLayout)rview, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.LayoutParams.MATCH_PARENT, dp1*48, 0, 0);
		tv_statu.setBackgroundResource(R.drawable.btn_style_green);
		tv_statu.setText(tools.International("连接报警网关"));
		tv_statu.setTextColor(0xFFFFFFFF);
		tv_statu.setClickable(true);
		tv_statu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				waiting= menu.Waiting(alarmGateStudy.this, tools.International("正在连接报警网关……"));
				addfunc=GateAddFunc.getInstance();
				addfunc.StudyInThread("start",ssid,id2,"1");	
			}
		});
	}
	void setHandler()
	{
		// Message codes come from StudyResult, the defence callbacks and the bulk menu;
		// StudyResult also posts its raw result code, so 1 and -1 double as "refresh" and "dismiss
		// only".
		handler = new Handler()
		{
			public void handleMessage(android.os.Message msg)
			{
				switch (msg.what)
				{
					case 7://开始学习
						tv_statu.setText(tools.International("已连上报警网关"));
						tv_statu.setEnabled(false);
						if(waiting!=null)
							waiting.dismiss();
						break;
					case 1://刷新
						if(waiting!=null)
							waiting.dismiss();
						n=setBody();
						break;
					case 2://学习返回有数据
						showStudyDialog((String)msg.obj);
						break;
					case -1:
						if(waiting!=null)
							waiting.dismiss();
						break;
					case 3://停止学习失败
						menu.MsgBox(instance, tools.International("提示"), 
								tools.International("无法退出学习状态，请重启报警网关。"),
								new menu.DialogCloseing()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
								overridePendingTransition(R.anim.none, R.anim.slide_out_right);
							}
						});
						break;
					case 4:
						finish();
						overridePendingTransition(R.anim.none, R.anim.slide_out_right);
						break;
					case 5:
						menu.MsgBox(instance, tools.International("连接报警网关失败"), 
								tools.International("<font></font><small>请确认报警网关已连上路由器，并且与手机在同一局域网。</small>"
										+ "<br/><br/><small>点击确定重新连接。</small>"),	
								new menu.DialogCloseing()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if(which==1)
								{
									waiting= menu.Waiting(alarmGateStudy.this, tools.International("正在连接报警网关……"));
									addfunc=GateAddFunc.getInstance();
									addfunc.StudyInThread("start",ssid,id2,"1");	
								}
							}
						});	
						break;					
					case 6://布防按钮
						if(waiting!=null)
							waiting.dismiss();
						// The button's tag_6 holds the op the next toggle will send. After a
						// successful request it flips to the other op, the row's note becomes '0'
						// for "delete" or empty for "insert", and the colours follow, matching how
						// setBody reads note.
						BaseButton btn=(BaseButton)msg.obj;
						if(btn.getTag(R.id.tag_6).toString().equals("insert"))
						{
							btn.setTag(R.id.tag_6, "delete");
							btn.setIcoColor(0xFF999999);
							btn.tv.setTextColor(0xFF999999);
							Pub.getData().sqler.sqlexe(
									"update myequs set note='0' where areaid="+Pub.getData().sysInfo.areaid+
									" and type='F' and name='"+sqlText(btn.getAttr().title)+"'");
						}
						else
						{
							btn.setTag(R.id.tag_6, "insert");
							btn.setIcoColor(0xFFFFFFFF);
							btn.tv.setTextColor(btn.getAttr().textcolor);
							Pub.getData().sqler.sqlexe(
									"update myequs set note='' where areaid="+Pub.getData().sysInfo.areaid+
									" and type='F' and name='"+sqlText(btn.getAttr().title)+"'");
						}					
						break;
				}
				super.handleMessage(msg);
			};
		};
	}
	/**
	* 转义SQL字符串中的单引号
	*/
	static String sqlText(String s)
	{
		// Doubles each single quote so a name can sit inside a quoted SQL literal, e.g. a'b
		// becomes a''b; null passes through as null.
		return s==null?null:s.replace("'", "''");
	}
	/** 
	* 网关操作结果回调
	*/
	public static void StudyResult(String op,int result,String name)
	{
		// After the branches below, result itself is posted as a message. A successful "study"
		// therefore also triggers message 1 and rebuilds the grid with the new row.
		app.alert(result+","+op);
		if(result==1)
		{
			if(op.equals("start"))//进入学习
			{
				// For start, message 7 is posted here and message 1 at the end, so the bar changes
				// and the grid is refreshed.
				isStuding=true;
				if(instance!=null)				
					instance.sendmsg(7, null, 0);
			}
			else if(op.equals("stop"))//退出学习
			{
				if(instance!=null)
				{
					instance.sendmsg(-1, null, 0);//停止waiting
					// The dismiss is queued with no delay and the close with delay 50, so the
					// waiting dialog goes away before the page finishes.
					instance.sendmsg(4, null, 50);
				}
			}
			else if(op.equals("study"))//学习
			{
				// The gateway has accepted the sensor, so its row is added under the current
				// parent and area with no note, which setBody shows as an "insert" button.
				Pub.getData().sqler.sqlexe(
						"insert into myequs(parent,areaid,type,name) "
						+ "values("+id+","+Pub.getData().sysInfo.areaid+",'F','"+sqlText(name)+"')");
			}
			else if(op.equals("delete"))//删除
			{
				Pub.getData().sqler.sqlexe(
						"delete from myequs where areaid="+Pub.getData().sysInfo.areaid+
						" and type='F' and  name='"+sqlText(name)+"'");
			}
			else if(op.equals("clear"))//清空
			{
				Pub.getData().sqler.sqlexe(
						"delete from myequs where areaid="+Pub.getData().sysInfo.areaid+
						" and type='F' and  parent='"+id+"'");
			}
		}
		else if(result==-1)
		{
			if(op.equals("start"))//进入学习
			{
				isStuding=false;
				if(instance!=null)
				{
					instance.sendmsg(-1, null, 0);//停止waiting
					instance.sendmsg(5, null, 50);
				}
			}
			else if(op.equals("stop"))//退出学习
			{
				if(instance!=null)
				{
					instance.sendmsg(-1, null, 0);//停止waiting
					instance.sendmsg(3, null, 50);
				}
			}
			else if(op.equals("study"))//学习
			{
				app.alert(tools.International("学习失败"));
				sendmsg2(2, name, 0);
			}
		}
		// For any result other than 1 or -1, the posted code reaches the handler only if it
		// matches one of its cases.
		if(instance!=null)
			instance.sendmsg(result, null, 0);
	}
	void setData()
	{
		pagenum =1;
		headattrs = new HeadAttr[pagenum];
		for (int h = 0; h < pagenum; h++)
		{
			headattrs[h] = new HeadAttr();
			headattrs[h].iconame = new String[] { "back", null, "menu" };
			headattrs[h].title=tools.International("学习");
		}
		// The intent supplies the parent id, gateway id, gateway name and ssid; missing ints
		// default to 0.
		id=instance.getIntent().getIntExtra("id", 0);
		id2=instance.getIntent().getIntExtra("id2", 0);
		gname=instance.getIntent().getStringExtra("name");
		ssid=instance.getIntent().getStringExtra("ssid");
		
		pview=(RelativeLayout)this.findViewById(R.id.pview);
		rview.setBackgroundColor(0xFFFFFFFF);
		// Reset on each creation because the flag is static and would otherwise carry over from an
		// earlier page.
		isStuding=false;
	}
	boolean isConnectToAlarmGate()
	{
		// Shows a prompt and refuses when the gateway has not confirmed "start".
		if(!isStuding)
		{
			app.alert0(tools.International("请连接报警网关后操作"));
			return false;
		}
		return true;
	}
	int setBody()
	{
		// Rebuilds the grid from scratch, reading rows newest first, so the latest sensor takes
		// index 0, the top-left cell.
		pview.removeAllViews();
		Pub.getData().sqler.open("myequs",1);
		Pub.getData().sqler.rsqlr("SELECT name,note from myequs where parent='"+id+"' and type='F' order by id desc");
		int p=0;
		while(Pub.getData().sqler.cursor.moveToNext())
		{
			app.log("name="+Pub.getData().sqler.cursor.getString(0));
			// Returns width, height, left and top for the button at position p.
			int []whlt=getRectByIndex(p);
			BaseButton btn=new BaseButton(this);
			BaseButton.Attr attr=btn.getAttr();
			attr.width = whlt[0];
			attr.height = whlt[1];
			attr.paddingweight=1;
			attr.weight1=1.6f;
			attr.weight2=1f;
			attr.iconame = "F";
			attr.icocolor = app.getUI().backcolor;
			attr.title = Pub.getData().sqler.cursor.getString(0);
			btn.setAttr(attr);
			// A row with an empty or null note starts as "insert"; any other note makes it
			// "delete" and greys it out.
			btn.setTag(R.id.tag_6, "insert");
			String note=Pub.getData().sqler.cursor.getString(1);
			if(note!=null&&note.length()>0)
			{
				btn.setTag(R.id.tag_6, "delete");
				btn.setIcoColor(0xFF999999);
				btn.tv.setTextColor(0xFF999999);
			}
			rlparams = new RelativeLayout.LayoutParams(attr.width, attr.height);
			rlparams.setMargins(whlt[2], whlt[3], 0, 0);// 等价于xml中的margin_left和marginTop
			btn.setLayoutParams(rlparams);
			pview.addView(btn);
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final BaseButton btn = (BaseButton)v;
					String []ops; 
					if (btn.getTag(R.id.tag_6).toString().equals("delete"))
						ops = tools.International(new String[] { "布防", "删除"});
					else
						ops = tools.International(new String[] { "撤防", "删除"});
					
					menu.select(alarmGateStudy.this, tools.International("操作"), ops,
							new menu.DialogItemSelected()
					{
						@Override
						public void onItemClick(DialogInterface dialog, int which)
						{
							// Values are read when the menu item is picked, so the tag reflects
							// any toggle done since the menu opened.
							final String defence=btn.getAttr().title;
							final String op2=btn.getTag(R.id.tag_6).toString();
							if(which==0)//布撤防								
							{
								String hit=tools.International("布防中……");
								// The hint is chosen from the op being sent: "insert" shows one
								// text and every other value shows the other.
								if(op2.equals("insert"))
									hit=tools.International("撤防中……");
								waiting= menu.Waiting(alarmGateStudy.this, hit);
								Pub.getData().httpRequest.defence(id2,defence,op2,new HttpRequest.HttpResult()
								{
									@Override
									public void onSuccess(JSONObject root)
									{
										alarmGateStudy.this.sendmsg(6, btn, 0);
									}

									@Override
									public void onFailed()
									{
										alarmGateStudy.this.sendmsg(-1, btn, 0);
									}
								});
							}
							else if(which==1)//删除
							{
								if(isConnectToAlarmGate())
								{
									waiting= menu.Waiting(alarmGateStudy.this, tools.International("撤销学习中……"));
									addfunc=GateAddFunc.getInstance();
									addfunc.StudyInThread("delete",ssid,id2,defence);	
									// The server copy is deleted without a callback; the local row
									// is removed only when StudyResult reports success for
									// "delete".
									Pub.getData().httpRequest.defence(id2,defence,"delete",null);
								}
							}
						}
					});
				}
			});
			p+=1;
		}
		return p;
	}
	int[] getRectByIndex(int index)
	{
		// Square cells of screenWidth/4 below bodytop. With screenWidth 1080 and index 5,
		// cellindex is 1 and rowindex is 1, giving width 270, left 270 and top bodytop+270.
		int basetop=bodytop,baseleft=0,cellnum=4,width,height,cellindex,rowindex,left,top;
		width=app.getUI().screenWidth/cellnum;
		height=width;
		cellindex=index % cellnum;
		rowindex=(index-cellindex)/cellnum;
		left=baseleft+cellindex*width;
		top=basetop+rowindex*height;
		return new int[]{width,height,left,top};
	}
	boolean isNameValid(String name)//有效返回true
	{
		if("".equals(name))
		{
			app.alert(tools.International("名称不能为空"));
		}
		else if(name.contains(","))
		{
			app.alert(tools.International("含有非法字符"));
		}
		else
		{
			try
			{
				// GBK stores ASCII in 1 byte and common Chinese characters in 2, so the 10-byte
				// cap allows 10 ASCII or 5 Chinese characters.
				byte [] bb=name.getBytes("gbk");
				if(bb.length>10)
				{
					app.alert(tools.International("名称长度超出限制"));
					return false;
				}
			} catch (UnsupportedEncodingException e)
			{
				app.alert(tools.International("名称中含有非法字符"));
				e.printStackTrace();
			}
			// Uniqueness is checked across the whole area rather than only this parent, which
			// matches the area-wide updates and deletes by name.
			Pub.getData().sqler.open("myequs",1);
			Pub.getData().sqler.rsqlr("SELECT * from myequs where areaid="+
					Pub.getData().sysInfo.areaid+" and type='F' and name='"+sqlText(name)+"'");
			if(Pub.getData().sqler.cursor.moveToNext())
			{
				app.alert(tools.International("名称必须唯一"));
			}
			else			
				return true;
		}	
		return false;
	}
	/**
	 * Static entry for callbacks that hold no page reference; messages are dropped when no page is
	 * alive.
	 */
	public static void sendmsg2(int what, Object obj, int delay)
	{
		if(instance!=null)
			instance.sendmsg(what, obj, delay);
	}
	@Override
	public void onDestroy()
	{	
		// Results that come after the page is gone reach no page: pending messages are dropped
		// and the static instance lets the page go.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
		// Cleared only if it still points here, so a newer page that has already replaced it keeps
		// its callback target.
		if(instance==this)
			instance=null;
	}
	void showStudyDialog(String name)
	{		
		final BaseForm form=new BaseForm(this);			
		
		BaseForm.Attr attr=form.getAttr();
		attr.num=2;
		attr.names=tools.International(new String[]{"名称",""});
		attr.hits=tools.International(new String[]{"名称不能为空","名称必须唯一，不超过5个汉字。"});
		attr.values=tools.International(new String[]{name,""});
		form.setAttr(attr);
		// The second row only carries its hint text about the name rules and cannot be edited.
		form.getEditTextByIndex(1).setEnabled(false);
		menu.MsgBox(this, tools.International("命名报警设备"), form, 
				new menu.DialogCloseing()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(which==1)
				{
					String name=form.getEditTextByIndex(0).getText().toString();
					if(isNameValid(name))
					{
						waiting= menu.Waiting(alarmGateStudy.this, tools.International("学习中，请稍侯……"));
						addfunc=GateAddFunc.getInstance();
						addfunc.StudyInThread("study",ssid,id2,name);
					}
					else
					{
						// An invalid name reopens the dialog with the typed text so the user can
						// correct it.
						showStudyDialog(name);
					}
				}
			}
		});
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.headleft:
				// While studying, the page closes only after a "stop" result: success posts
				// message 4, and failure posts message 3, whose box also finishes.
				if(isStuding)
				{
					waiting= menu.Waiting(this, tools.International("正在退出学习状态……"));	
					addfunc=GateAddFunc.getInstance();
					addfunc.StudyInThread("stop",ssid,id2,"1");
				}
				else
				{
					finish();
					overridePendingTransition(R.anim.none, R.anim.slide_out_right);
				}
				break;
			case R.id.headright:
			{
				String []ops = tools.International(new String[] { "学习", "全部布防", "全部撤防","清空"});
				menu.HeadMenu(this,
						tools.International("操作"), 
						ops,
						new menu.DialogItemSelected()
				{
					@Override
					public void onItemClick(DialogInterface dialog, int which)
					{
						if (which == 0)//学习
						{
							if(isConnectToAlarmGate())
							{
								String autoname="";
								Pub.getData().sqler.open("myequs",1);
								// The suggested name is a fixed prefix plus the table's highest id
								// plus one, taken over all rows and not only this parent.
								Pub.getData().sqler.rsqlr("SELECT max(id) from myequs ");
								if(Pub.getData().sqler.cursor.moveToNext())
									autoname=tools.International("门磁")+(Pub.getData().sqler.cursor.getInt(0)+1);
								showStudyDialog(autoname);
							}
						}
						else if (which == 1)//全部布防
						{
							// Bulk "delete" with an empty name applies to the whole gateway; on
							// success every row under this parent gets an empty note and the grid
							// is rebuilt.
							Pub.getData().httpRequest.defence(id2,"","delete",new HttpRequest.HttpResult()
							{
								@Override
								public void onSuccess(JSONObject root)
								{
									Pub.getData().sqler.sqlexe(
											"update myequs set note='' where areaid="+Pub.getData().sysInfo.areaid+
											" and type='F' and parent='"+id+"'");							
									sendmsg2(1, null, 0);
								}

								@Override
								public void onFailed()
								{
									
								}
							});
						}
						else if (which == 2)//全部撤防
						{
							// Titles of the buttons now shown are joined with commas, e.g. A and B
							// give "A,B". A comma inside a name would split it here, which is why
							// isNameValid rejects commas. With no buttons, nothing is sent.
							String defence="";
							for(int i=0;i<pview.getChildCount();i++)
							{
								BaseButton btn=(BaseButton)pview.getChildAt(i);
								defence+=btn.getAttr().title;
								if(i<pview.getChildCount()-1)
									defence+=",";
							}
							if(!defence.equals(""))
							{
								Pub.getData().httpRequest.defence(id2,defence,"insert",
										new HttpRequest.HttpResult()
								{
									@Override
									public void onSuccess(JSONObject root)
									{
										Pub.getData().sqler.sqlexe(
												"update myequs set note='0' where areaid="+Pub.getData().sysInfo.areaid+
												" and type='F' and parent='"+id+"'");							
										sendmsg2(1, null, 0);
									}

									@Override
									public void onFailed()
									{
										
									}
								});
							}
						}
						else if (which == 3)//清空
						{
							if(isConnectToAlarmGate())
							{
								waiting= menu.Waiting(alarmGateStudy.this, tools.International("正在清空，请稍侯……"));
								addfunc=GateAddFunc.getInstance();
								addfunc.StudyInThread("clear",ssid,id2,"");
								Pub.getData().httpRequest.defence(id2,"","delete",null);
							}
						}

					}
				});
				break;
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean tf = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back follows the same rule as the header back button, and the key is always
			// consumed.
			if(isStuding)
			{
				waiting= menu.Waiting(this, tools.International("正在退出学习状态……"));	
				addfunc=GateAddFunc.getInstance();
				addfunc.StudyInThread("stop",ssid,id2,"1");
			}
			else
			{
				finish();
				overridePendingTransition(R.anim.none, R.anim.slide_out_right);
			}
			tf=true;
		}
		else
		{
			tf = super.onKeyDown(keyCode, event);
		}
		return tf;
	}
}
