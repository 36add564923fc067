/*
 * Runs a coin-lottery screen: the start button spins or stops a LuckyPanView wheel, and a Handler
 * reacts to numbered messages. Message 1 asks the server to start a draw and store the returned
 * balance, 2 lets the wheel proceed and starts the balance animation, 3 shows the prize dialog, 4
 * steps the on-screen balance toward the stored one, 5 lays out the start button and scroll area,
 * and 6 confirms an order. The static instance lets callbacks reach the open screen through
 * sendmsg2 until onDestroy clears it.
 */
package com.zhy.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

public class raffle extends BaseActivity
{
	/**
	 * Set in onCreate before any message can be routed, so sendmsg2 reaches the screen that is
	 * showing.
	 */
	public static raffle instance = null;
	// 当前抽中奖品的下标，供对话框按钮使用
	public int _index;
	// UI及元素
	private LuckyPanView mLuckyPanView;
	private ImageView mStartBtn;
	/**
	 * Holds the displayed balance as a plain decimal integer, because message 4 parses this text
	 * to know where the animation currently stands.
	 */
	public TextView tv_mb;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Landscape and portrait use different layouts, and message 5 positions the scroll view
		// differently for each.
		if (tools.isLANDSCAPE(this))
			setContentView(R.layout.raffle_v);
		else
			setContentView(R.layout.raffle);
		instance = this;
		setHandler();
		setFrame();
		setData();
		setHead();
		setBody();
		// setData must run before this, since it builds the headattrs array read here.
		refHead(headattrs[0]);
	}

	void setData()
	{
		pagenum = 1;
		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++)
		{
			headattrs[i] = new HeadAttr();
			// One header page with only a back icon, a translated title and a fixed ARGB colour.
			headattrs[i].iconame = new String[] { "back", null, null };
			headattrs[i].title = tools.International("芝麻币抽奖");
			headattrs[i].color = 0xDD7401A3;
		}
	}

	void setBody()// 加载视图，也可以做一定的事件处理等
	{
		RelativeLayout pview = (RelativeLayout) findViewById(R.id.pview);
		rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rlparams.topMargin = bodytop;
		pview.setLayoutParams(rlparams);

		tv_mb = (TextView) findViewById(R.id.textView1);
		// Starts at the stored balance, so the first message 4 has nothing to animate until the
		// balance changes.
		tv_mb.setText(Pub.getData().sysInfo.MB + "");

		mLuckyPanView = (LuckyPanView) findViewById(R.id.id_luckypan);
		// The wheel takes every prize field as one string extra from the launching intent; the
		// arrays read later in message 3 are indexed by the same prize index.
		mLuckyPanView.setValues(getIntent().getStringExtra("gids"), getIntent().getStringExtra("gnames"), getIntent().getStringExtra("mb"), getIntent().getStringExtra("gprice"), getIntent().getStringExtra("rate"),getIntent().getStringExtra("shopids"));
		mStartBtn = (ImageView) findViewById(R.id.id_start_btn);
		// 事件
		mStartBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The first tap starts a spin and shows the stop image; a tap while spinning ends
				// it only if the wheel is not already heading to a stop, so extra taps during the
				// slowdown are ignored.
				if (!mLuckyPanView.isStart())
				{
					mStartBtn.setImageResource(R.drawable.stop);
					mLuckyPanView.luckyStart(1);
				} else
				{
					if (!mLuckyPanView.isShouldEnd())
					{
						mStartBtn.setImageResource(R.drawable.start);
						mLuckyPanView.luckyEnd();
					}
				}

			}
		});
	}
	/**
	 * Static so HTTP callbacks and other classes can post to this screen; when no screen is open
	 * the message is dropped.
	 */
	public static void sendmsg2(int what, Object obj, int delay)
	{
		if(instance!=null)
			instance.sendmsg(what, obj, delay);
	}
	void setHandler()
	{
		handler = new Handler()
		{
			@SuppressLint("NewApi")
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				// 抽奖请求服务器
				case 1:
					// The draw cost arrives as a decimal string; a non-numeric value throws here.
					int mb = Integer.parseInt((String) msg.obj);
					Pub.getData().httpRequest.raffle_start(mb, new HttpRequest.HttpResult()
					{
						@Override
						public void onSuccess(JSONObject root)
						{
							try
							{
								// The stored balance is updated first so the message 4 sent by
								// case 2 has a target to animate toward.
								Pub.getData().sysInfo.MB = root.getInt("MB");
								sendmsg2(2, root.getInt("MB") + "", 0);
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
						}

						@Override
						public void onFailed()
						{
						}
					});
					break;
				// 开始完成
				case 2:
					sendmsg2(4,"",0);
					mLuckyPanView = (LuckyPanView) findViewById(R.id.id_luckypan);
					// Lets the wheel carry on only after the server accepted the draw.
					mLuckyPanView.luckyStart_ok(true);
					break;
				// 结束完成，显示抽奖结果
				case 3:
					int index =Integer.parseInt((String) msg.obj);
					mLuckyPanView = (LuckyPanView) findViewById(R.id.id_luckypan);
					LinearLayout ll = new LinearLayout(instance);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					int padding=tools.dip2px(instance, 5);
					ll.setPadding(padding,padding,padding,padding);
					ll.setGravity(Gravity.CENTER_VERTICAL);
					ImageView img=new ImageView(instance);
					// The dialog reuses the wheel's own prize bitmap and label at the index the
					// wheel stopped on.
					img.setImageBitmap(mLuckyPanView.mImgsBitmap[index]);
					int width=app.getUI().screenWidth/4;
					// Width is a quarter of the screen and height keeps the bitmap's aspect ratio,
					// capped at twice the width; on a 1080-pixel screen width is 270, a 100x400
					// bitmap gives 1080, cut down to 540.
					int height=mLuckyPanView.mImgsBitmap[index].getHeight()*width/mLuckyPanView.mImgsBitmap[index].getWidth();
					if(height>width*2)
						height=width*2;
					LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(width,height);
					params.setMargins(0,0, padding, 0);
					img.setLayoutParams(params);
					ll.addView(img);
					TextView tv=new TextView(instance);
					tv.setText(" "+mLuckyPanView.mStrs[index]);
					// Only real goods, with an id above zero, get the note about exchanging for
					// coins at the prize price.
					if(Integer.parseInt(mLuckyPanView.gids[index])>0){
						tv.setText(" "+mLuckyPanView.mStrs[index]+"\n 如果不需要奖品，可以兑换成"+mLuckyPanView.gprices[index]+"个芝麻币（与奖品价值相同）");
					}
					tv.setTextColor(Color.BLACK);
					ll.addView(tv);
					
					// An id of -1 is a miss with no prize view, 0 is a coin prize confirmed with
					// one button, and any other id offers either coins or the goods.
					if(mLuckyPanView.gids[index].equals("-1")){
						new AlertDialog.Builder(new ContextThemeWrapper(instance,android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)).setTitle("请再接再厉").setPositiveButton(tools.International("确定"), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								
							}
						}).setCancelable(false).show();
					}else if(mLuckyPanView.gids[index].equals("0")){
						// The button listeners run later and read the prize through _index, so it
						// is set just before the dialog is shown.
						_index = index;
						new AlertDialog.Builder(new ContextThemeWrapper(instance,android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)).setTitle("恭喜您抽中").setView(ll).setPositiveButton(tools.International("确定"), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								// The price is cut to whole coins, so "12.5" becomes 12.
								int price=(int) Float.parseFloat(mLuckyPanView.gprices[_index]);// 价格可能带小数
								Pub.getData().httpRequest.convertMB(0, price,new HttpRequest.HttpResult()
								{
									@Override
									public void onSuccess(JSONObject root)
									{
										try
										{
											// The new balance is the returned MB plus the returned
											// add amount, and message 4 then animates the label
											// toward it.
											Pub.getData().sysInfo.MB = root.getInt("MB")+root.getInt("add");
										} catch (JSONException e)
										{
											e.printStackTrace();
										}
										sendmsg2(4,"",100);
									}

									@Override
									public void onFailed()
									{
									}
								});
							}
						}).setCancelable(false).show();
					}
					else{
						_index = index;
						new AlertDialog.Builder(new ContextThemeWrapper(instance,android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)).setTitle("恭喜您抽中").setView(ll).setPositiveButton("兑换成芝麻币", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								int price=(int) Float.parseFloat(mLuckyPanView.gprices[_index]);// 价格可能带小数
								Pub.getData().httpRequest.convertMB(Integer.parseInt(mLuckyPanView.gids[_index]), price,new HttpRequest.HttpResult()
								{
									@Override
									public void onSuccess(JSONObject root)
									{
										try
										{
											Pub.getData().sysInfo.MB = root.getInt("MB")+root.getInt("add");
										} catch (JSONException e)
										{
											e.printStackTrace();
										}
										sendmsg2(4,"",100);
									}

									@Override
									public void onFailed()
									{
									}
								});
							}
						}).setNegativeButton("领走奖品", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								String goodsid = mLuckyPanView.gids[_index];
								String shopid = mLuckyPanView.shopids[_index];
								String goodsname = "0";
								String packetkind = "1";
								String buytype = "0";
								// These fixed order values describe a free prize order for the
								// chosen goods and shop.
								int addtype = -2;
								float price =0;
								String buydtlid = "48";
								int packetitemid = 0;
								Pub.getData().httpRequest.buy_func(goodsid, shopid, packetkind, buytype, buydtlid, addtype, price, goodsname, packetitemid);
							}
						}).setCancelable(false).show();
					}
					break;
				// 重拉wm币
				case 4:
					// Steps the label toward the stored balance, reposting itself until they
					// match; an empty obj starts a new animation and otherwise obj carries the
					// step size. Going from 100 to 160 gives steps of 3, so 103, 106 and so on up
					// to 160, where neither branch runs and the loop stops.
					int mb_old = Integer.parseInt(tv_mb.getText().toString(), 10);
					int mb_new = Pub.getData().sysInfo.MB;
					if (mb_new > mb_old)
					{
						int add;
						if ("".equals(msg.obj))
						{
							// A twentieth of the gap, but never less than one, so small gaps still
							// move.
							add = (mb_new - mb_old) / 20;
							if (add == 0)
								add = 1;
						} else
						{
							add = Integer.parseInt((String) msg.obj, 10);
						}
						// The last step is clamped so the label never passes the target.
						if (mb_old + add > mb_new)
						{
							add = mb_new - mb_old;
						}
						tv_mb.setText((mb_old + add) + "");
						if (add != 0)
							sendmsg(4, add + "", 10);
					} else if (mb_new < mb_old)
					{
						int add;
						if ("".equals(msg.obj))
						{
							// Integer division truncates toward zero, so a gap of -10 gives 0,
							// which becomes -1.
							add = (mb_new - mb_old) / 20;
							if (add == 0)
								add = -1;
						} else
						{
							add = Integer.parseInt((String) msg.obj, 10);
						}
						if (mb_old + add < mb_new)
						{
							add = mb_new - mb_old;
						}
						tv_mb.setText((mb_old + add) + "");
						if (add != 0)
						{
							sendmsg(4, add + "", 10);
						}
					}
					break;
					// 重画
					case 5:
						mStartBtn = (ImageView) findViewById(R.id.id_start_btn);
						// The start button is 180 times dp1 on each side and centred on the wheel
						// centre the view reports.
						int l=180*dp1;
						int t=180*dp1;
						RelativeLayout.LayoutParams params2=new RelativeLayout.LayoutParams(l,t);
						params2.setMargins(mLuckyPanView.mCenter_left-l/2, mLuckyPanView.mCenter_top-t/2, 0,0);
						mStartBtn.setLayoutParams(params2);
						
						ScrollView scroll=(ScrollView)findViewById(R.id.scrollView1);
						if(tools.isLANDSCAPE(raffle.this)){
							//横屏
							l=mLuckyPanView.mPadding_top/2;
							int w=mLuckyPanView.mPadding_right-l;
							RelativeLayout.LayoutParams params1=new RelativeLayout.LayoutParams(w,RelativeLayout.LayoutParams.MATCH_PARENT);
							params1.setMargins(mLuckyPanView.width-w+l, l, l, l);
							scroll.setLayoutParams(params1);
						}
						else{
							// In portrait it fills the strip under the wheel; with a left padding
							// of 40 and a bottom padding of 300, the inset is 20, the height 280,
							// and the top margin the view height minus 260.
							l=mLuckyPanView.mPadding_left/2;
							t=mLuckyPanView.mPadding_bottom-l;
							RelativeLayout.LayoutParams params1=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,t);
							params1.setMargins(l,mLuckyPanView.height-t+l, l, l);
							scroll.setLayoutParams(params1);
						//竖屏
						}
						break;
					// 下单完成
					case 6:
						app.alert0("已经生成订单，奖品将在48小时内送达");
						break;
				}
			}
		};
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A status of -1 is moved to 10 when the screen comes back to the front.
		if (mLuckyPanView.statu == -1)
			mLuckyPanView.statu = 10;
	}

	@Override
	public void onDestroy()
	{
		// Replies that arrive later find no screen: the messages still queued go, and so does instance.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
		instance = null;
		// Runs after the handler is cleared so queued messages cannot touch the wheel once it is
		// released.
		mLuckyPanView.Destroy();
		mLuckyPanView.destroyDrawingCache();
	}
}
