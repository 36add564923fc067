/*
 * Runs the intercom screen for an outgoing call or watch session, or for an incoming call, picked
 * by the calltype intent extra. onCreate fills the header data, makes the Handler and builds the
 * layout in that order. The layout holds a MyPlayer video view with two side seek bars, a status
 * and timer row, and a button bar whose buttons depend on calltype. Session state lives in the
 * shared Pub.getData().remoteInfo: its statu decides which end call toExit makes, and Handler
 * message 1 re-posts itself each second to advance the counters, send confirmation packets and
 * leave once lasttime passes 15. Other code posts messages 1 to 3 through the static sendmsg2.
 */
package belnerel.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.avFun;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.myView.AddView;
import wc.myView.MyPlayer;
import wc.myView.MySeekBar2;

//通话、监控、被叫
public class call extends BaseActivity
{
	final static public int WATCH=1;
	final static public int CALL=1;
	final static public int BECALL=2;
	
	/**
	 * Read from the intent in setData; setBody and the handler use it to choose the button set.
	 * Being static, it keeps its value from the last screen until setData runs again.
	 */
	public static int calltype;
	/**
	 * Set in onCreate so the static sendmsg2 can reach the live screen; while it is null, messages
	 * are dropped.
	 */
	static call instance;
	/**
	 * Created at the end of setBody and static so the zoom listeners can reach it; toExit releases
	 * it and sets it to null in the idle state.
	 */
	public static MyPlayer play=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    // The order below matters: setData must fill headattrs before refHead reads headattrs[0],
	    // setData must read calltype before setBody uses it, and setHandler must create the
	    // handler before sendmsg2 posts to it.
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    instance=this;
    	setFrame();
    	setData();
    	setHead();
    	setHandler();
    	setBody();
    	
