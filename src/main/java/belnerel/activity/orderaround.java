/*
 * Shows the user's list of around-service bookings as a pull-to-refresh, paged list, and lets the
 * user cancel a booking with a written reason. Pulling from the top or bottom calls
 * getDataFromHttp, and its reply is posted through sendmsg2 to the handler. Case 1 of the handler
 * parses the rows into listitems and refreshes listview, which draws each row with getView1. Row
 * taps and the cancel button come back through onClick, which finds the row from the position
 * stored in the view's tag. selop and selnote carry the chosen row and reason from the cancel
 * dialog to handler case 2.
 */
package belnerel.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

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
import wc.list.ListView2.ListItem1;

public class orderaround extends BaseActivity {
	
	/**
	 * Backing list shared by the handler, listview's adapter (getView1) and onClick, all indexed
	 * by the same row positions.
	 */
	ArrayList<ListItem1> listitems;
	ListView2 listview;
	String selnote;
	/**
	 * Page size sent with each request; a reply with fewer rows than this is taken as the last
	 * page.
	 */
	int PAGENUM = 10;
	/**
	 * Set by the two load callbacks just before a request, so the reply knows whether to replace
	 * the list or append to it.
	 */
	boolean needclear = false;
	Dialog dialog = null;
	/**
	 * Row position of a pending cancel, or -1 when none is in progress; it blocks a second cancel
	 * from starting.
	 */
	int selop = -1;
	/**
	 * Set in onCreate so the static sendmsg2 can reach this activity's handler from HTTP
	 * callbacks.
	 */
	static orderaround instance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		instance = this;
		
		// The handler is created before setDataAndBody calls listview.refTopStart, so replies
		// posted through sendmsg2 reach a handler that already exists.
		setHandler();
		setFrame();
		setDataAndBody();
		setHead();

