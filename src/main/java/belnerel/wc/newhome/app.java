/*
 * Process-wide application object: onCreate sets the static instance, Pub data, phone info and
 * image loader, starts a two-process daemon client when the stored keepService value is "1", and
 * then starts analytics. Its main-thread handler is the hub that other code reaches through
 * sendmsg. Message codes show toasts, end the process, broadcast to myService, refresh area data,
 * raise notices, open the record or call screens and step the image queue. Images load one at a
 * time from a static queue of ImageViews, driven by listener callbacks and by a watchdog thread
 * that drops stalled URLs. Sound, logging and copying an asset into private storage complete it.
 */
package belnerel.wc.newhome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.marswin89.marsdaemon.DaemonClient;
import com.marswin89.marsdaemon.DaemonConfigurations;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.HttpClientImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import belnerel.activity.call;
import belnerel.activity.record_;
import belnerel.activity.wifiopentime;
import belnerel.service.AppWidget;
import belnerel.service.Receiver1;
import belnerel.service.Receiver2;
import belnerel.service.Service1;
import belnerel.service.Service2;
import belnerel.service.myService;
import belnerel.wc.wjy.R;

import wc.list.ListView2;

@SuppressLint("NewApi") 
public class app extends Application {
	
	/**
	 * Set first thing in onCreate; sendmsg and log check it for null, but getContext and getUI
	 * expect it to be set.
	 */
	public static app instance;
	/**
	 * Prefix of both daemon process names built in createDaemonConfigurations.
	 */
	public static String PACKAGENAME="belnerel.wc.wjy";
	public NotificationManager nm;
	public  Activity curActivity=null;
	private static Context context;
	public static com.nostra13.universalimageloader.core.ImageLoader imageLoad;
	private DaemonClient mDaemonClient;
	/**
	 * Captures when this class was loaded, in epoch milliseconds.
	 */
	public static long runtime=System.currentTimeMillis();
	/**
	 * Opened by the first debug call and then kept open, so later debug lines append to the same
	 * stream.
	 */
	public static FileOutputStream fs=null;
	public static app getInstance(){
		return instance;
	}
	public static Pub pub=null;
	public static Udp udp;
	/**
	 * The first call creates and starts a Udp on the application context; later calls return that
	 * same object.
	 */
	public static Udp getUdp(){
		if(udp==null){
			udp=new Udp(getContext());
			udp.start();
		}
		return udp;
	}
	
	/**
	 * Time of the last 302 notice, used to hold back area refreshes that come within 2000 ms of
	 * each other.
	 */
	long lastnotice;
	public classes.PhoneInfo ui;//手机信息
	public static classes.PhoneInfo getUI(){
		return app.getInstance().ui;
	}
	SoundPool sp;
	/**
	 * Maps sound numbers 1 to 5 to SoundPool sample ids; iniSound fills it, and playSound and
	 * alarm look sounds up in it.
	 */
	HashMap<Integer,Integer> spmap;
	