    	refHead(headattrs[0]);
    	// An incoming call starts the one-second timer here after a 1 ms delay; for other types
    	// the timer is started by a message posted from outside this screen.
    	if(calltype==BECALL)
    	{
    		sendmsg2(1,null,1);
    	}
	}
	void setData()
	{
		pagenum=1;
		// One header page, so headattrs has a single entry, which onCreate passes to refHead.
		headattrs=new HeadAttr[pagenum];
    	for(int i=0;i<pagenum;i++)
    	{
    		headattrs[i]=new HeadAttr();
    		headattrs[i].iconame=new String[]{"back",null,null};
        	headattrs[i].title=tools.International("对讲");
    	}
		// With no extra in the intent, calltype defaults to CALL.
		calltype=getIntent().getIntExtra("calltype",CALL);
	}
	void setHandler()
	{
		handler=new Handler(){
    		@Override
    		public void handleMessage(Message msg)
    		{
    			switch (msg.what) {
    			// Each tick adds 1 to time and lasttime, but only while statu is nonzero; at statu
    			// 0 the tick does nothing and is not re-posted, so the timer stops.
    			case 1://定时器工作
					if(Pub.getData().remoteInfo.statu!=0)
					{
						Pub.getData().remoteInfo.time+=1;
						Pub.getData().remoteInfo.lasttime+=1;
						TextView t=(TextView)findViewById(81001);
						if(t !=null)
						{
							// If no connection-type label is known, only the elapsed time is
							// shown.
							String s=tools.getConnecttype(Pub.getData().remoteInfo.connecttype);
							if(s!=null)
							{
								t.setText(s+"  "+tools.timeToString(Pub.getData().remoteInfo.time));
							}
							else
							{
								t.setText(tools.timeToString(Pub.getData().remoteInfo.time));
							}
						}
						
						// Once lasttime goes past 15, for example reaching 16 after sixteen ticks
						// with no reset, the screen alerts and calls toExit, and the return stops
						// this tick from being re-posted.
						if(Pub.getData().remoteInfo.lasttime>15)
						{
							app.alert0("连接断开");
							toExit();
							return;
						}
						
						//---------------------通话状态时每2秒发送一次确认包---------------------//
						if((Pub.getData().remoteInfo.statu==3)|(Pub.getData().remoteInfo.statu==6)|(Pub.getData().remoteInfo.statu==8))
						{
							// The tick runs once a second, so the even test sends confirmbb when
							// time is 2, 4, 6 and so on, which is every other second.
							if(Pub.getData().remoteInfo.time%2==0)
							{
								app.getUdp().sendDataInThread(avFun.confirmbb,60,Pub.getData().remoteInfo.ip,Pub.getData().remoteInfo.port,1,0.01f);
							}
							// Re-posting itself is what keeps the timer going; any statu other
							// than 3, 4, 5, 6 or 8 ends the chain after this tick.
							sendmsg2(1,null,1000);
						}
						else if((Pub.getData().remoteInfo.statu==4)|(Pub.getData().remoteInfo.statu==5))
						{//1秒后继续计时
							sendmsg2(1,null,1000);
						}
    				}
    				break;
    			case 2://更新状态显示
    				// A status change restarts the elapsed-time count from zero; the new status
    				// text arrives as msg.obj.
    				Pub.getData().remoteInfo.time=0;
					msg.getData(); 
					TextView t=(TextView)findViewById(81000);
					if(t !=null)
					{
						t.setText((String)msg.obj);
					}
					t=(TextView)findViewById(81001);
					if(t !=null)
					{
						t.setText(tools.timeToString(Pub.getData().remoteInfo.time));
					}
					// At statu 8 the answer button (201505143) is hidden and the open-door button
					// (201505144) is shown in its place; both exist only in the incoming-call
					// layout, so the null checks skip them for other types.
					if(Pub.getData().remoteInfo.statu==8)
					{
						LinearLayout b3=(LinearLayout)findViewById(201505143);
						if(b3 !=null)
						{
							b3.setVisibility(View.GONE);
						}
						b3=(LinearLayout)findViewById(201505144);
						if(b3 !=null)
						{
							b3.setVisibility(View.VISIBLE);
						}
						
					}
					break;
    			case 3://取消
    				// Cancel resets the av state through ini before the activity closes.
    				Pub.getData().remoteInfo.avfun.ini();
    				finish();
    				break;
    			}
    			super.handleMessage(msg);
    		}
    	};
	}
	/**
	 * Forwards to the live screen's sendmsg with delay in milliseconds, or does nothing when no
	 * screen has been created.
	 */
	static public void sendmsg2(int what,Object s,int delay)
	{
		if(instance!=null)
		{
			instance.sendmsg(what,s,delay);
		}
	}
	static public void sendmsg2(int what,Object s,String wsname,int delay)
	{
		if(instance!=null)
		{
			instance.sendmsg(what,s,delay);
		}
	}
	void setBody()
	{
		int th2=app.getUI().th;
		int width=app.getUI().screenWidth;
		// The video area uses a 4:3 shape in portrait, for example width 1080 gives 1080*360/480 =
		// 810 pixels; in landscape it takes the full screen height.
		int vHeight=width*360/480;
		
		if(tools.isLANDSCAPE(this))
		{
			vHeight=app.getUI().screenHeight;
		}
		int buttonBarheight=app.getUI().th*3+10;
		int colWidth=width/5;
		// vlayout fills rview from bodytop down and holds the video area and, in portrait, both
		// button rows below it.
		LinearLayout vlayout= AddView.getInstance().AddLinearLayoutInRelative(this,(RelativeLayout)rview,RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT,0,bodytop);
		vlayout.setBackgroundResource(R.drawable.back3);
		
		AbsoluteLayout abs2=new AbsoluteLayout(this);
		LinearLayout.LayoutParams plparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,vHeight);
		abs2.setLayoutParams(plparams);
		vlayout.addView(abs2);
		
		LinearLayout video=new LinearLayout(this);
		AbsoluteLayout.LayoutParams aparams = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT,AbsoluteLayout.LayoutParams.MATCH_PARENT,0,0);
		video.setLayoutParams(plparams);
		video.setBackgroundColor(0x33FFFFFF);
		video.setGravity(Gravity.CENTER);
		abs2.addView(video);
		
		MySeekBar2 sk=new MySeekBar2(this);
		// The speaker bar sits hh/6 from the left edge and is hh/3 wide; with hh = 120 it spans x
		// 20 to 60.
		aparams = new AbsoluteLayout.LayoutParams(app.getUI().hh/3,AbsoluteLayout.LayoutParams.MATCH_PARENT,app.getUI().hh/6,0);
		sk.setLayoutParams(aparams);
		sk.isSPK(true);
		sk.setId(201505141);
		abs2.addView(sk);
				
		sk=new MySeekBar2(this);
		// The second bar starts at screenWidth - hh/2, so its right edge is hh/6 from the right
		// side, mirroring the first; with hh = 120 it spans screenWidth-60 to screenWidth-20.
		aparams = new AbsoluteLayout.LayoutParams(app.getUI().hh/3,AbsoluteLayout.LayoutParams.MATCH_PARENT,app.getUI().screenWidth-app.getUI().hh/2,0);
		sk.setLayoutParams(aparams);
		sk.setId(201505142);
		abs2.addView(sk);
		
		// Tapping the video area shows or hides both bars together; findViewById on v searches
		// only abs2's children.
		abs2.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				View vv=v.findViewById(201505141);
				if(vv!=null)
				{
					if(vv.getVisibility()==View.VISIBLE)
					{
						vv.setVisibility(View.GONE);
					}
					else
					{
						vv.setVisibility(View.VISIBLE);
					}
				}
				vv=v.findViewById(201505142);
				if(vv!=null)
				{
					if(vv.getVisibility()==View.VISIBLE)
					{
						vv.setVisibility(View.GONE);
					}
					else
					{
						vv.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		LinearLayout buttomlayout=new LinearLayout(this);
		// In landscape the status row is pinned to the bottom of rview over the video; in portrait
		// it is stacked in vlayout under the video.
		if(tools.isLANDSCAPE(this))
		{
			rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tools.dip2px(this, 60));
			rlparams.setMargins(dp10, 0, dp10, 0);
			rlparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			buttomlayout.setLayoutParams(rlparams);
			rview.addView(buttomlayout);
		}
		else
		{
			plparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tools.dip2px(this, 60));
			plparams.setMargins(dp10, 0, dp10, 0);
			buttomlayout.setLayoutParams(plparams);
			vlayout.addView(buttomlayout);
		}
		
		
		TextView tv=new TextView(this);
		// The handler finds these two views by the ids 81000 (status text) and 81001 (connection
		// type and timer), so they must keep these ids.
		tv.setId(81000);
		LinearLayout.LayoutParams lparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lparams.weight = 1;
		lparams.setMargins(10, 0, 0, 0);
		tv.setLayoutParams(lparams);
		tv.setText(tools.getStringByName("watch1"));
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.LEFT|Gravity.CENTER);
		buttomlayout.addView(tv);
		
		tv=new TextView(this);
		tv.setId(81001);
		lparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lparams.weight = 2;
		tv.setLayoutParams(lparams);
		tv.setText("0");
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.RIGHT|Gravity.CENTER);
		buttomlayout.addView(tv);
		
		LinearLayout buttomlayout2=new LinearLayout(this);
		// In landscape the button bar becomes a vertical strip 48 dp wide on the right of rview's
		// parent FrameLayout; making it clickable keeps touches on the strip from reaching the
		// views underneath.
		if(tools.isLANDSCAPE(call.this))
		{
			buttomlayout2.setOrientation(LinearLayout.VERTICAL);
			buttomlayout2.setBackgroundColor(getResources().getColor(R.color.backcolor_l));
			buttomlayout2.setClickable(true);
			buttomlayout2.setLongClickable(true);
			flparams=new FrameLayout.LayoutParams(tools.dip2px(call.this,48),FrameLayout.LayoutParams.MATCH_PARENT);
			flparams.gravity=Gravity.RIGHT;
			buttomlayout2.setLayoutParams(flparams);
			buttomlayout2.setPadding(app.getUI().hh/10, 0, app.getUI().hh/10, 0);
			buttomlayout2.setGravity(Gravity.CENTER_VERTICAL);
			FrameLayout fl=(FrameLayout)rview.getParent();
			fl.addView(buttomlayout2);
		}
		else
		{
			plparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonBarheight);
			buttomlayout2.setLayoutParams(plparams);
			buttomlayout2.setPadding(0, th2*2, 0, 0);
			buttomlayout2.setGravity(Gravity.CENTER_HORIZONTAL);
			vlayout.addView(buttomlayout2);
		}

		// The buttons are sized from mct, for example hh = 120 gives mct = 96, so a wide button is
		// 288 by 96 in portrait and 96 by 288 in landscape.
		final int mct=app.getUI().hh*4/5;
		LinearLayout b2;
		LinearLayout.LayoutParams tlparams;
		if((calltype==WATCH)|(calltype==CALL))
		{			
			b2=new LinearLayout(this);
			if(tools.isLANDSCAPE(call.this))
			{
				tlparams = new LinearLayout.LayoutParams(mct,mct*3);
			}
			else
			{
				tlparams = new LinearLayout.LayoutParams(mct*3,mct);
			}
			b2.setLayoutParams(tlparams);
			
			b2.setBackgroundResource(R.drawable.btn_style9);
			b2.setGravity(Gravity.CENTER);
			// Swaps the pressed background on down and up; returning false lets the click listener
			// still get the tap.
			b2.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					if(event.getAction()==MotionEvent.ACTION_DOWN)
					{
						v.setBackgroundResource(R.drawable.btn_style9_on);
					}
					else if(event.getAction()==MotionEvent.ACTION_UP)
					{
						v.setBackgroundResource(R.drawable.btn_style9);
					}
					return false;
				}
			});
			b2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// Hang-up goes through toExit, which either ends the current session by statu
					// or closes the screen when idle.
					toExit();
				}
			});
			
			ImageView im=new ImageView(this);
			im.setImageResource(R.drawable.hangup);
			if(tools.isLANDSCAPE(this))
			{
				im.setLayoutParams(new LinearLayout.LayoutParams(mct/2,mct/2));
			}
			else
			{
				im.setLayoutParams(new LinearLayout.LayoutParams(mct,mct*2));
			}
			
			b2.addView(im);
			buttomlayout2.addView(b2);
			
			b2=new LinearLayout(this);
			tlparams = new LinearLayout.LayoutParams(mct,mct);
			if(tools.isLANDSCAPE(call.this))
			{
				tlparams.setMargins(0,mct/2,0, 0);
			}
			else
			{
				tlparams.setMargins(mct/2,0,0,0);
			}
			b2.setLayoutParams(tlparams);
			
			b2.setGravity(Gravity.CENTER);
			b2.setBackgroundResource(R.drawable.btn_style11);
			b2.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					if(event.getAction()==MotionEvent.ACTION_DOWN)
					{
						v.setBackgroundResource(R.drawable.btn_style11_on);
					}
					else if(event.getAction()==MotionEvent.ACTION_UP)
					{
						v.setBackgroundResource(R.drawable.btn_style11);
					}
					return false;
				}
			});
			b2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					play.Zoom();
				}
			});
			im=new ImageView(this);
			im.setImageResource(R.drawable.zoom);
			im.setLayoutParams(new LinearLayout.LayoutParams(mct/2,mct/2));
			b2.addView(im);
			buttomlayout2.addView(b2);
			Pub.getData().remoteInfo.avfun.NS();
		}
		else if(calltype==BECALL)
		{
			TextView tv1=(TextView)findViewById(81000);
			boolean b=false;
			try
			{
				// Looks up a contact name for the caller; if the query fails or finds no row, b
				// stays false and the plain device label is shown instead.
				Pub.getData().sqler.open("call_record",1);
				// 转义单引号，防止SQL注入
				Pub.getData().sqler.rsqlr("select name from contacts where equid='"+String.valueOf(Pub.getData().remoteInfo.equid).replace("'","''")+"'");
				if(Pub.getData().sqler.cursor.moveToNext())
				{
					b=true;
					tv1.setText(tools.getStringByName("becall1")+"  "+Pub.getData().sqler.cursor.getString(0)+"("+tools.equid2equname(Pub.getData().remoteInfo.equid)+")");
				}
			}
			catch(Exception e1)
			{
				
			}
			if(b==false)
			{
				tv1.setText(tools.getStringByName("becall1")+" "+tools.equid2equname(Pub.getData().remoteInfo.equid));
			}
			b2=new LinearLayout(this);
			// Here hang-up comes first, with its gap placed after it (bottom in landscape, right
			// in portrait) rather than before it.
			tlparams = new LinearLayout.LayoutParams(mct,mct);
			if(tools.isLANDSCAPE(call.this))
			{
				tlparams.setMargins(0,0,0,mct/2);
			}
			else
			{
				tlparams.setMargins(0,0,mct/2,0);
			}
			b2.setLayoutParams(tlparams);
			
			b2.setBackgroundResource(R.drawable.btn_style9);
			b2.setGravity(Gravity.CENTER);
			b2.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					if(event.getAction()==MotionEvent.ACTION_DOWN)
					{
						v.setBackgroundResource(R.drawable.btn_style9_on);
					}
					else if(event.getAction()==MotionEvent.ACTION_UP)
					{
						v.setBackgroundResource(R.drawable.btn_style9);
					}
					return false;
				}
			});
			b2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					toExit();
				}
			});

			ImageView im=new ImageView(this);
			im.setImageResource(R.drawable.hangup);
			im.setLayoutParams(new LinearLayout.LayoutParams(mct/2,mct/2));
			b2.addView(im);
			buttomlayout2.addView(b2);
			
			b2=new LinearLayout(this);
			// The handler hides this answer button by its id once statu reaches 8.
			b2.setId(201505143);
			if(tools.isLANDSCAPE(call.this))
			{
				tlparams = new LinearLayout.LayoutParams(mct,mct*3);
			}
			else
			{
				tlparams = new LinearLayout.LayoutParams(mct*3,mct);
			}
			
			b2.setLayoutParams(tlparams);
			
			b2.setBackgroundResource(R.drawable.btn_style11);
			b2.setGravity(Gravity.CENTER);
			b2.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					if(event.getAction()==MotionEvent.ACTION_DOWN)
					{
						v.setBackgroundResource(R.drawable.btn_style11_on);
					}
					else if(event.getAction()==MotionEvent.ACTION_UP)
					{
						v.setBackgroundResource(R.drawable.btn_style11);
					}
					return false;
				}
			});
			b2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Pub.getData().remoteInfo.avfun.BeCallAnswer();
				}
			});
			im=new ImageView(this);
			im.setImageResource(R.drawable.call_call_on);
			im.setLayoutParams(new LinearLayout.LayoutParams(mct*2/3,mct*2/3));
			b2.addView(im);
			buttomlayout2.addView(b2);
			
			
			b2=new LinearLayout(this);
			b2.setId(201505144);
			// The open-door button starts hidden and is shown by the handler's status message when
			// statu is 8.
			b2.setVisibility(View.GONE);
			if(tools.isLANDSCAPE(call.this))
			{
				tlparams = new LinearLayout.LayoutParams(mct,mct*3);
			}
			else
			{
				tlparams = new LinearLayout.LayoutParams(mct*3,mct);
			}
			
			b2.setLayoutParams(tlparams);
			
			b2.setBackgroundResource(R.drawable.btn_style11);
			b2.setGravity(Gravity.CENTER);
			b2.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					if(event.getAction()==MotionEvent.ACTION_DOWN)
					{
						v.setBackgroundResource(R.drawable.btn_style11_on);
					}
					else if(event.getAction()==MotionEvent.ACTION_UP)
					{
						v.setBackgroundResource(R.drawable.btn_style11);
					}
					return false;
				}
			});
			b2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Pub.getData().remoteInfo.avfun.BeCallOpenDoor();
				}
			});
			im=new ImageView(this);
			im.setImageResource(R.drawable.unlock_on2);
			im.setLayoutParams(new LinearLayout.LayoutParams(mct/2,mct/2));
			b2.addView(im);
			buttomlayout2.addView(b2);
			
			
			b2=new LinearLayout(this);
			if(tools.isLANDSCAPE(call.this))
			{
				tlparams = new LinearLayout.LayoutParams(mct,mct);
				tlparams.setMargins(0, mct/2, 0, 0);
				b2.setLayoutParams(tlparams);
			}
			else
			{
				tlparams = new LinearLayout.LayoutParams(mct,mct);
				tlparams.setMargins(mct/2,0,0,0);
				b2.setLayoutParams(tlparams);
			}

			b2.setBackgroundResource(R.drawable.btn_style11);
			b2.setGravity(Gravity.CENTER);
			b2.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					if(event.getAction()==MotionEvent.ACTION_DOWN)
					{
						v.setBackgroundResource(R.drawable.btn_style11_on);
					}
					else if(event.getAction()==MotionEvent.ACTION_UP)
					{
						v.setBackgroundResource(R.drawable.btn_style11);
					}
					return false;
				}
			});
			b2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					play.Zoom();
				}
			});
			im=new ImageView(this);
			im.setImageResource(R.drawable.zoom);
			im.setLayoutParams(new LinearLayout.LayoutParams(mct/2,mct/2));
			b2.addView(im);
			buttomlayout2.addView(b2);
			
		}
		// The player is added last so the static play is set before any zoom button can be tapped.
		play=new MyPlayer(this);
		video.addView(play);
	}
	
	@Override
	public void onClick(View v)
	{
		if(v.getId()==R.id.headleft)
		{
			// The header back button only leaves when no session is active; during a session it is
			// ignored.
			if(Pub.getData().remoteInfo.statu==0)
			{
				toExit();
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(Pub.getData().remoteInfo.statu==0)
			{
				toExit();
			}
			// Back is always consumed, so during an active session it does nothing and the user
			// must use hang-up.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	void toExit()
	{
		// When idle, the player is released and the screen closes with a slide-out; in any other
		// state this only asks avfun to end the session, and the screen stays open.
		if(Pub.getData().remoteInfo.statu==0)
		{
			play.release();
			play.destroyDrawingCache();
			play=null;
			finish();
			overridePendingTransition(R.anim.none,R.anim.slide_out_right);
		}
		else if(Pub.getData().remoteInfo.statu==3)
		{
			Pub.getData().remoteInfo.avfun.WatchEnd();
		}
		else if((Pub.getData().remoteInfo.statu==4)|(Pub.getData().remoteInfo.statu==5))
		{
			Pub.getData().remoteInfo.avfun.CallEnd();
		}
		else if((Pub.getData().remoteInfo.statu==6)|(Pub.getData().remoteInfo.statu==8))
		{
			Pub.getData().remoteInfo.avfun.BeCallEnd();
		}
	}
}
