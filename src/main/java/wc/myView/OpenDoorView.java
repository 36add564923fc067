/*
 * A drag-to-choose door list that takes over a host button (parent) for one gesture. Construction
 * hides the parent's children, restyles the parent, adds this list to it and puts a touch listener
 * on it. While the finger moves, the listener highlights the row under it, plus whether the finger
 * is left or right of a 40dp line. Near the top or bottom edge it scrolls one row at a time. On
 * release the parent is restored. If a row was highlighted, the door is opened, at most once per
 * 10 seconds: over wifi for the left side of a row with a wifi icon, otherwise through the server.
 */
package wc.myView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import belnerel.activity.RecordType;
import belnerel.activity.opendoor;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.tools;
import belnerel.wc.newhome.udpfunc;
import belnerel.wc.wjy.R;

public class OpenDoorView extends LinearLayout{
	  /**
	   * A ListView that builds its adapter from the item list and stores it in the outer adapter
	   * field, so refdata can redraw rows after their highlight state changes.
	   */
	  public class ListView1 extends  ListView implements View.OnTouchListener, AbsListView.OnScrollListener {
	     
		private View footer;  
	    public int lastItem, totalItem;  
	    public boolean isLoading = false;  
	    private LayoutInflater inflater;
	    public ListView1(Context context,int resource,  final List<ListItem1> datas) 
		{
			super(context);
			
			adapter  = new ListAdapter1(context, resource, datas);
		    this.setAdapter(adapter);
		}
	    public boolean onTouchEvent(MotionEvent ev) {  
	    	
	         return super.onTouchEvent(ev);  
	    }  
		
		public boolean onInterceptTouchEvent(MotionEvent ev) {
        	return super.onInterceptTouchEvent(ev);
        }
        
		public void refdata(){
			adapter.notifyDataSetChanged();
		}
		
		  @Override  
	    public boolean onTouch(View v, MotionEvent event) {  
	        return false;  
	    }  
		  @Override  
	    public void onScrollStateChanged(AbsListView view, int scrollState) {  
	        if (totalItem == lastItem) {  
	        } 
	    }   
	    @Override  
	    public void onScroll(AbsListView view, int firstVisibleItem,  
	            int visibleItemCount, int totalItemCount) {  
	            // Records the index just past the last visible row and the total count, for
	            // comparison in onScrollStateChanged.
	            lastItem = firstVisibleItem + visibleItemCount;  
	            totalItem = totalItemCount;  
	    }  
	}
	  
	  public class ListAdapter1 extends ArrayAdapter<ListItem1> {
			private ListItem1 _listitem;
			private int _resourse;
			public ListAdapter1(Context context, int resource, List<ListItem1> objects)
		   {
		        super(context, resource, objects);
		        _resourse = resource;
		   }
		  
		   /**
		    * Recycles convertView when one is given and otherwise inflates a row. Row data is read
		    * from the outer listitems, which is the same list the adapter was given.
		    */
		   public View getView(int position, View convertView, ViewGroup parent)
		   {
		        View rowView = convertView;
		        if (rowView == null)
		        {
		  
		             LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		             rowView = inflater.inflate(R.layout.list_opendoor, null);
		          
		        }		        
				rowView.setTag(position);

		        _listitem= listitems.get(position);
			    TextView textView = (TextView) rowView.findViewById(R.id.title);
			    textView.setText(_listitem.title);
			    
			    ImageView img = (ImageView) rowView.findViewById(R.id.img);
			    img.setImageResource(_listitem.int1);
			    
			    
			    RelativeLayout rl = (RelativeLayout) rowView.findViewById(R.id.relativeLayout1);
			    // int2 is the highlight state set by the touch handler: 0 is white. 1 (left side)
			    // uses the theme colour, or translucent grey when the icon is blank. Any other
			    // value (right side) is translucent grey.
			    if(_listitem.int2==0)
			    	rl.setBackgroundColor(Color.WHITE);
			    else if(_listitem.int2==1)
			    	if(_listitem.int1==R.drawable.blank)
			    		rl.setBackgroundColor(0x88D1D1D1);
			    	else
			    		rl.setBackgroundColor(app.getUI().backcolor);
			    else
			    	rl.setBackgroundColor(0x88D1D1D1);
				
		        return rowView;
		   }
	  }
	  