	//启动后台程序
	public static int startService(Context c){
		// myService is started every time; Service1 is started as well, with 1 returned, only when
		// keepService is "1", otherwise the result is -1.
		c.startService(new Intent(c,myService.class));
		if("1".equals(Pub.getData().sysInfo.keepService)){
			c.startService(new Intent(c,Service1.class));
			return 1;
		}
		return -1;
	}
	/**
	 * Schedules the keeprun alarm when keepService is "1", then re-registers a wifi-open alarm for
	 * each wifiopendoor row whose isvalid column is "1", passing its id, weeks and stime. Any
	 * exception ends the loop silently, so rows after a failing one get no alarm.
	 */
	public static void checkAlarm(){
		try{
			if("1".equals(Pub.getData().sysInfo.keepService)){
				tools.alarmBegin(100000,0,0,1,"keeprun");
			}
			
			Pub.getData();
			Cursor c=Pub.sqlread("wifiopendoor","select id,isvalid,stime,etime,weeks,times,timeout from wifiopendoor order by stime");
			while(c.moveToNext()){
				new ListView2.ListItem1();
				if("1".equals(c.getString(1))){
					wifiopentime.setWifiOpenAlarm(c.getInt(0),"1",c.getString(4),c.getString(2));
				}
			}
		}catch(Exception e){}
		
	}
	/**
	 * Must run before doDaemon, which uses mDaemonClient and would fail while it is still null.
	 */
	public void keepService(){
		mDaemonClient = new DaemonClient(createDaemonConfigurations());
		mDaemonClient.onAttachBaseContext(context);

	}
	public void doDaemon(){
		mDaemonClient.doDaemon(context);
	}
	/**
	 * Kills this process outright; nothing else is shut down first.
	 */
	@SuppressLint("NewApi") 
	public void stopApp(){
		int pid=android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// instance is assigned before anything else so that log, Pub and the helpers below can
		// reach it.
		instance = this;
		pub=new Pub();
		log("app_create:");
		context=this.getApplicationContext();
		ui=new classes.PhoneInfo();
		
		// Must run before any loadImage call, which uses the shared ImageLoader singleton.
		initImageLoader(context);
		DatabaseOpenHelper sqler = new DatabaseOpenHelper();
		try {
			// The keepService row keeps its value in column 1; only "1" sets up the daemon client.
			sqler.open("sysinfo", 1);
			sqler.rsqlr("select * from sysinfo where pname='keepService'");
			if(sqler.cursor.moveToNext()){
				if("1".equals(sqler.cursor.getString(1))){
					keepService();
				}
			}else{//表示软件安装
				// With no keepService row yet, uninstall copies the asset "armeabi/daemon2" into
				// the private "bin" directory as "daemon" with mode 700. Failures are swallowed by
				// the catch below.
				uninstall(context,"bin","armeabi","daemon");
			}
		} catch (Exception e1) {}			
	
		//统计app与版本
		classes.AppInfo info=new classes.AppInfo();
		// The analytics channel is the local model with underscores removed, so "ab_c" becomes
		// "abc".
		MobclickAgent.UMAnalyticsConfig cfg=new MobclickAgent.UMAnalyticsConfig(context, "YOUR_UMENG_APPKEY",
				  info.localmodel.replace("_", ""), MobclickAgent.EScenarioType.E_UM_NORMAL,true);
		MobclickAgent.startWithConfigure(cfg);
	}
	/**
	 * True only when the top activity of the single most recent task returned by
	 * getRunningTasks(1) belongs to the same package as the given activity.
	 */
	public boolean isActivityAlive(Activity activity) {
		String packageName = activity.getPackageName();
		log("isActivityAlive:"+packageName);
		ActivityManager activityManager = (ActivityManager) getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
		for (int i = 0; i < taskList.size(); i++) {
			if (packageName.equals(taskList.get(i).topActivity
					.getPackageName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Deletes any existing file, then copies the asset into it. Returns true only when both the
	 * copy and the chmod finish without throwing.
	 */
	public boolean uninstall(Context context,String destDirName, String assetsDirName,String filename) {
	  boolean r=false;
  	File file=new File(context.getDir(destDirName,context.MODE_PRIVATE),filename);
	  log("path:"+context.getDir(destDirName,context.MODE_PRIVATE));
    	log("filename:"+filename);
	  
    	file.delete();
    	// TextUtils.isEmpty("armeabi") is false, so with filename "daemon" the asset path becomes
    	// "armeabi/daemon2".
    	String filename2=((TextUtils.isEmpty("armeabi")) ? "" : "armeabi" + File.separator)+filename+"2";
    	try{
    		this.copyAssets(context,filename2, file, "700");
    		r=true;
    	}catch(Exception e){}
	return r;   
	}
    /**
     * Opens the asset by its relative path and hands the stream to copyFile, which closes it.
     */
    private void copyAssets(Context context, String assetsFilename, File file, String mode) throws IOException, InterruptedException {
        AssetManager manager = context.getAssets();
        InputStream is = manager.open(assetsFilename);
        copyFile(file, is, mode);
    }
    
    /**
     * Creates missing parent directories, copies the stream in 1024-byte chunks until read returns
     * 0 or -1, closes both streams, then sets the file mode with chmod.
     */
    private void copyFile(File file,InputStream is, String mode) throws IOException, InterruptedException {
    	if(!file.getParentFile().exists()){
    		file.getParentFile().mkdirs();
    	}
    	String abspath = file.getAbsolutePath();
        FileOutputStream out = new FileOutputStream(file);
        byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        out.close();
        is.close();
        // waitFor blocks until chmod exits, so the mode is set before the method returns.
        Runtime.getRuntime().exec("chmod " + mode + " " + abspath).waitFor();
    }
	   
	/**
	 * Disk cache goes under /sdcard/ehome/ with MD5 file names, memory cache is a 10 MB
	 * frequency-limited cache, and tasks run newest first.
	 */
	public void initImageLoader(Context context) {
		File cacheDir = new File("/sdcard/ehome/");
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.memoryCacheExtraOptions(480, 800)
				.threadPoolSize(30)
				.threadPriority(5)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(
						new UsingFreqLimitedMemoryCache(10*1024*1024)
		)
				.memoryCacheSize(10*1024*1024)
				.discCacheSize(500*1024*1024)
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				// 图片本地缓存文件个数
				.discCacheFileCount(1000)
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(
						new BaseImageDownloader(context,
						15*1000, 60*1000))
				.writeDebugLogs()
				.imageDownloader(new HttpClientImageDownloader(context,new DefaultHttpClient())) //自定义Downloader
				.build();
		//将config文件初始化图片缓存库
		ImageLoader.getInstance().init(config);
	}
	/**
	 * Built on the first loadImage call and shared by every later call.
	 */
	public static DisplayImageOptions options;
	/**
	 * Views waiting to load, each tagged with its URL; the view at loadindex is the one being
	 * loaded. Null when no run is active.
	 */
	static ArrayList<View> imgstoLoad;
	static int loadindex;
	/**
	 * True while a queue run is active; it also keeps the watchdog thread looping.
	 */
	static boolean isloading;
	//异步加载图片
	public static void loadImage(ImageView img,String url,boolean isreload) {
		// loadImage queues the view and, when no run is active, starts one at index 0.
		if(options==null){
		options = new DisplayImageOptions.Builder()
			// 设置图片在下载期间显示的图片
			.showImageOnLoading(R.drawable.blank)
			// 设置图片Uri为空或是错误的时候显示的图片
			.showImageForEmptyUri(R.drawable.blank)
			// 设置图片加载/解码过程中错误时候显示的图片
			.showImageOnFail(R.drawable.blank)
			// 设置下载的图片是否缓存在内存中
			.cacheInMemory(true)
			// 设置下载的图片是否缓存在SD卡中
			.cacheOnDisc(true)
			// 设置图片以如何的编码方式显示
			.bitmapConfig(Bitmap.Config.RGB_565)
			// 是否考虑JPEG图像EXIF参数（旋转，翻转）
			.considerExifParams(false)
			// 设置图片可以放大（要填满ImageView必须配置memoryCacheExtraOptions大于Imageview）
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.resetViewBeforeLoading(true)
			.build();
		}
		if(imageLoad==null){
			imageLoad=com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		}	
		// A reload throws away whatever was queued and starts a fresh queue holding only this
		// view.
		if(isreload||imgstoLoad==null)
			imgstoLoad=new ArrayList<View>();
		// The plain tag holds the URL for loadNextImg and the watchdog; tag_times "0" marks a view
		// that has not been tried yet.
		img.setTag(url);
		img.setTag(R.id.tag_times,"0");	
		imgstoLoad.add(img);
		
		// A view added during a run waits in the queue until loadNextImg reaches it; a reload
		// restarts the run at once.
		if(!isloading||isreload){
			isloading=true;
			loadindex=0;
			loadNextImg();
		}
	}
	/**
	 * Callbacks for one displayImage call; each decides whether to drop the entry at loadindex
	 * before calling loadNextImg.
	 */
	public static class imgloadlistener implements ImageLoadingListener {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			log(loadindex+"Started:"+imageUri);
			// A URL the watchdog already marked bad is dropped at once, without arming a timeout.
			if(BadUrl.contains(imageUri)){
				imgstoLoad.remove(loadindex);
				loadNextImg();
			}else {
				setLoadImgTimeout(imageUri);
			}
		}
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			log(loadindex+"Failed:"+imageUri);
			// A late failure of an entry that is no longer being loaded leaves the queue alone.
			if(null==imgstoLoad||imgstoLoad.size()<=loadindex||imgstoLoad.get(loadindex)!=view)return;
			ImageView imageView = (ImageView) view;
			// A null view counts as 4 tries so that it is dropped; otherwise the try count comes
			// from tag_times.
			int times=imageView==null?4:Integer.parseInt(imageView.getTag(R.id.tag_times).toString());
			// With tag "3" a failure stores "4" and moves on; the next failure reads 4, which is
			// over 3, so the entry is removed.
			if(times>3){
				if(imgstoLoad.size()>loadindex) imgstoLoad.remove(loadindex);
				loadNextImg();
			}else{
				// The entry stays queued; loadNextImg prefers untried entries, so this one is
				// retried after them.
				imageView.setTag(R.id.tag_times,times+1+"");
				loadNextImg();
			}
		}
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			//success
			log(loadindex+"Complete:"+imageUri);
			ImageView imageView = (ImageView) view;
			// The bitmap is set here from the callback as well as by the loader.
			imageView.setImageBitmap(loadedImage);
			// Only the entry being loaded moves the queue on; a late task of an entry already
			// dropped (a bad URL) leaves it alone.
			if(null!=imgstoLoad&&imgstoLoad.size()>loadindex&&imgstoLoad.get(loadindex)==view){
				imgstoLoad.remove(loadindex);
				loadNextImg();
			}
			
		}
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			log("Cancelled:"+imageUri);
			// Ends the run but keeps the queue; the next loadImage call restarts it at index 0.
			isloading=false;
		}
		
		
	}
	public static class imgloadProgresslistener implements ImageLoadingProgressListener{

