/*
 * Keeps the app's process-wide state in one static instance: version info, default remote-target
 * settings, system settings from the sysinfo and sysinfo2 SQLite tables, the door-unit list and
 * per-area record counts. getData builds that instance in a fixed order: app version, remote
 * defaults, request and database helpers, then settings, door list and record counts. The order
 * matters because the door and count queries filter by the area id that the settings load
 * supplies. Every query goes through the shared sqler helper, and each new query replaces its
 * cursor, so rows must be read before the next query runs. inisql and iniSysInfo create folders,
 * tables and default settings, and appRunTag records the installed version and refreshes launcher
 * shortcuts after an upgrade.
 */
package belnerel.wc.newhome;

import android.R;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pub {
	
	String TAG="Pub";//调试日志标识
	public DatabaseOpenHelper sqler;//sqlite操作类
	/**
	 * The shared instance. getInstance and getData create it on first use, and getData(true)
	 * throws it away and builds a new one.
	 */
	public static Pub instance;//单例
	
	/**
	 * Set to 1 while getData builds the instance and set back to 0 only after the last load step
	 * returns.
	 */
	public static int isLoadingData=0;//标识正在加载数据
	
	//全局属性
	public classes.AppInfo appInfo;
	public classes.RemoteInfo remoteInfo;
	public classes.SystemInfo sysInfo;
	public classes.Services services;
	public classes.CardHolder[] cardHolders;
	public classes.WIFIList[] wifilist;
	public classes.bluetoothList[] bluetoothlist;
	public ArrayList<classes.RecordNum> recordNums;
	public classes.Equtype[] equtyps;
	public R.menu[] menus;
	public HttpRequest httpRequest;
	
	//数据表定义
	public static classes.Table[] tables ={
		new classes.Table("sysinfo",new String[]{"pname","pvalue"},"CREATE TABLE sysinfo(pname varchar(50) PRIMARY KEY,pvalue varchar(50))"),//记录程序基本参数
		new classes.Table("sysinfo2",new String[]{"pname","pvalue"},"CREATE TABLE sysinfo2(pname varchar(50) PRIMARY KEY,pvalue varchar(1000))"),//记录程序基本参数
		new classes.Table("opendoor",new String[]{"areaid","equid","equname" },
				"CREATE TABLE opendoor(areaid integer,equid varchar(40),equname varchar(40),primary key (areaid,equid))"),//门禁
		new classes.Table("opendoordb",new String[]{"areaid","equid","wifidb","bluetoothdb" },
				"CREATE TABLE opendoordb(areaid integer,equid varchar(40),equname varchar(40),wifidb int,bluetoothdb int,primary key (areaid,equid))"),//wifi数据强度
		new classes.Table("recordnum",new String[]{"areaid","recordtype","num" },
				"CREATE TABLE recordnum(areaid integer,recordtype integer,num integer,primary key (areaid,recordtype))"),//record记录数
		new classes.Table("record",new String[]{"areaid","stime","etime","recordtype","from1","from2","to1","to2","result","note1"},
				"CREATE TABLE record (areaid integer,stime datetime,etime datetime,recordtype integer,from1 varchar(40),from2 varchar(40),to1 varchar(40),to2 varchar(40),result varchar(40),note1 text,primary key (areaid,stime,recordtype,from1) )" ),
				//主键前四列
		new classes.Table("recordnum",new String[]{"areaid","recordtype","num" },
				"CREATE TABLE recordnum(areaid integer,recordtype integer,num integer,primary key (areaid,recordtype))"),
		new classes.Table("call_record",new String[]{"areaid","stime","ctype","isjieting","equid","time1","time2" },
				"CREATE TABLE call_record(areaid integer,stime datetime,ctype integer,isjieting integer,equid string,time1 integer,time2 integer,primary key (areaid,stime))"),
		new classes.Table("contacts",new String[]{"areaid","equid","name","phone" },
				"CREATE TABLE contacts(areaid integer,equid varchar(20),name varchar(20),phone varchar(20),primary key (areaid,equid))"),
		new classes.Table("myequs",new String[]{"id","id2","parent","areaid","type","name","stime","gssid","cid","curl","note" },
				"CREATE TABLE myequs(id INTEGER PRIMARY KEY AUTOINCREMENT,id2 integer,parent integer,areaid integer,type char(1),name varchar(20),stime datetime,gssid varchar(20),cid varchar(20),curl varchar(50),note varchar(50) )"),
		new classes.Table("redpackets",new String[]{"id","modelid","shopid","type","money","range","condition","sdate","edate","statu","stime","shopname" },
				"CREATE TABLE redpackets(id char(36) PRIMARY KEY,modelid integer,shopid integer,type char(1),money float,range varchar(200),condition varchar(50),sdate datetime,edate datetime,statu varchar(10),stime datetime,shopname varchar(50))"),
		new classes.Table("areas",new String[]{"areaid","areaname" },
				"CREATE TABLE areas(areaid integer PRIMARY KEY, areaname varchar(50))"),
				//wifi配置定时开门参数
		new classes.Table("wifiopendoor",new String[]{"id","isvalid","stime","etime","weeks","times","timeout" },
						"CREATE TABLE wifiopendoor(id INTEGER PRIMARY KEY AUTOINCREMENT,isvalid char(1),stime varchar(10),etime varchar(10),weeks varchar(10),times integer,timeout integer)")
	};
	
  /**
   * Searches by exact name and returns the first match, or null if there is none. recordnum is
   * declared twice with the same definition, so the first entry is returned. Callers such as
   * sqlread and iniSysInfo call CreatTable on the result without a null check.
   */
  public static classes.Table getTableByName(String tablename){
	  for(int i=0;i<tables.length;i++){
		  if(tables[i].tablename.equals(tablename))
			  return tables[i];
	  }
	 return null;
  }
 

//判断全局数据是否已加载
  public static boolean isRuning(){
	  // Returns true only after getData has loaded settings and the door list. getInstance alone
	  // leaves sysInfo and wifilist null.
	  if(instance==null||instance.sysInfo==null||instance.wifilist==null){
		  return false;
	  }
	  return true;
  }
  
  /**
   * Builds the instance without reading the database. If this runs first, a later getData()
   * returns the same unloaded instance, and only getData(true) will load it.
   */
  public static Pub getInstance(){
	  if (instance == null) {
		 instance = new Pub();
		  instance.setAppInfo();
		  instance.setRemoteInfo();
	      instance.httpRequest=new HttpRequest(); 
	      instance.sqler = new DatabaseOpenHelper();
	      
	  }
	  return instance;
  }

  public static Pub getData(){
		return getData(false);
	  }
  /* 获取全局数据，数据初始化*/
	  public static Pub getData(boolean re){
		  if (instance == null||re) {
			  app.log("getData1");
			  isLoadingData=1;
			  // Clearing the instance before the rebuild means nothing below can reach the old
			  // object through the static field.
			  if(re)instance=null;
			   app.log("getData2");
			  instance = new Pub();
			   app.log("getData3");
			  instance.setAppInfo();
			   app.log("getData4");
			  instance.setRemoteInfo();
			   app.log("getData5");
		      instance.httpRequest=new HttpRequest();   
		      app.log("getData6");
		      instance.sqler = new DatabaseOpenHelper();
		      app.log("getData7");
		      // The instance is already assigned at this point, so the Pub.getData() calls inside
		      // readSysInfo (through sqlread) return this half-built object and do not start a
		      // second load. readSysInfo must run before the next two calls because they read
		      // sysInfo.areaid.
		      instance.readSysInfo();
		      app.log("getData8");
		      instance.readOpendoorInfo(0);
		      app.log("getData9");
		      instance.readRecordNum();
		      app.log("getData10");
		      isLoadingData=0;
		  }
		  return instance;
	  }
	  
	  /**
	   * Any exception from the first attempt is taken to mean the table is missing. The table is
	   * created from its definition in tables and the query is retried once. A second failure
	   * reaches the caller. The returned cursor belongs to the shared helper and is replaced by
	   * the next query.
	   */
	  public static Cursor sqlread(String tablename,String sql){
		  try {
			    
			    Pub.getData().sqler.open(tablename, 1);
				Pub.getData().sqler.rsqlr(sql);
			} catch (Exception e1) {
				//表不存在时先建表再读取
				Pub.getData();
				Pub.getTableByName(tablename).CreatTable();
				Pub.getData().sqler.open(tablename, 1);
				Pub.getData().sqler.rsqlr(sql);
			}
		 return Pub.getData().sqler.cursor; 
	  }
	
 
  //程序刚打开，程序数据初始化，
   /*程序启动，只调用读取流程*/
  public  int appRunTag(){
	  // Replaces the helper on the shared instance. The unqualified sqler below is the same object
	  // only when this method is called on that instance.
	  instance.sqler = new DatabaseOpenHelper();
	  int runtag=0;
	  try {
		  sqler.open("sysinfo",1);
		  sqler.rsqlr("select pvalue from sysinfo where pname='ver'");
		 
		  if(sqler.cursor.moveToNext())
		  {
			  // Compares versions as floats. For example, a stored "2.01" with an installed 2.02
			  // updates the row to 2.02, refreshes shortcuts and, because the installed version is
			  // exactly 2.02, creates the redpackets table. An equal or newer stored version
			  // changes nothing.
			  if(Float.parseFloat(sqler.cursor.getString(0))<appInfo.localVersion){
				  sqler.sqlexe("update sysinfo set pvalue='"+appInfo.localVersion+"' where pname='ver'");
				  refShortcut();
				  if(2.02f==appInfo.localVersion){
					  for(int i=0;i<tables.length;i++){
						  if("redpackets".equals(tables[i].tablename)){
							  tables[i].CreatTable();
							  break;
						  }
					  }
					 
				  }
			  }
		  
		  }else{
			  // With no ver row, the current version is recorded and no upgrade steps run.
			  sqler.sqlexe("insert into sysinfo values('ver','"+appInfo.localVersion+"')");
		  }
		  
	} catch (Exception e) {
		// Any failure makes the method return -1; otherwise it returns 0.
		runtag=-1;
		app.log(TAG, e.toString());
	}
	  app.log(TAG, "runtag="+runtag);
	 return runtag;
  }

  /**
   * Returns the first running process whose name contains "launcher", or null when none matches.
   */
  private static String getLauncherPkgName(Context context) {
	    ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> mRunningProcess = mActivityManager.getRunningAppProcesses();
	    for (ActivityManager.RunningAppProcessInfo amProcess : mRunningProcess) {
	    	String pkg =amProcess.processName;
	    	Log.v("wc_UI", "launcherPkg =  "+pkg);
	        if (pkg.contains("launcher")) {
	        	Log.v("wc_UI", "launcherPkg =  "+pkg);
	            return pkg;
	        }
	    }
	    return null;
	}
  
  //刷新书面快捷方式，处理升级
  public static void refShortcut(){
	  try{
		  //动态获取
		  String lancherpkg=Pub.getLauncherPkgName(app.getInstance());
			String url="content://"+lancherpkg+".settings/favorites?notify=true";
	 		ContentResolver resolver =app.getInstance().getContentResolver();
	 		// Deletes the rows in the launcher's favorites provider whose icon resource equals the
	 		// given name. Any failure here or in the broadcast below is only logged, so startup
	 		// goes on.
	 		resolver.delete(Uri.parse(url), "iconResource=?",new String[] { "belnerel.wc.myehome:drawable/btn_unlock" });
	 		deleteShortCut("23423424234");
	  }catch(Exception e){
		  Log.v("wc_UI", e.toString());
	  }
  }
  
  
  
  /**
   * Asks the launcher to remove a shortcut. The inner intent describes the shortcut to remove:
   * this app's MainActivity with the door and tag extras, together with its name and the unlock
   * icon.
   */
  public static void deleteShortCut(String shortcutName){
	  	Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT"); 

		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN); 
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER); 
		shortcutIntent.setComponent(new ComponentName(app.getInstance().getPackageName(),MainActivity.class.getName())); 
		shortcutIntent.putExtra("door","");
		shortcutIntent.putExtra("tag", 11);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent); 
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName); 
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(app.getInstance(),belnerel.wc.wjy.R.drawable.btn_unlock)); 
		app.getInstance().sendBroadcast(shortcut); 
		Log.v("wc_UI", "移除快捷方式"+shortcutName);
	}
  
  //读取记录条数
  public  void readRecordNum(){
	  sqler.open("opendoor", 1);
	  // Only the current area's counts are read, ordered by record type. The list is always
	  // replaced, and it is empty when there are no rows.
	  sqler.rsqlr("select recordtype,num from recordnum where areaid="+sqlText(instance.sysInfo.areaid)+" order by recordtype" );
	  recordNums=new ArrayList<classes.RecordNum>();
	  if(sqler.cursor.getCount()>0){
		 while(sqler.cursor.moveToNext())
		 {
			  classes.RecordNum recordnum =new classes.RecordNum();
			  recordnum.recordtype=sqler.cursor.getInt(0);
			  recordnum.num=sqler.cursor.getInt(1);
			  // Loaded rows start out marked as unchanged.
			  recordnum.ischanged=false;
			  recordNums.add(recordnum);
		 }
	  }
 }
  
  /*从sqlite读取门口机wifi信息，来填充wifi列表 */
  /*tag==0时重置lastopentime */
  public void readOpendoorInfo(int tag){
	  try{
	  sqler.open("opendoor", 1);
	  // The left join keeps doors that have no strength row in opendoordb.
	  sqler.rsqlr("select a.equid,a.equname,b.wifidb from opendoor a left join opendoordb b on a.areaid=b.areaid and a.equid=b.equid where a.areaid="
			  +sqlText(instance.sysInfo.areaid)+" order by a.equid" );
	  }
	  catch(Exception e){
		  // If the join fails, the plain door list is read instead, with a fixed strength of -60
		  // for every door.
		  sqler.open("opendoor", 1);
		  sqler.rsqlr("select equid ,equname,-60 from opendoor where areaid="
					  +sqlText(instance.sysInfo.areaid)+"  order by equid " );
		  }
	 
	  int p=0;
	  if(sqler.cursor.getCount()>0){
		 wifilist = new classes.WIFIList[sqler.cursor.getCount()];
       while (sqler.cursor.moveToNext())
		{
			  wifilist[p]=new classes.WIFIList();
			  wifilist[p].equid=sqler.cursor.getString(0);
			  wifilist[p].name=sqler.cursor.getString(1);
		      // An empty display name falls back to the device id.
		      if("".equals(wifilist[p].name)){
		    	  wifilist[p].name=wifilist[p].equid;
			  }
			  //wifi的ssid规定为10位设备号，不够则后补0
			  wifilist[p].ssid=sqler.cursor.getString(0);
			  // Pads the SSID with zeros on the right to 10 characters. For example, "12345"
			  // becomes "1234500000".
			  while(wifilist[p].ssid.length()<10){
				  wifilist[p].ssid+="0";
			  }
			  try{
			  wifilist[p].opendb=sqler.cursor.getInt(2);
			  }catch(Exception e){
				  wifilist[p].opendb=-60;
			  }
			  
			  // A strength of zero or higher, like a failed read, is replaced by -60, so opendb is
			  // always negative.
			  if(wifilist[p].opendb>=0){
				  wifilist[p].opendb=-60;
			  }
			  // With tag 0 the last-open time is set 100 seconds in the past. Any other tag leaves
			  // it as the new object initialises it.
			  if(tag==0){
			  //查询opendb时,减冷却时间
			  wifilist[p].lastopentime=(int)(System.currentTimeMillis()/1000)-100;
			  }
			  
			  // -200 stands for "no signal seen yet" until a scan reports one.
			  wifilist[p].lastRSSI=-200;
			  wifilist[p].password="0123456789";//密码暂时写死
			  p=p+1;
		}
	  }else{
		  // With no authorised doors, a single placeholder entry named 未授权 is used.
		  // CheckOpendoorInfo recognises it by that name.
		  wifilist=new classes.WIFIList[1];
		  wifilist[0]=new classes.WIFIList();
		  wifilist[0].equid="";
		  wifilist[0].name="未授权";
		  wifilist[0].ssid="";
		  wifilist[0].opendb=-60;
	  }
  }
  
  
	