	   /**
	    * One door row: title is the device name, str1 its id, int1 its icon resource (blank when
	    * it has no wifi) and int2 its highlight state.
	    */
	   public class ListItem1
	   {
		  public String title;
		  public String str1;
		  public String str2;
		  public String str3;
		  public String str4;
		  public String str5;
		  public String str6;
		  public String str7;
		  public String str8;
		  public String str9;
		  public String str10;
		  public String str11;
		  public String stime;		  
		  
		  
		  public int int1;
		  public int int2;
		  public int int3;
		  public int int4;
   }
	ListView1 listview;
	boolean isEnable = true;
	ListAdapter1 adapter;
	long lastScrolTime;
	/**
	 * -1 means no row is highlighted. The index points into listitems.
	 */
	int lastpos = -1;
	int lastleftorright = -1;
	int dp40;
	int count;
	int listWidth;
	int listHeight;
	int pad;
	int resource;
	String[] equids;
	int[] equwifis;
	ViewGroup parent;
    Context context;
    LayoutParams llparams;
    ArrayList<ListItem1> listitems;
    
	/**
	 * equnames and equwifis are read at every index of equids, so they must be at least as long.
	 * context must be an opendoor activity, because it is cast to one on release.
	 */
	public OpenDoorView(Context context,ViewGroup parent,String[] equids,String[] equnames,int[] equwifis)   {
		super(context);
		int dp4 = tools.dip2px(context, 4);
		dp40 = tools.dip2px(context, 40);
		count = equids.length;
		listWidth = app.getUI().screenWidth*2/3;
		// Each row is 40dp tall and at most 8 rows are shown at once. The outer height adds pad
		// above and below the list.
		listHeight = dp40*Math.min(8, count);
		pad = dp4*2;
		this.equids=equids;
		this.equwifis = equwifis;
		this.context = context;
		this.parent = parent;
        llparams = new LinearLayout.LayoutParams(listWidth, listHeight+pad*2);
		setLayoutParams(llparams);
		setOrientation(VERTICAL);
		setPadding(pad, pad, pad, pad);
		
		listitems= new ArrayList<ListItem1>();	
		for(int i=0;i<equids.length;i++)
		{
		   ListItem1 listitem = new ListItem1();
		   listitem.title = equnames[i];
		   listitem.str1 = equids[i];
		   listitem.int1 = equwifis[i];
		   listitem.int2 = 0;
		   listitems.add(listitem);
		}		
		listview = new ListView1(context, R.layout.list_opendoor, listitems);
		llparams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, listHeight);
		listview.setLayoutParams(llparams);	
		listview.setCacheColorHint(0x88D1D1D1);
		addView(listview);
        
		// The parent's own children are hidden while the list is showing and made visible again on
		// release.
		for(int i=0;i<parent.getChildCount();i++)
		   parent.getChildAt(i).setVisibility(View.GONE);
		
		parent.setBackgroundResource(R.drawable.border_radius102);
		