		@Override
		public void onProgressUpdate(String imageUri, View view, int current, int total) {
			// The watchdog compares this byte count across checks to detect a stalled download.
			loadingpro=current;
			log(""+current+"/"+total);
		}
		
	}
	/**
	 * Loads the entry at loadindex, wrapping to 0 past the end. For an entry already tried, it
	 * jumps to a later untried one when getNextNewImg returns a positive index. An empty or null
	 * queue ends the run.
	 */
	static void loadNextImg(){
		if(null!=imgstoLoad&&imgstoLoad.size()>0){
			if(imgstoLoad.size()<=loadindex){
				loadindex=0;
			}
			ImageView img = (ImageView) imgstoLoad.get(loadindex);
			//查看是否有新图片
			int times=Integer.parseInt(img.getTag(R.id.tag_times).toString());
			if(times>0){
				//查找下一个新图片
				int newindex=getNextNewImg(loadindex);
				if(newindex>0){
					loadindex=newindex;
					loadNextImg();
				}else{
					log("load"+loadindex);
					imageLoad.displayImage((String)img.getTag(), img,options,new imgloadlistener(),
							new  imgloadProgresslistener());
				}
			}else{
				log("load"+loadindex);
				imageLoad.displayImage((String)img.getTag(), img,options,new imgloadlistener(),
						new  imgloadProgresslistener());
			}
			
		}else{
			isloading=false;
			imgstoLoad=null;
		}
	}
	/**
	 * Returns the first index at or after the given index whose tag_times is 0, or -1 when there
	 * is none.
	 */
	static int getNextNewImg(int index){
		if(null!=imgstoLoad){
			for(int i=index;i<imgstoLoad.size();i++){
				int times=Integer.parseInt(((ImageView)imgstoLoad.get(i)).getTag(R.id.tag_times).toString());
				if(times==0)
					return i;
			}
		}
		return -1;
	}
	/**
	 * Stalled URLs are only ever added here, so they are skipped for the rest of the process
	 * lifetime.
	 */
	private static ArrayList<String> BadUrl=new ArrayList<String>();
	private static int lastloadingpro=-1;
	private static int loadingpro;
	private static String loadingurl;
	private static long threadrectime;
	private static Thread threadTimeout; 
	/**
	 * Records the URL and start time and resets the progress baseline. A watchdog thread is
	 * started only when none is running.
	 */
	static void setLoadImgTimeout(final String url){
		loadingurl=url;
		threadrectime=System.currentTimeMillis();
		lastloadingpro=-1;
		if(threadTimeout==null){
			threadTimeout=new Thread(){
				@Override
				public void run() {
					// Every 2000 ms while a run is active, a check whose progress matches the
					// previous check and falls more than 6000 ms after arming counts as a stall.
					while(isloading){
						if(lastloadingpro==loadingpro){
							if(System.currentTimeMillis()-threadrectime>6000){
								final String stalled=loadingurl;
								// The queue is changed on the main thread, which adds to it and takes from it too.
								getInstance().handler.post(new Runnable(){public void run(){
								if(null!=imgstoLoad&&imgstoLoad.size()>loadindex){
									ImageView img=(ImageView) imgstoLoad.get(loadindex);
									String cururl=(String) img.getTag();
									// Only cancels if the stalled URL is still the current entry;
									// if the watchdog has since been armed for another URL,
									// nothing happens.
									if(cururl.equals(stalled)){
										log("取消："+cururl);
										if(!BadUrl.contains(cururl)){
											BadUrl.add(cururl);
										}
										imageLoad.cancelDisplayTask(img);
										imgstoLoad.remove(loadindex);
										// The next load is posted through the main-thread handler.
										sendmsg(304,null,0);
									}
								}	
								}});
							}
						}else{
							// The start time is not reset here, so once progress stops, the 6000
							// ms are counted from when the load was armed.
							lastloadingpro=loadingpro;
						}
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
					}
					// Clearing the reference lets the next setLoadImgTimeout start a new thread
					// after the run ends.
					threadTimeout=null;
				}
				
			};
			threadTimeout.start();
		}
		
	}
	@Override
	public void attachBaseContext(Context base) {
	  super.attachBaseContext(base);
	}
	
