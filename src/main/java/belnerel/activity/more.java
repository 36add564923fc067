/*
 * Builds a service menu screen whose content depends on the "stype" intent extra: 0 selects one
 * set of entries and any other value selects the second. setData lays out a two-column grid of
 * large buttons and, below it, a bottom menu strip. Every button across both groups gets one
 * running index, stored as a string tag, so one handler, onBtnsClick, can route each tap by index
 * and stype. Taps open native pages or, through toWeb, a web page whose URL carries the user's
 * area, room and user name.
 */
package belnerel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.myView.BaseButton;
import wc.myView.BottomMenu;

public class more extends BaseActivity{
	/**
	 * Static reference to the last created instance, assigned in onCreate.
	 */
	static more instance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		instance=this;
		// Defaults to 0 when the extra is absent.
		stype=getIntent().getIntExtra("stype", 0);
		setFrame();
		setData();
		setHead();
		// refHead reads headattrs[0], so setData, which creates that array, must run before this
		// line.
		refHead(headattrs[0]);
	}
	
	//菜单类型:0物业服务，1公共服务
	int stype;
	/**
	 * 各页面数据
	 */
	void setData(){
		pagenum=1;
		headattrs=new HeadAttr[pagenum];
		for(int i=0;i<pagenum;i++){
			headattrs[i]=new HeadAttr();
			headattrs[i].iconame=new String[]{"back",null,"menu"};
			// servicename has two entries, so stype indexes it as 0 or 1.
			headattrs[i].title=servicename[stype];
		}
		if(stype==0){//物业服务
			btns1=new BtnAttr[]{
				new BtnAttr(tools.International("修"), 
						0xFF388FE8, 
						tools.International("快速报修<br/><font color=#aaaaaa>报修绝对速度</font>")),
				new BtnAttr(tools.International("投"), 
						0xFF1AB8EC, 
						tools.International("投诉<br/><font color=#aaaaaa> </font>")),
				new BtnAttr(tools.International("消"), 
						0xFFFF3300, 
						tools.International("消息<br/><font color=#aaaaaa>小区实时信息</font>")),
				new BtnAttr(tools.International("物"), 
						0xFF20B2AA, 
						tools.International("对讲<br/><font color=#aaaaaa>呼叫物业</font>"))
			};
			iconames=new String[]{"homemenu05","homemenu06","homemenu07","homemenu08"};
			titles=tools.International(new String[]{
					"缴费提醒","租售","托管","水电安装"
			});
			icocolors=new int[]{0xFF388FE8,0xFF1AB8EC,0xFFFF3300,0xFF20B2AA};
		}
		else{//公共服务
			btns1=new BtnAttr[]{
				new BtnAttr(tools.International("业"), 
						0xFFFF3300, 
						tools.International("业委会<br/><font color=#aaaaaa> </font>")),
				new BtnAttr(tools.International("居"), 
						0xFF1AB8EC, 
						tools.International("居委会<br/><font color=#aaaaaa> </font>")),
				new BtnAttr(tools.International("访"), 
						0xFF388FE8, 
						tools.International("访客登记<br/><font color=#aaaaaa> </font>")),
				new BtnAttr(tools.International("易"), 
						0xFF20B2AA, 
						tools.International("易办事<br/><font color=#aaaaaa> </font>"))
			};
			// In this branch the bottom menu icons are single characters passed through
			// International, not icon names as in the other branch.
			iconames=tools.International(new String[]{"智","购","异","家"});
			titles=tools.International(new String[]{
					"智能服务","小区购物","异常管理","智能家居"
			});
			icocolors=new int[]{0xFF388FE8,0xFF1AB8EC,0xFFFF3300,0xFF20B2AA};
		}
		int top=bodytop;
		
		btnindex=0;
		// In portrait a row is a quarter of the screen width; in landscape it is a third of the
		// screen height less two dp.
		int height_per_row=app.getInstance().ui.screenWidth/4;
		if(tools.isLANDSCAPE(this))//横向显示时，按屏幕高度分三行
			height_per_row=(app.getInstance().ui.screenHeight-2*dp1)/3;
		for(int i=0;i<btns1.length;i++){
			BaseButton img=new BaseButton(this);
			BaseButton.Attr btnAttr=img.getAttr();
			btnAttr.orientation=2;
			btnAttr.width=app.getInstance().ui.screenWidth/2;
			btnAttr.height=height_per_row;
			btnAttr.iconame=btns1[i].iconame;
			btnAttr.title=btns1[i].name;
			btnAttr.icocolor=btns1[i].icocolor;
			btnAttr.weight1=1f;
			btnAttr.weight2=1f;
			btnAttr.paddingweight=2.1f;
			img.setAttr(btnAttr);
			
			rlparams=new RelativeLayout.LayoutParams(btnAttr.width,btnAttr.height);
			// Lays the buttons out two per row with a 1dp gap: column is i%2, row is i/2. For i=3
			// the left margin is width+1dp and the top is height+1dp below top.
			rlparams.setMargins((btnAttr.width+tools.dip2px(this, 1))*(i%2), i/2*(btnAttr.height+tools.dip2px(this, 1))+top, 0, 0);
			img.setLayoutParams(rlparams);
			img.setImgPadding(0.5f);
			img.tv.setLineSpacing(0f, 1.2f);
			img.setImgPadding(5);
			img.tv.setPadding(tools.dip2px(this, 10), 0, 0, 0);
			rview.addView(img);
			img.setClickable(true);
			// The index is stored as a string tag and parsed back in the listener. This gives each
			// listener its own value, since a loop counter cannot be read inside the anonymous
			// class.
			img.setTag(R.id.tag_1, btnindex+"");
			img.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					onBtnsClick(Integer.parseInt(v.getTag(R.id.tag_1).toString()));
					
				}
			});
			btnindex++;
		}
		// Moves below the two grid rows and their gaps, assuming the four grid buttons fill
		// exactly two rows.
		top+=(height_per_row)*2+tools.dip2px(this, 2);
		BottomMenu menu=new BottomMenu(this);
		BottomMenu.Attr attr= menu.getAttr();
		attr.height=height_per_row;
		attr.width=app.getInstance().ui.screenWidth;
		attr.num=4;
		attr.widths=new int[]{attr.width/4,attr.width/4,attr.width/4,attr.width/4};
		attr.textcolor=app.getInstance().ui.textcolor_deep;
		attr.textsize=app.getInstance().ui.textsize;
		attr.iconames=iconames;
		attr.titles=titles;
		attr.icocolors=icocolors;
		attr.weight1=2f;
		rlparams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,attr.height);
		rlparams.setMargins(0, top,0,0);
		menu.setLayoutParams(rlparams);
		menu.setAttr(attr);
		rview.addView(menu);
		
		BaseButton[] btns=menu.btns;
		for(int i=0;i<btns.length;i++){
			// Continues the same counter, so with four grid buttons the menu entries get indices 4
			// and up, matching cases 4 to 7 in onBtnsClick.
			btns[i].setTag(R.id.tag_1, btnindex+"");
			btns[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBtnsClick(Integer.parseInt(v.getTag(R.id.tag_1).toString()));
				}
			});
			btnindex++;
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.headleft:
			finish();
			// Closes this page with a slide-out-to-the-right animation.
			overridePendingTransition(R.anim.none,R.anim.slide_out_right);
			break;
		}
	}
	
	/**
	 * Indices 0 to 3 are the grid buttons and 4 to 7 the bottom menu entries, read together with
	 * stype. Indices outside these cases, and stype values other than 0 and 1, do nothing.
	 */
	public void onBtnsClick(int btnindex) {
		if(stype==0){
			switch(btnindex){
			case 0://快速报修
				super.toPage(this,repair.class);
				break;
			case 1://投诉
				// Opens the same page as case 0 but passes type 1.
				Intent intent=new Intent(this,repair.class);
				intent.putExtra("type", 1);
				startActivity(intent);
				app.pageAnim(this);
				break;
			case 2://消息
				toPage(this,record_.class);
				// Replaces the transition used when this page opens with a slide in from the left.
				overridePendingTransition(R.anim.slide_in_left,R.anim.none);
				break;
			case 3://呼叫物业
				super.toPage(this,callto.class);
				break;
			case 4://缴费提醒
				toWeb(0,4,"缴费提醒");
				break;
			case 5://租售
				toWeb(0,5,"租售");
				break;
			case 6://托管
				toWeb(0,6,"托管");
				break;
			case 7://水电安装
				toWeb(0,7,"水电安装");
				break;
			}
		}
		else if(stype==1){
			switch(btnindex){
			case 0://业委会
				toWeb(1,0,"业委会");
				break;
			case 1://居委会
				toWeb(1,1,"居委会");
				break;
			case 2://访客登记
				super.toPage(this,visitorList.class);
				break;
			case 3://易办事
				toWeb(1,3,"易办事");
				break;
			case 4://智能服务
				super.toPage(this,alarmGate.class);
				break;
			case 5://小区购物
				String params=web_o2o.getO2OParams();
				String url="http://203.0.113.10:8888/o2o_web//html/local/local.html"+params;
				
				Intent intent=new Intent(this,web_o2o.class);
				intent.putExtra("url", url);
				startActivity(intent);
				app.pageAnim(this);
				break;
			case 6://异常管理
				toWeb(1,6,"异常管理");
				break;
			case 7://智能家居
				toWeb(1,7,"智能家居");
				break;
			}
		}
	}
	
	/**
	 * page is the stype value and index the tapped button index, both sent as query parameters
	 * along with the area, room and user name from Pub's sysInfo. name becomes the title of the
	 * opened page.
	 */
	void toWeb(int page,int index,String name){
		Intent intent=new Intent(this,web0.class);
		intent.putExtra("url", "http://"+Pub.getData().sysInfo.server+"/wap/more.aspx?p="+page+"&i="+index
				+"&areaid="+Pub.getData().sysInfo.areaid+"&roomid="+Pub.getData().sysInfo.roomid
				+"&username="+Pub.getData().sysInfo.username);
		intent.putExtra("title", name);
		startActivity(intent);
		app.pageAnim(this);
	}
	
	
	/**
	 * Running counter used only while setData assigns tags; it equals the total button count once
	 * setData finishes.
	 */
	int btnindex=0;
	static class BtnAttr{
		public String name;
		public String iconame;
		public int icocolor;
		/**
		 * Arguments come in the order icon, colour, name. In setData the icon is a single
		 * character and the name is HTML with a grey subtitle line.
		 */
		public BtnAttr(String iconame,int icocolor,String name){
			this.name=name;
			this.iconame=iconame;
			this.icocolor=icocolor;
		}
	}
	BtnAttr[] btns1;
	String[] iconames,titles;
	int[] icocolors;
	String[] servicename=tools.International(new String[]{"物业服务","公共服务"});
}