		parent.setLongClickable(false);
	    parent.setClickable(false);
		parent.addView(this);
		// The listener is on the parent, so X and Y are in the parent's coordinates. The list
		// occupies Y from pad to pad+listHeight.
		parent.setOnTouchListener(new OnTouchListener() {				
			public boolean onTouch(View arg0, MotionEvent event) {				  			
				if (event.getAction()==MotionEvent.ACTION_MOVE) {
					setVerticalScrollBarEnabled(true);					

					int leftorright = 0;
					int pos = -1;

					// Any X past 40dp counts as the right side (1). Otherwise it is the left side
					// (0).
					if(event.getX()>dp40)
						leftorright = 1;

					// Above the list, it scrolls up one row, at most once every 200 ms. pos stays
					// -1, which clears the highlight.
					if(event.getY()<pad){	//向上翻页				
						if(System.currentTimeMillis()-lastScrolTime>200)					
							if(listview.getFirstVisiblePosition()-1>=0)
							{
								listview.setSelection(listview.getFirstVisiblePosition()-1);								
								lastScrolTime = System.currentTimeMillis();						
								app.log("下翻页");
							}
					}
					else if(event.getY()<pad+listHeight){
						// Picks the row under the finger. Example: pad 16, dp40 80 and Y 200 give
						// (200-16)/80 = 2, which is the third visible row.
						int t = (int) (event.getY()-pad)/dp40;						
						pos = t+listview.getFirstVisiblePosition();					
					}
					else{					
						// Below the list, it scrolls down one row under the same 200 ms limit. pos
						// stays -1 here as well.
						if(System.currentTimeMillis()-lastScrolTime>200)
							if(listview.getFirstVisiblePosition()+1<=count)
							{
								listview.setSelection(listview.getFirstVisiblePosition()+1);
								lastScrolTime = System.currentTimeMillis();
								app.log("下翻页");
							}
					}	

					// Only a change of row or side redraws: the old row goes back to 0, and the
					// new row gets the side plus 1.
					if(lastpos!=pos||lastleftorright!=leftorright){
						
						app.log(pos+"，"+leftorright);

						if(lastpos>-1) listitems.get(lastpos).int2 = 0;
						
						if(pos>-1) listitems.get(pos).int2 = leftorright+1;

						lastpos=pos;
						lastleftorright = leftorright;

						listview.refdata();

					}
				}
				else if (event.getAction()==MotionEvent.ACTION_UP) {
					// Release always restores the parent and drops this listener, whether or not a
					// door is then opened.
					parent.removeView(OpenDoorView.this);
					
					parent.setBackgroundResource(R.drawable.btn_style_opendoor_btn2);

					parent.setPadding(dp40/2, dp40/4, dp40/2, dp40/4);

					for(int i=0;i<parent.getChildCount();i++)
						parent.getChildAt(i).setVisibility(View.VISIBLE);			

					parent.setTag(R.id.tag_1,"1");
					parent.setClickable(true);
					parent.setLongClickable(true);
					parent.setOnTouchListener(null);
					
					if(lastpos>=0&&lastpos<count){
						// An open within 10 s of the last one shows a message and stops, leaving
						// the tag at "1".
						if(System.currentTimeMillis()-opendoor.lastopentime<10000){
							  menu.MsgBox(context, "提示", "您开门过于频繁，请稍后操作。", null);									
							   return false;
						}
						
						// Records the open time, sets the tag to "2" and starts the wave animation
						// on the activity before sending the request.
						opendoor.lastopentime = System.currentTimeMillis();

						parent.setTag(R.id.tag_1,"2");
						opendoor activity = (opendoor)context;
				        activity.waves =  MyAnimation.Wave(activity.img_anim1, activity.img_anim2, null);

						// Wifi is used only when the row has a wifi icon and the finger lifted on
						// the left side. The wave is stopped with code 4 on success and 6 on
						// failure, along with the device's name.
						if(equwifis[lastpos]!=R.drawable.blank&&lastleftorright==0)
							udpfunc.openDoorByWifiInThread(context, equids[lastpos], true,new udpfunc.onOpenDoorByWifiResult() {							
							public void onSuccess(String reason,String equid) {
								opendoor.stopWave(4,RecordType.getNameByEquid(equid,false));
							}							
							public void onFailed(String reason,String equid) {
								opendoor.stopWave(6, RecordType.getNameByEquid(equid,false));
							}
						});
						else
						   udpfunc.openDoorInServer(equids[lastpos]);	
					}
				}
				
				return false;
			}
		});
	}

}