	/**
	 * Only logs the daemon lifecycle events.
	 */
	class MyDaemonListener implements DaemonConfigurations.DaemonListener{
		@Override
		public void onPersistentStart(Context context) {
			log("onPersistentStart");
		}

		@Override
		public void onDaemonAssistantStart(Context context) {
			log("onDaemonAssistantStart");
		}
    @Override
    public void onWatchDaemonDaed() {
      log("onWatchDaemonDaed()");
    }
  }
  /**
   * Process names take the form PACKAGENAME plus a suffix, e.g. "belnerel.wc.wjy:process1".
   */
  protected DaemonConfigurations createDaemonConfigurations() {
		// Each configuration pairs a process name with the canonical names of a service class and
		// a receiver class.
		DaemonConfigurations.DaemonConfiguration configuration1 = new DaemonConfigurations.DaemonConfiguration(PACKAGENAME + ":process1", Service1.class.getCanonicalName(), Receiver1.class.getCanonicalName());
		DaemonConfigurations.DaemonConfiguration configuration2 = new DaemonConfigurations.DaemonConfiguration(PACKAGENAME + ":process2", Service2.class.getCanonicalName(), Receiver2.class.getCanonicalName());
		DaemonConfigurations.DaemonListener listener  = new MyDaemonListener();
		return new DaemonConfigurations(configuration1, configuration2,listener);
	}
	