/**对比开门权限是否变化*/
  public void CheckOpendoorInfo(JSONObject json){
	  JSONArray   jsArray;
	  try {
		  jsArray = json.getJSONArray("opendoor");
		  if(jsArray.length()==wifilist.length){
				boolean isChange=false;
		  for(int i=0;i<jsArray.length();i++){
			  JSONObject obj=(JSONObject)jsArray.get(i);
			  String newequname=obj.getString("equname");
			  if("".equals(newequname)){
				  newequname=obj.getString("equid");
			  }
		     if(!( wifilist[i].equid.equals(obj.getString("equid"))&&wifilist[i].name.equals(newequname))){
		        isChange=true;
				  break;
			  }
		  }
		  if(isChange){
			  app.alert("门口机权限已改变");
			  readOpendoorInfo(1);//开门权限变化后重新读取本地门口机列表
		  }
		  }else{
		  //有变化,未授权没处理
			  if(!(jsArray.length()==0&&wifilist.length==1&&"未授权".equals(wifilist[0].name))){
				  
					  app.alert("门口机权限已改变");
					  readOpendoorInfo(1);//开门权限变化后重新读取本地门口机列表
				 
			  }
		  }
	} catch (JSONException e) {
		
		e.printStackTrace();
	}
  }
  
  //读取参考时间
  public void readSysInfoReftime(int areaid){
	  // Default used when there is no row or the query fails.
	  instance.sysInfo.lastRefTime="2014-1-1 11:11:11";
	  try {
		  sqler.open("sysinfo",1);
		  // With areaid 5 this looks up pname 'reftime5'. Column 1 is pvalue, because the table's
		  // columns are pname and pvalue.
		  sqler.rsqlr("select * from sysinfo where pname='reftime"+areaid+"'");
		
		 if( sqler.cursor.moveToNext())
		 {
			 instance.sysInfo.lastRefTime=sqler.cursor.getString(1);	  
		}
	} catch (Exception e) {}
  }
  
  
  
  
  //读取数据库配置文件
   public  int readSysInfo(){
	   try {
		  sqler.open("sysinfo",1);
		  sqler.rsqlr("select * from sysinfo order by pname");
		  instance.sysInfo=new classes.SystemInfo();
		  // Defaults that the stored rows may override.
		  instance.sysInfo.lastRefTime="2014-1-1 11:11:11";
		  instance.sysInfo.openfirst="2";
		  instance.sysInfo.recordauto=0;
		  while (sqler.cursor.moveToNext())
			{
			   
				  // Rows arrive sorted by pname, so the 'areaid' row reaches setValue before any
				  // 'reftime' row is matched against sysInfo.areaid.
				  if (sqler.cursor.getString(0).equals("reftime"+instance.sysInfo.areaid)){
					  sysInfo.lastRefTime=sqler.cursor.getString(1);
				  }
				  else if(sqler.cursor.getString(0).equals("mic")){
					  // Clamps to the range -12..12; for example, a stored 20 becomes 12. If the
					  // value does not parse, the rest of this block is skipped and the exception
					  // is swallowed below.
					  sysInfo.mic=Integer.parseInt(sqler.cursor.getString(1));
					  if(sysInfo.mic>12)sysInfo.mic=12;
					  else if(sysInfo.mic<-12)sysInfo.mic=-12;
				  }else if(sqler.cursor.getString(0).equals("speaker")){
					  sysInfo.speaker=Integer.parseInt(sqler.cursor.getString(1));
					  if(sysInfo.speaker>12)sysInfo.speaker=12;
					  else if(sysInfo.speaker<-12)sysInfo.speaker=-12;
				  }
				  else{
					   sysInfo.setValue(sqler.cursor.getString(0),sqler.cursor.getString(1));//其他情况常规赋值
				  }
			}
		  // Applies the ad file-type default only when no row set it.
		  if(sysInfo.advnames==null){
			  sysInfo.advnames="3|6|7|8|9";//初始化广告文件类型
		  }
		  // The server address is fixed on every load, whatever the table holds.
		  instance.sysInfo.server="203.0.113.10";//服务器ip是固定的
		  // Concatenates the values. For example, roomid 9999010101 and subequno 1 give
		  // "S99990101011".
		  sysInfo.equid="S"+sysInfo.roomid+sysInfo.subequno;
		  // Runtime connection state restarts from scratch on every load.
		  sysInfo.reporttime=10;
		  sysInfo.serverConfirm=null;
		  sysInfo.online=false;
		  sysInfo.online2=false;
		  sysInfo.isTiaoshi=0;//测试开关
		  sysInfo.lastReportReply=0;
		  
		  
	} catch (Exception e) {}
	   
	   try {
			 // sysinfo2 is read after sysinfo, so a name present in both takes its sysinfo2 value.
			 // sqlread creates the table if it is missing.
			 sqlread("sysinfo2","select * from sysinfo2 order by pname");
			  while (sqler.cursor.moveToNext())
				{
				  
					   sysInfo.setValue(sqler.cursor.getString(0),sqler.cursor.getString(1));//其他情况常规赋值
				}
			  
			  return 1;
		} catch (Exception e) {}
	   // Returns 1 on every path, including failures.
	   return 1;
   }
  
  public  void setSysInfo(String pname,String pvalue){
	  instance.sqler.open("sysinfo",1);
	  // Inserts or overwrites by the primary key pname. It does not update the in-memory sysInfo.
	  instance.sqler.sqlexe("insert or replace into sysinfo values("+sqlText(pname)+","+sqlText(pvalue)+")");
	
  }
  
  public  void setSysInfo2(String pname,String pvalue){
	  instance.sqler.open("sysinfo2",1);
	  // Same as setSysInfo, but sysinfo2 allows values up to 1000 characters instead of 50.
	  instance.sqler.sqlexe("insert or replace into sysinfo2 values("+sqlText(pname)+","+sqlText(pvalue)+")");
	
  }
  
  //将值转为带引号的SQL字符串常量
  private static String sqlText(Object value){
	  // Quotes the value and doubles any single quote inside it, so O'Hara becomes 'O''Hara'. A
	  // null becomes the text 'null'.
	  return DatabaseUtils.sqlEscapeString(String.valueOf(value));
  }
  
  //设置app的版本信息
  public  int setAppInfo(){
	  appInfo = new classes.AppInfo();
	  try {
		PackageInfo pi=app.getContext().getPackageManager().getPackageInfo(app.getInstance().getPackageName(), 0); 
		  // For example, versionName "2.02" gives 2.02f. If the package lookup fails, the trace is
		  // printed and AppInfo's default value stays.
		  appInfo.localVersion=Float.parseFloat(pi.versionName);
	} catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
	}
	return 1;
  }
 
  
  public  void setRemoteInfo(){
	  // Fixed starting values: no remote device or keyboard selected, timers and status zeroed,
	  // and a fresh avFun.
	  remoteInfo = new classes.RemoteInfo();
	  remoteInfo.equid = "";
	  remoteInfo.ip = "238.9.9.1";
	  remoteInfo.port = 8302;
	  remoteInfo.keyboard_equid="";
	  remoteInfo.keyboard_equtype="M";
	  remoteInfo.keyboard_isWatch=false;
	  remoteInfo.lasttime=0;
	  remoteInfo.time=0;
	  remoteInfo.statu=0;
	  remoteInfo.avfun=new avFun();
	 
  }
 
  public  void inisql(){
	  // mkdirs also creates any missing parent folders.
	  File filedebug = new File("/sdcard/ehome/");
      if (!filedebug.exists()) {
      	filedebug.mkdirs();
      }
	  File filededir = new File("/sdcard/ehome/img");
      if (!filededir.exists()) {
      	filededir.mkdirs();
      }
      /*
      要注意的是，sdcard才能访问，像/sdcard/ehome/img/visitor，不能访问/ehome/img/visitor*/
      filededir = new File("/sdcard/ehome/img/visitor");
    
      if (!filededir.exists()) {
      	filededir.mkdirs();
      }
      else{
      	//如果存在, 删除它，这样可以减少处理量
      	delete(filededir);
      	filededir.mkdirs();
      }
      //投票
      filededir = new File("/sdcard/ehome/img/vote");
      if (!filededir.exists()) {
      	filededir.mkdirs();
      }
      //报修
      filededir = new File("/sdcard/ehome/img/repair");
      if (!filededir.exists()) {
      	filededir.mkdirs();
      }
      //广告夹
      filededir = new File("/sdcard/ehome/img/ad");
      if (!filededir.exists()) {
       	filededir.mkdirs();
       }
      
      //通用背景文件夹/sdcard/ehome/img/s/img  存放默认图片
      filededir = new File("/sdcard/ehome/img/s");
      if (!filededir.exists()) {
      	filededir.mkdirs();
      }
      filededir = new File("/sdcard/ehome/img/s/img");
      if (!filededir.exists()) {
      	filededir.mkdirs();
      }
      filededir = new File("/sdcard/ehome/img/standby");
      if (!filededir.exists()) {
      	filededir.mkdirs();
      }
	  // The settings table and its default rows come first. The loop then creates every other
	  // table, and recordnum's creation runs twice because it is declared twice.
	  iniSysInfo();	
	  //对除sysinfo外所有的表建表
	  for(int i=0;i<tables.length;i++){
		  if(!"sysinfo".equals(tables[i].tablename)){
			  tables[i].CreatTable();    
		  }
	  }
	 
	  
	 
  }
  
  //参数初始化的较为复杂，独立出来
  public  void iniSysInfo(){
	  app.log(TAG,"sql begin");
	  // Plain inserts, so these defaults are meant for an empty table.
	  getTableByName("sysinfo").CreatTable();  
	  sqler.sqlexe("insert into sysinfo values('roomid','9999010101')");
	  sqler.sqlexe("insert into sysinfo values('equip','192.168.1.155')");
	  sqler.sqlexe("insert into sysinfo values('subequno','1')");
	  sqler.sqlexe("insert into sysinfo values('server','"+"203.0.113.10"+"')");
	  sqler.sqlexe("insert into sysinfo values('serverLan','"+"192.168.1.71"+"')");
	  sqler.sqlexe("insert into sysinfo values('serverWan','"+"203.0.113.10"+"')");
	  // -1 means no area has been chosen yet.
	  sqler.sqlexe("insert into sysinfo values('areaid','-1')");
	  sqler.sqlexe("insert into sysinfo values('areaname','')");
	  sqler.sqlexe("insert into sysinfo values('username','')");
	  sqler.sqlexe("insert into sysinfo values('mic','0')");
	  sqler.sqlexe("insert into sysinfo values('speaker','0')");
	  sqler.sqlexe("insert into sysinfo values('udpMode','0')");
	  sqler.sqlexe("insert into sysinfo values('codeMode','1')");
	  
	  sqler.sqlexe("insert into sysinfo values('SYN','123456')");
	  sqler.sqlexe("insert into sysinfo values('langue','1')");
	  sqler.sqlexe("insert into sysinfo values('menuPos','1')");
		sqler.sqlexe("insert into sysinfo values('keepService','1')");
		sqler.sqlexe("insert into sysinfo values('sound_ring','1')");
		sqler.sqlexe("insert into sysinfo values('sound_notice','1')");
		sqler.sqlexe("insert into sysinfo values('sound_key','1')");
	  sqler.sqlexe("insert into sysinfo values('HF','0')");
	  
	  sqler.sqlexe("insert into sysinfo values('talk_mode','0')");
	  sqler.sqlexe("insert into sysinfo values('lastRefTime','2000-11-11 01:01:01')");//刷新记录时间存入数据库
	  sqler.sqlexe("insert into sysinfo values('lastRefTime2','2000-11-11 01:01:01')");
	  sqler.sqlexe("insert into sysinfo values('video','1')");
	  sqler.sqlexe("insert into sysinfo values('dndst','0')");
	  sqler.sqlexe("insert into sysinfo values('bluetooth','0')");
	  sqler.sqlexe("insert into sysinfo values('wifi','0')");
	  sqler.sqlexe("insert into sysinfo values('password','')");
	  sqler.sqlexe("insert into sysinfo values('name','')");
	  sqler.sqlexe("insert into sysinfo values('phone','')");
	  sqler.sqlexe("insert into sysinfo values('uid','')");
	 
	  // Storing the installed version means appRunTag finds no upgrade on the next start.
	  sqler.sqlexe("insert into sysinfo values('ver','"+appInfo.localVersion+"')");
	   //默认参数，使用后修改
	  sqler.sqlexe("insert into sysinfo values('localmac','00:00:00:00:00:00')");
	  // A stored 1 here takes precedence over readSysInfo's default of "2".
	  sqler.sqlexe("insert into sysinfo values('openfirst','1')");
	 app.log(TAG,"sql end");
  }
  
  
	//递归方式删除所有的临时文件，清空系统缓存
	  public static void delete(File file){
			// Removes a file directly. A directory is emptied depth-first and then removed, and a
			// null listing counts as empty. A path that does not exist is left alone.
			if (file.isFile()) {
				file.delete();
				return;
			}
			if(file.isDirectory()){
				File[] childFile = file.listFiles();
				if (childFile == null || childFile.length == 0) {
					file.delete();
					return;
				}
				for (int i = 0; i < childFile.length; i++) {
					delete(childFile[i]);
				}
				file.delete();
			}
		}
  
}