		refHead(headattrs[0]);
	}
	
	void setHandler()
	{
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {

				// A failed request only ends the list's refresh state; the rows already shown are
				// kept.
				case -1:// 获取列表失败
					listview.refSuc();
					break;
				case 1:// 获取订单列表
					{
						// Only a top refresh clears the list, so its page replaces the old rows,
						// while a bottom load appends to them.
						if(needclear)
							listitems.clear();
						
						boolean isEnd = false;
						
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );
						DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd" );
						DateFormat df3 = new SimpleDateFormat("HH:mm" );
						try {
							JSONObject root1 = (JSONObject) msg.obj;
							JSONArray data1 = root1.getJSONArray("data1");
							if(data1.length()> 0)
							{
								for(int i=0;i<data1.length();i++)
								{
									// A row with a missing key or an unparsable time throws and is
									// dropped here; the other rows still load.
									try
									{
										ListItem1 item = new ListItem1();
										
										JSONObject v = (JSONObject) data1.get(i);
										item.title = v.getString("shopname");
										item.stime = v.getString("stime");
										item.str1 = v.getString("subdetail");
										
										// time1 may use slashes, which are changed to dashes so df
										// can parse it; time2 adds sendtime minutes, so 14:00 with
										// sendtime 30 shows the slot 14:00~14:30.
										Date time1 = df.parse(v.getString("time1").replace("/", "-"));
										Date time2 = new Date(time1.getTime() + v.getInt("sendtime") * 60 * 1000);
										item.str2 = "已预约："+df2.format(time1)+"   "+df3.format(time1)+"~"+df3.format(time2);
										
										item.str3 = v.getString("statu");
										item.str4 = v.getString("user_from");
										item.str5 = "预约时间："+v.getString("stime");
										item.str6 = v.getString("etime");
										item.str7 = v.getString("note").replace("\n", " ");
										
										item.int1 = v.getInt("shopid");
										item.long1 = Long.parseLong(v.getString("orderid"), 10);
										
										app.log("orderid="+item.long1);
										
										
										listitems.add(item);
									}
									catch(Exception err)
									{}
								}
								
								// For example, a reply with 7 rows when PAGENUM is 10 marks the
								// end and shows the finished notice.
								if(data1.length()<PAGENUM)
								{
									isEnd = true;
									app.alert0("加载完毕");
								}
							}
							else
							{
								isEnd = true;
								app.alert0("加载完毕");
							}
						}
						catch (JSONException e) {
							app.log(e.toString());
						}

						if (listview != null) {
							listview.refSuc();

							// At the end of the data, isLoading is left true after refSuc.
							if (isEnd)
								listview.isLoading = true;
						}
					}
					break;
				case 2://取消预约
					{
						// Marks the row chosen in the cancel dialog as failed and stores the
						// reason in str7, which getView1 shows in str6 for that status; selop is
						// then freed for the next cancel.
						ListItem1 item = listitems.get(selop);
						item.str3 = "交易失败";
						item.str7 = selnote;
						selop = -1;
						listview.refdata();
					}
					break;
				}

				super.handleMessage(msg);
			}
		};
	}

	void setDataAndBody() {
		pagenum = 1;
		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[] { "back", null, null };
			headattrs[i].title = tools.International("我的预约");
		}

		listitems = new ArrayList<ListItem1>();

		listview = new ListView2(this, R.layout.list_shopnav, listitems, null,
				true);
		rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rlparams.setMargins(0, bodytop, 0, 0);
		listview.setLayoutParams(rlparams);
		listview.setDividerHeight(0);

		rview.addView(listview);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

			}
		});

		listview.setMyFunc(new ListView2.MyFunc() {

			public void loadDataFromTop() {
				needclear = true;
				getDataFromHttp(0);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				return getView1(position, convertView, parent);
			}

			@Override
			public void loadDataFromBottom() {
				needclear = false;
				// The offset is the number of rows already held, so with 20 rows loaded the next
				// page is requested from index 20.
				getDataFromHttp(listitems.size());
			}
		});

		listview.refTopStart();
	}

	void getDataFromHttp(int index) {
		Pub.getData().httpRequest.around_orderList(index, PAGENUM,
				new HttpRequest.HttpResult() {
					@Override
					public void onSuccess(JSONObject root) {
						sendmsg2( 1, root, 0);
					}

					@Override
					public void onFailed() {
						sendmsg2( -1, null, 0);
					}
				});
	}
	
	/**
	 * Inflates a new row on every call rather than reusing convertView. It tags the row, its
	 * button and its linearLayout1 with the position so that onClick can find the matching entry
	 * in listitems.
	 */
	private View getView1(int position, View convertView, ViewGroup parent) {

		View rowView = getLayoutInflater().inflate(R.layout.list_orderaround,
				null);
		rowView.setTag(position);

		ListItem1 listItem = listitems.get(position);

		TextView tv = (TextView) rowView.findViewById(R.id.title);
		tv.setText(listItem.title);
		
		tv = (TextView) rowView.findViewById(R.id.str1);
		tv.setText(listItem.str1);
		
		tv = (TextView) rowView.findViewById(R.id.str2);
		tv.setText(listItem.str2);
		
		tv = (TextView) rowView.findViewById(R.id.str3);
		tv.setText(listItem.str3);
		
		tv = (TextView) rowView.findViewById(R.id.str4);
		tv.setText(listItem.str4);
		
		tv = (TextView) rowView.findViewById(R.id.str5);
		tv.setText(listItem.str5);

		
		Button btn = (Button) rowView.findViewById(R.id.button1);
		btn.setTag(position);

		LinearLayout ll = (LinearLayout) rowView.findViewById(R.id.linearLayout1);
		ll.setTag(position);
		
		// The shop image is looked up on the configured server by the shop id kept in int1.
		String url = "http://"+Pub.getData().sysInfo.server+"/s/img/"+listItem.int1+".jpg";
		ImageView iv = (ImageView) rowView.findViewById(R.id.img);
		app.loadImage(iv, url, false);
		
		// Each known status string changes the row: grey text and no button for a failed trade,
		// blue status for accepted or completed, and str6 hidden or filled with the reason or the
		// end time.
		if("等待确认".equals(listItem.str3))
		{
			tv = (TextView) rowView.findViewById(R.id.str6);
			tv.setVisibility(View.GONE);
		}
		else if("交易失败".equals(listItem.str3))
		{
			tv = (TextView) rowView.findViewById(R.id.title);
			tv.setTextColor(0xff999999);
			
			tv = (TextView) rowView.findViewById(R.id.str2);
			tv.setTextColor(0xff999999);
			
			tv = (TextView) rowView.findViewById(R.id.str3);
			tv.setTextColor(0xff999999);
			
			tv = (TextView) rowView.findViewById(R.id.str4);
			tv.setTextColor(0xff999999);
			
			btn = (Button) rowView.findViewById(R.id.button1);
			btn.setVisibility(View.GONE);

			tv = (TextView) rowView.findViewById(R.id.str6);
			tv.setText(listItem.str7);
		}
		else if("已接受预约".equals(listItem.str3))
		{
			tv = (TextView) rowView.findViewById(R.id.str3);
			tv.setTextColor(0xff00aaff);
			
			tv = (TextView) rowView.findViewById(R.id.str6);
			tv.setVisibility(View.GONE);
		}
		else if("交易成功".equals(listItem.str3))
		{
			tv = (TextView) rowView.findViewById(R.id.str3);
			tv.setTextColor(0xff00aaff);
			
			tv = (TextView) rowView.findViewById(R.id.str6);
			tv.setText("结束时间："+listItem.str6);
			
			btn = (Button) rowView.findViewById(R.id.button1);
			btn.setVisibility(View.GONE);
		}

		return rowView;
	}
	
	public static void sendmsg2(int what, Object obj, int delayed) {
		if (instance != null)
			instance.sendmsg(what, obj, delayed);
	}

	public static void sendmsg2(int what, Object obj, String txt, int delayed) {
		if (instance != null)
			instance.sendmsg(what, obj, delayed);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.headleft:
				finish();
				overridePendingTransition(R.anim.none, R.anim.slide_out_right);
				break;
			case R.id.headright:
				{
					//加红色点点去掉。
					String[] ops = new String[]{"标记为已读"};
					ops = tools.International(ops);
					String title = "";
					menu.HeadMenu(this, title, ops, new menu.DialogItemSelected() {
						public void onItemClick(DialogInterface dialog, int item) {
							if(item==0)
							{
								// Clears the stored unread count and sets int3 to 0 on every
								// loaded row, then redraws the list.
								RecordType.clearRecordNum();
								for(int i = 0;i<listitems.size();i++)
								{
									listitems.get(i).int3 = 0;//未读还是已读
								}
								listview.refdata();
							}
						}
					});	
				}
				break;
			case R.id.linearLayout1:
				{
					// The position comes from the tag set in getView1, so it indexes the same
					// listitems entry that was drawn.
					int pos = Integer.parseInt(v.getTag().toString(), 10);
					ListItem1 listItem = listitems.get(pos);

					Intent intent = new Intent(this, shopDetail.class);
					intent.putExtra("shopid", listItem.int1);
					startActivity(intent);
					app.pageAnim(this);
				}
				break;
			case R.id.button1:
				{
					// While one cancel is pending, a second tap is refused with a notice.
					if (selop >= 0) {
						app.alert0(tools.International("操作过快，请稍后重试"));
						return;
					}
					
					EditText et = new EditText(this);
					ViewGroup.LayoutParams dialog_layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					
					et.setLayoutParams(dialog_layoutParam);
					et.setBackgroundColor(Color.WHITE);
					et.setHint(tools.International("请输入撤销原因"));
					et.setHintTextColor(app.getUI().textcolor_light);
					et.setId(R.id.editText1);
					
					// selop is set before the dialog opens. It is reset to -1 when the dialog
					// closes with any button other than 1, when no reason is given, or when the
					// cancel succeeds or fails.
					selop = Integer.parseInt(v.getTag().toString(), 10);

					dialog = menu.MsgBox(this, tools.International("撤销预约"), et,
							new menu.DialogCloseing() {
								public void onClick(DialogInterface dia, int which) {
									// Button 1 confirms the dialog; the reason is read back from
									// the EditText by the id given to it above.
									if (which == 1) {
										
										EditText et = (EditText) dialog.findViewById(R.id.editText1);

										String note = et.getText().toString();
										if (note == null || note.length() <= 0) {
											app.alert0(tools.International("请输入撤销原因"));
											selop = -1;
										} else {							
											// The order id comes from the row saved in selop, and
											// selnote keeps the full reason text so handler case 2
											// can show it on success.
											long orderid = listitems.get(selop).long1;
											selnote = "买家撤销订单。撤销原因："+note;
											Pub.getData().httpRequest.around_ordercancel(orderid, selnote, new HttpRequest.HttpResult(){
												@Override
												public void onSuccess(JSONObject root) {
													sendmsg2(2, root, 0);
												}

												@Override
												public void onFailed() {
													selop = -1;
													app.alert0(tools.International("页面已过期，请刷新页面后重试"));
												}
											});
										}
									} else {
										selop = -1;
									}
								}
							});
				}
				break;
		}
	}

}