	/**
	 * Falls back to the instance's application context when called before onCreate has set it;
	 * that needs instance to be set.
	 */
	public static Context getContext(){
		if(context==null){
			context=getInstance().getApplicationContext();
		}
		return context;
	}

	public static void log(String s){
		if(getInstance() !=null && getInstance().curActivity != null){
			// The tag is the last dotted part of the class string, e.g. "class
			// belnerel.activity.call" logs as "(call)".
			String[] tags=getInstance().curActivity.getClass().toString().split("\\.");
			Log.i("wc_UI","("+tags[tags.length-1]+")"+s);
		}else{
			// Used before onCreate or while no activity is recorded in curActivity.
			Log.i("wc_UI","(null)"+s);
		}
	}
	/**
	 * These overloads log at verbose level, while the one above logs at info.
	 */
	public static void log(String tag,String s){
		Log.v("wc_UI","["+tag+"]"+s);
	}
	public static void log(Context context,String s){
		Log.v("wc_UI","<"+context.getClass().toString()+">"+s);
	}
	/**
	 * alert0, alert and alertInMain all queue a 300 toast, so any thread can call them.
	 */
	public static void alert0(String s){
		sendmsg(300,s,0);
	}
	public static void alert(String s){
		sendmsg(300,s,0);
	}
	public static void alertInMain(String s){
		sendmsg(300,s,0);
	}
	/**
	 * Writes a time-stamped line to /sdcard/ehome.txt. The first write in a process opens the file
	 * without append mode, which truncates it; later lines append to the open stream.
	 */
	public static void debug(String s){
		
		File file = new File("/sdcard/ehome.txt");  
		if(!file.exists()){
			try {
				file.createNewFile();  
			} catch (IOException e) {
				e.printStackTrace();
			}
  		
  	}
		
  	Date now = new Date(); 
  	
  	DateFormat d1 = DateFormat.getTimeInstance();  
  	
  	String ss=d1.format(now)+"："+s+"\r\n";
  	
  	byte[] bb=ss.getBytes();
  	
  	try {
			if(fs==null){
				fs = new FileOutputStream("/sdcard/ehome.txt");
			}
			fs.write(bb,0,bb.length);
  		//必须要flush一次  		
		  fs.flush();  
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

  /**
   * Dropped silently when the instance or handler is not ready; a time of 0 or less sends now,
   * otherwise after that many milliseconds.
   */
  public  static void sendmsg(int type,Object obj,int time){
  	Message msg=new Message();
  	msg.what=type;
  	msg.obj=obj;
  	if(app.getInstance()==null || app.getInstance().handler==null){
  		return;
  	}
  	if(time<=0){
  		app.getInstance().handler.sendMessage(msg);
  	}else{
  		app.getInstance().handler.sendMessageDelayed(msg,time);
  	}
  }
  /**
   * Same as above, and also attaches txt to the message's data bundle under the key "txt".
   */
  public  static void sendmsg(int type,Object obj,String txt,int time){
  	Message msg=new Message();
  	msg.what=type;
  	msg.obj=obj;
  	Bundle b=new Bundle();
  	b.putString("txt", txt);
  	msg.setData(b);
  	if(app.getInstance()==null || app.getInstance().handler==null){
  		return;
  	}
  	if(time<=0){
  		app.getInstance().handler.sendMessage(msg);
  	}else{
  		app.getInstance().handler.sendMessageDelayed(msg,time);
  	}
  }
  public  static void pageAnim(Activity activity){
  	activity.overridePendingTransition(R.anim.slide_in_right, R.anim.none);
	}
  /**
   * Created when the application object is constructed on the main thread, so every case runs on
   * the main thread.
   */
  Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case -1:
				log("程序退出");
				app.getInstance().stopApp();
				break;
			case -2:
				try{
					// Asks myService by broadcast action to handle cmd -1; a failure is shown as a
					// toast.
					Intent intent=new Intent("belnerel.service.myService");
			  	intent.putExtra("cmd", -1);
			  	app.this.sendBroadcast(intent);
				}catch(Exception ex){
					alert(ex.toString());
				}
				
				break;
			case 0:
				Dialog dialog=(Dialog) msg.obj;
				if(dialog!=null)
					dialog.cancel();
				break;
			case 300:
				Toast.makeText(getContext(),(String)msg.obj,Toast.LENGTH_SHORT).show();
				break;
			case 304:
				loadNextImg();
				break;
			case 305:
				//检查是否有由自己请求的通知
				for(int p=0;p<Pub.getData().recordNums.size();p++){
					classes.RecordNum recordnum = Pub.getData().recordNums.get(p);
					if(recordnum.recordtype==1){
						if(recordnum.num>0){
							alarm();
							// With no recorded activity, or with this app not on top, record_ is
							// opened as a new task from the application context.
							if(getInstance().curActivity==null||(!isActivityAlive(getInstance().curActivity))){//后台运行
								Intent i=new Intent();
			  				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  				ComponentName cn = new ComponentName(app.getContext().getPackageName(),record_.class.getName());
			  				i.setComponent(cn);
			  				app.this.startActivity(i);
							}else{
								if(!getInstance().curActivity.getClass().getName().equals(record_.class.getName())){
									Intent intent=new Intent(app.getContext(),record_.class);
									getInstance().curActivity.startActivity(intent);
								}
							}
							// While the count stays positive, the alarm and screen check repeat
							// every 1400 ms.
							sendmsg(305,null,1400);
						}
						break;
					}
				}
				AppWidget.setDeskMsgNum(app.getContext());
				break;
			case 308:
				//检查是否有wifi打开了，如果打开，则10秒后能否连接到wifi，检查是否连接
				int timeout=Integer.parseInt((String) msg.obj, 10)*60*1000-10000;
				// msg.obj holds minutes as a decimal string; "2" gives 2*60000-10000 = 110000 ms.
				// The current door's wifi is disabled once it has been connected longer than that.
				if(udpfunc.curDoor!=null&&(System.currentTimeMillis()-udpfunc.curDoorConnecttime)>timeout){
					udpfunc.disableWifi(app.getContext(),udpfunc.curDoor);
					app.alert("断开");
				}
				if(udpfunc.mywifi!=null&&udpfunc.mywifi.length()>0){
					udpfunc.isConnectToWifi(app.getContext(),udpfunc.mywifi,"");
				}
				
				//添加如果启用了只开一次的功能，开门了就退出程序
      	if(udpfunc.stopAppWhenOpened){
      		// -2 is sent at 3000 ms and -1 at 3800 ms, so the broadcast goes out before the
      		// process is killed.
      		if(udpfunc.OpenTimespanUsedOne()==-1){
      			//closeWifi
      			sendmsg(-2,null,3000);
      			//退出程序
      			sendmsg(-1,null,3800);
      		}
      	}   		
				break;
      
      case 307:
        ref();
        break;
			case 301:{
				
				// msg.obj is the volume as a decimal string; flag 0 sets the music stream without
				// showing any volume UI.
				int currentVolume = Integer.parseInt((String)msg.obj,10);
				AudioManager mAudioManager;
				mAudioManager = (AudioManager) app.this.getSystemService(Context.AUDIO_SERVICE);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
				break;
			}
			case 302:
				byte[] bb=(byte[])msg.obj;
				// Bytes 9 and 10 are read as unsigned values from 0 to 255.
				int menu0=bb[9]&0xff;
				int menu1=bb[10]&0xff;
				String opername=tools.getNoticeName(menu0, menu1);
				//更新通知
				if(System.currentTimeMillis()-lastnotice>2000)
					getInstance().ref();
				// Stamped on every notice, so notices arriving 1500 ms apart after the first never
				// trigger another refresh.
				lastnotice=System.currentTimeMillis();
				//蜂鸣
				notice();
				
				nm = (NotificationManager) app.this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				//设置点击通知后显示的activity
				
        Intent i = new Intent(Intent.ACTION_MAIN);
  		  i.setClass(getContext(), record_.class);
  		  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("op", 2);
        i.putExtra("menu0",menu0);
        i.putExtra("menu1",menu1);
    		// A fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent and replaces
    		// its extras. The notify id below also replaces a single notification rather than
    		// stacking new ones.
    		PendingIntent contentIntent = PendingIntent.getActivity(
    				getContext(),
    				R.string.app_name,i,PendingIntent.FLAG_UPDATE_CURRENT);
    		
				Notification.Builder builder = new Notification.Builder(context);
				
				builder.setContentTitle(tools.getStringByName(getContext(), "app_name"));
				builder.setContentText(tools.International(opername,3) + " "+ tools.International("更新",3));
		    builder.setSmallIcon(R.drawable.logo);
		    builder.setContentIntent(contentIntent);
		    Notification notification = builder.getNotification();
		    
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				app.this.nm.notify(R.drawable.logo, notification);
				break;
			case 303:	
				// NEW_TASK is needed because this starts an activity from the application context.
				Intent i2=new Intent();
				i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i2.putExtra("calltype", 2);
				ComponentName cn = new ComponentName(app.getContext().getPackageName(),call.class.getName());
				i2.setComponent(cn);
				app.this.startActivity(i2);
				break;
				
			default:
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * A pool of at most 10 streams; keys 1 to 5 are used by ok, err, notice, alarm and di.
	 */
	public void iniSound(Context context){
		sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
    spmap = new HashMap<Integer, Integer>();
    spmap.put(1, sp.load(context, R.raw.ok, 1));
    spmap.put(2, sp.load(context, R.raw.err, 1));
    spmap.put(3, sp.load(context, R.raw.notice, 1));
    spmap.put(4, sp.load(context, R.raw.alarm, 1));
    spmap.put(5, sp.load(context, R.raw.di, 1));
	}
	/**
	 * Builds the pool from myService's context when needed and returns silently when neither
	 * exists. It plays only when sound_key is "1"; a loop of 0 plays once.
	 */
	public void playSound(int sound, int loop) { 
    if(sp==null){
    	if(myService.instance==null){
    		return;
    	}
    	iniSound(myService.instance);
    }
		if(Pub.getData().sysInfo.sound_key.equals("1")){
			float volume = 1f;
	    sp.play(spmap.get(sound), volume, volume, 1, loop, 1f);
		}
    
	} 
	public void ok(){
		playSound(1,0);
	}
	public void err(){
		playSound(2,0);
	}
	public void notice(){
		playSound(3,0);
	}
	/**
	 * Ignores sound_key, sets the music stream to its maximum volume and leaves it there, then
	 * plays sound 4 once.
	 */
	public void alarm(){
    if(sp==null){
    	iniSound(getContext());
    }
		AudioManager mAudioManager;
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
		float volume = 1f;
    sp.play(spmap.get(4), volume, volume, 1, 0, 1f);
	}

	public void di(){
		playSound(5,0);
	}
	/**
	 * Defers a refresh through message 307 by the given delay; ref() below runs it at once on the
	 * caller's thread.
	 */
	public void ref(int time){
    sendmsg(307,null,time);
  }
  public void ref(){
		GlobalRef();
  }
  /**
   * On success it writes the record, recordupdate and opendoor tables, stores payment and reftime,
   * and saves reftime under "reftime" plus areaid. Only then does it tell main, record_ and the
   * 305 check, so they read the new data. A JSONException partway keeps the earlier writes and
   * skips those notices.
   */
  private void GlobalRef(){
		Pub.getData().httpRequest.getAreaMessage(new HttpRequest.HttpResult() {
			@Override
			public void onSuccess(JSONObject result) {
				app.alert("信息已更新");
				JSONObject userinfo = result;
				try {
					
					Pub.getTableByName("record").InsertData(result,"record",2);// 2更新记录表state更新
					Pub.getTableByName("record").InsertData(result,"recordupdate",2);// 2更新记录表state更新
					Pub.getTableByName("opendoor").InsertData(result,"opendoor",1);// 1更新信息数据
					Pub.getData().sysInfo.payment = userinfo.getString("payment");
					Pub.getData().sysInfo.lastRefTime=userinfo.getString("reftime");
					Pub.getData().CheckOpendoorInfo(userinfo);
					Pub.getData().setSysInfo("payment", Pub.getData().sysInfo.payment);
					Pub.getData().sqler.sqlexe("insert or replace into sysinfo values("
							+DatabaseUtils.sqlEscapeString("reftime"+Pub.getData().sysInfo.areaid)+","
							+DatabaseUtils.sqlEscapeString(Pub.getData().sysInfo.lastRefTime)+")");
					main.refRecordNumInMain();
					record_.sendmsg2(1, null, 0);
          app.sendmsg(305, null, 0);
          main.sendmsg2(11, null, 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailed() {
				record_.sendmsg2(-1, null, 0);
			}
		});
  }
  /**
   * Copies eight fields into sysInfo, saves each with setSysInfo, then rewrites the areas table. A
   * missing key throws, which skips the later fields and the areas write; a failed request is
   * ignored.
   */
  public void getUserInfo(){
		Pub.getData().httpRequest.getUserInfo(new HttpRequest.HttpResult() {
			@Override
			public void onSuccess(JSONObject result) {
				JSONObject data = result;
				try {
					Pub.getData().sysInfo.uid=data.getString("uid");
					Pub.getData().sysInfo.name=data.getString("name");
					Pub.getData().sysInfo.phone=data.getString("phone");
					Pub.getData().sysInfo.idcard=data.getString("idcard");
					Pub.getData().sysInfo.province=data.getString("province");
					Pub.getData().sysInfo.city=data.getString("city");
					Pub.getData().sysInfo.lng=data.getString("lng");
					Pub.getData().sysInfo.lat=data.getString("lat");
					Pub.getData().setSysInfo("uid", Pub.getData().sysInfo.uid);
					Pub.getData().setSysInfo("name", Pub.getData().sysInfo.name);
					Pub.getData().setSysInfo("phone", Pub.getData().sysInfo.phone);
					Pub.getData().setSysInfo("idcard", Pub.getData().sysInfo.idcard);
					Pub.getData().setSysInfo("province", Pub.getData().sysInfo.province);
					Pub.getData().setSysInfo("city", Pub.getData().sysInfo.city);
					Pub.getData().setSysInfo("lng", Pub.getData().sysInfo.lng);
					Pub.getData().setSysInfo("lat", Pub.getData().sysInfo.lat);
					Pub.getTableByName("areas").InsertData(result,"areas",1);// 1重新赋值记录表content
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailed() {
			}
		});
  }
}
