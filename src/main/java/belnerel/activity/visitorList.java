/*
 * Shows the visitor registration list, loads it through Pub.getData().httpRequest and lets the
 * user change the leave date of an active visit. Network callbacks post messages through the
 * static instance to the Handler built in setHandler, which rebuilds listitems from the JSON and
 * tells listview that the refresh finished. Message 2, sent after a successful edit, starts a
 * fresh top refresh, so the list reloads from the server. getView1 draws each row from the same
 * listitems array that the handler fills.
 */
package belnerel.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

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

public class visitorList extends BaseActivity {
	public static visitorList instance = null;
	ArrayList<ListView2.ListItem1> listitems;
	ListView2 listview;
	LinearLayout pview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
		instance = this;
		// The Handler must exist before setDataAndBody, because that method ends by starting a
		// refresh whose callbacks post to it; headattrs is also created there before refHead reads
		// headattrs[0].
		setHandler();
		setFrame();
		setDataAndBody();
		setHead();
		refHead(headattrs[0]);
    }

    void setHandler(){
        handler = new Handler()
        {
            @SuppressWarnings("deprecation")
			@Override
            public void handleMessage(Message msg) 
            {
                // The what codes are -1 for a failed load, 1 for a loaded JSON root in msg.obj,
                // and 2 for a successful leave-date edit.
                switch (msg.what)
                {
                   case -1:
                   {
                		listview.refSuc();
                	break;
                   }
                   case 1:
                	{              
                		// The list is cleared before parsing, so a response with an empty or
                		// missing data1 leaves it empty; a JSONException partway through keeps
                		// only the items parsed so far.
                		listitems.clear();
            			try {
            				JSONArray data1 = ((JSONObject)msg.obj).getJSONArray("data1");
    						if(data1.length()>0)
    						{
    							app.log("11");
        						for(int i=0;i<data1.length();i++){
        							ListView2.ListItem1 item = new ListView2.ListItem1();
        							JSONObject oo = (JSONObject)data1.get(i);
        							String idcard = oo.getString("idcard") ;
        							// mask the middle digits of the id card number
        							if(idcard.length()>12){
        								// For an 18-character number, the first 6 characters are
        								// kept, the next 6 become asterisks and the last 6 are
        								// kept; numbers of 12 characters or fewer are shown in
        								// full.
        								idcard = idcard.substring(0,6) + "******" + idcard.substring(12);
        							}
        							item.title = oo.getString("name") + "    "+ idcard ;
        							// The time part after the first space is dropped and slashes
        							// become dashes, so a value shaped Y/M/D hh:mm becomes Y-M-D,
        							// the form that onItemClick splits and isTimeValid parses.
        							item.str1 = oo.getString("sdate").split(" ")[0].replace("/","-");
        							item.str2 = oo.getString("edate").split(" ")[0].replace("/","-");
        							item.str3 = oo.getString("imgname");
        							item.str4 = oo.getString("stime");
        							item.str5 = oo.getString("id");
        							// The unmasked id number is kept here because editVisitorList
        							// sends it, while title only shows the masked form.
        							item.str6 = oo.getString("idcard");
        							item.int1 = oo.getInt("isstay");
        									
        							listitems.add(item);
        						}
    						} 
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
    						// refSuc runs even after a parse error, so the list's refresh state
    						// always ends.
    						listview.refSuc();
                	break;
                	}
                   case(2):
                   {
                	   listview.refTopStart();
                	   break;
                   }
                }
                super.handleMessage(msg);
            }
        };
    }
    void setDataAndBody(){
        pagenum = 1;
		
		headattrs = new HeadAttr[pagenum];
		for(int i=0;i<pagenum;i++){
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[]{"back",null,"add"};
			headattrs[i].title = tools.International("访客登记");
		}
		
        listitems = new ArrayList<ListView2.ListItem1>();
        listview = new ListView2(this, R.layout.list_dir, listitems, null, false);
        rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		rlparams.setMargins(0, bodytop, 0, 0);
        listview.setLayoutParams(rlparams);
        rview.addView(listview);
  
		listview.setMyFunc(new ListView2.MyFunc() {				
			@Override
			public void loadDataFromTop() {
				Pub.getData().httpRequest.readVisitorList(new HttpRequest.HttpResult() {
					@Override
					public void onSuccess(JSONObject root) {
						if(instance!= null) instance.sendmsg(1, root, 0);
					}				
					@Override
					public void onFailed() {
						if(instance!= null) instance.sendmsg(-1, null, 0);
					}
				});
									
			}
			@Override
			public void loadDataFromBottom() {				
			}			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getView1(position, convertView, parent);
			}

		});
		
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The click position is reduced by one before indexing listitems, so position 1
				// maps to the first item; getView1 indexes without this shift.
				final ListView2.ListItem1 listitem = listitems.get(position-1);
				// Only rows whose isstay value is 1 open the leave-date dialog; clicks on other
				// rows do nothing.
				if(listitem.int1 ==1){
					final String rid = listitem.str5;
					final DatePicker dp = new DatePicker(visitorList.this);
					final String sdate = listitem.str1;
					final String idcard = listitem.str6;
					String[] d = listitem.str2.split("-");
					// DatePicker months are zero-based, so the stored month is lowered by one
					// here, and getMonth()+1 turns it back when the date is read.
					dp.init(Integer.parseInt(d[0],10), Integer.parseInt(d[1],10)-1, Integer.parseInt(d[2],10), null);
					
					menu.MsgBox(visitorList.this, tools.International("离开时间"), dp,new menu.DialogCloseing() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The new end date is checked and sent only when the dialog reports
							// which == 1.
							if(which ==1){
								// The zero-padded yyyy-MM-dd form matches the pattern that
								// isTimeValid parses and the form stored in str1.
								String edate = String.format("%04d-%02d-%02d", dp.getYear(),dp.getMonth()+1,dp.getDayOfMonth());
								if(isTimeValid(sdate,edate)){
									Pub.getData().httpRequest.editVisitorList(rid, edate, idcard, new HttpRequest.HttpResult() {
										@Override
										public void onSuccess(JSONObject root) {
											if(instance!= null) instance.sendmsg(2, null, 0);
										}				
										@Override
										public void onFailed() {
										}
									});
								}
							}
							
						}
					});
				}
			}
		});
        
		listview.refTopStart();
    }

	/**
	 * Accepts an end date that is no earlier than the start and at most 30 days after it; 1000l
	 * makes the limit a long of 2,592,000,000 ms. An end 31 days after the start shows the 30-day
	 * toast, an end before the start shows the other toast, and an unparseable date just returns
	 * false with no toast.
	 */
	boolean isTimeValid(String d1,String d2){
		boolean res = false;
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			long sdate = df.parse(d1).getTime();
			long edate = df.parse(d2).getTime();
			long now = System.currentTimeMillis();
			if(edate - sdate > 1000l * 3600 * 24 * 30){
				Toast.makeText(this, "居住时间最多30天，超过30天请再次登记", Toast.LENGTH_SHORT).show();
			}else if(edate<sdate){
				Toast.makeText(this, "居住时间不合理", Toast.LENGTH_SHORT).show();
			}else 
				res = true;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return res;
	}

	private View getView1(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = this.getLayoutInflater();
		// A new row is inflated on every call, so convertView is not reused.
		View rowView = inflater.inflate(R.layout.list_dir, null);
		rowView.setTag(position);
		
		ListView2.ListItem1 _listitem = listitems.get(position);
		TextView textView;
		
		textView = (TextView)rowView.findViewById(R.id.title);
		textView.setText(_listitem.title);
		// Active visits (int1 == 1) get darker grey text and the blue "in progress" label; all
		// others get light grey and the expired label.
		if(_listitem.int1==1){textView.setTextColor(0xff616161);}
		else {textView.setTextColor(0xff999999);}
		
		textView = (TextView)rowView.findViewById(R.id.str1);
		textView.setText("入住时段："+ _listitem.str1 + "~"+ _listitem.str2);

		textView = (TextView)rowView.findViewById(R.id.str2);
		if(_listitem.int1==1){textView.setText("进行中");textView.setTextColor(0xff0088ff);}
		else {textView.setText("已过期");textView.setTextColor(0xff999999);}
		
		// The image path is built from the server and area id in sysInfo, then the item's stime
		// (str4) as a folder and imgname (str3) with the "_2.jpg" suffix.
		String url = "http://" + Pub.getData().sysInfo.server + "/data/visitorcheckin/" + Pub.getData().sysInfo.areaid+ "/" + _listitem.str4 +"/" + _listitem.str3+ "_2.jpg";
		ImageView img = (ImageView)rowView.findViewById(R.id.img);
		app.loadImage(img, url, false);
		return rowView;
	}

      @Override
   public void onClick(View v) {
       switch(v.getId())
       {
       	case R.id.headleft:
       		super.onClick(v);
       		break;

       	case R.id.headright:
       		// The right header icon, set to "add" in setDataAndBody, opens visitorCheckIn.
       		super.toPage(this, visitorCheckIn.class);
       		break;
       	default:
       		break;
       }
   }

}
