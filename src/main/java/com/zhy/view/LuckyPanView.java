/*
 * Draws a prize wheel of mItemCount sectors on a SurfaceView from its own thread, about every 50
 * ms, and works out which sector it stops on. setValues fills the prize lists and the idmap that
 * interleaves prizes around the wheel; run then loads each prize icon, downloading it when the
 * local file is missing. luckyStart checks the coin balance and notifies raffle, luckyStart_ok
 * sets a spin speed, aimed at a chosen sector in the weighted case, and luckyEnd starts the
 * slowdown from angle 0. Once the speed reaches zero, calInExactArea reports the landed prize
 * through raffle.sendmsg2 with code 3.
 */
package com.zhy.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

public class LuckyPanView extends SurfaceView  implements
		SurfaceHolder.Callback, Runnable
{
	/**
	 * Draw-loop state: 10 draws one frame after start, 0 spins at constant speed, 1 slows to a
	 * stop, -1 idles without drawing.
	 */
	int statu = 10;
	int continued = 0;
	private SurfaceHolder mHolder;
	private Canvas mCanvas;
	Context context;
	/**
	 * 转盘的背景
	 */
	private Bitmap mBgBitmap,mBgBitmap0;
	
	/**
	 * 转盘的奖项
	 */
	public String[] mStrs = new String[] { "单反相机", "IPAD", "恭喜发财1", "IPHONE","妹子一只","恭喜发财2","恭喜发财3", "恭喜发财4" };
	
	//转盘的icon
	public Bitmap[] mImgsBitmap;
	
	private int[] mColors = new int[] { 0xFF8CC63F, 0xFFFFDF03, 0xFF8CC63F, 0xFFFFDF03,0xFF8CC63F, 0xFFFFDF03, 0xFF8CC63F, 0xFFFFDF03,0xFF8CC63F, 0xFFFFDF03 };
	
	//每次抽奖需要的币数
	private int bet;
	/**
	 * gids, gprices and shopids run parallel to mStrs by prize index; setValues replaces all of
	 * them.
	 */
	public String[] gids = new String[] { "10016", "10018", "10019", "10023", "10025", "10043","10044", "10045" };
	public String[] gprices = new String[] { "10016", "10018", "10019", "10023", "10025", "10043","10044", "10045" };
	public String[] shopids = new String[] { "10016", "10018", "10019", "10023", "10025", "10043","10044", "10045" };
	
	/**
	 * Share of the total weight that the weighted draw gives a zero-priced prize; 0.5 gives it
	 * half.
	 */
	private float rate = 0.5f;
	
	
	int[] idmap={0,7,1,6,2,5,4,3};
	
	float last_rotate;
	
	/**
	 * 奖项数量
	 */
	private int mItemCount = 8;

	/**
	 * 绘制奖项的范围
	 */
	private RectF mRange = new RectF();
	private int mDiameter;
	/**
	 * 绘制奖项的画笔
	 */
	private Paint mArcPaint;

	/**
	 * 绘制文字的画笔
	 */
	private Paint mTextPaint;
	/**
	 * Degrees added to mStartAngle per frame.
	 */
	private double mSpeed;
	private volatile float mStartAngle = 0;

	/**
	 * 文字的大小
	 */
	private float mTextSize = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_SP, 13, getResources()
			.getDisplayMetrics());

	/**
	 * 是否正在减速停止
	 */
	private boolean isShouldEnd;
	
	/**
	 * 四周的边距
	 */
	public int mPadding_right,mPadding_left,mPadding_bottom,mPadding_top;

	/**
	 * 控件的宽高
	 */
	public int width, height;
	public int mCenter_top,mCenter_left;

	/**
	 * 线程控制开关
	 */
	private boolean isRunning;

	public LuckyPanView(Context context)
	{
		this(context, null);
		dp10 = tools.dip2px(context, 10);
		
		
	}
	
	public int dp10;
	

	public LuckyPanView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		dp10 = tools.dip2px(context, 10);
		dp1 = tools.dip2px(context, 1);
		mBgBitmap = tools.Drawable2BMP(context, R.drawable.bg3);
		mBgBitmap0 = tools.Drawable2BMP(context, R.drawable.back2);
		mHolder = getHolder();
		mHolder.addCallback(this);

		
		setFocusable(true);
		setFocusableInTouchMode(true);
		setKeepScreenOn(true);
	}

	public int dp1;
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		//横屏
		if (tools.isLANDSCAPE(context) ){
			// In landscape the wheel fits the short side and the leftover width is split 1:3;
			// 800×480 with no padding gives left 80, right 240 and a centre at x 320.
			width = Math.max( getMeasuredWidth(), getMeasuredHeight());
			
			height=Math.min(getMeasuredWidth(),getMeasuredHeight());
			
			
			mDiameter = height-getPaddingLeft() - getPaddingRight();
			mPadding_top = getPaddingTop();
			mPadding_bottom = getPaddingTop();
			
			//左右按1:3分配剩余宽度
			mPadding_right=(width-height)*3/4+getPaddingTop();
			mPadding_left=(width-height)*1/4+getPaddingTop();
			//center
			mCenter_left = (width-mPadding_left-mPadding_right)/2+mPadding_left;
			mCenter_top=height/2;
			}
		else{
		
			
			width = Math.min( getMeasuredWidth(), getMeasuredHeight());
			
			height=Math.max(getMeasuredWidth(),getMeasuredHeight());
			
			
			mDiameter = width-getPaddingLeft() - getPaddingRight();
			app.log("onMeasure:getMeasuredHeight()="+getMeasuredHeight());
			mPadding_left = getPaddingLeft();
			mPadding_right = getPaddingLeft();
			//上下按2:3分配剩余高度
			mPadding_top=(height-width)*2/5+getPaddingLeft();
			mPadding_bottom=(height-width)*3/5+getPaddingLeft();
			//center
			mCenter_left = (width)/2;
			mCenter_top=(height-mPadding_bottom-mPadding_top)/2+mPadding_top;
			}
		
		raffle.sendmsg2(5,"",0);
	
	}

	
	int num1=0;
	int num0=0;
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		app.log("surfaceCreated");
		// 初始化绘制圆弧的画笔
		mArcPaint = new Paint();
		mArcPaint.setAntiAlias(true);
		mArcPaint.setDither(true);
		// 初始化绘制文字的画笔
		mTextPaint = new Paint();
		mTextPaint.setColor(0xFFffffff);
		mTextPaint.setTextSize(mTextSize);
		// 圆弧的绘制范围
		mRange = new RectF(mPadding_left, mPadding_top, mDiameter + mPadding_left, mDiameter+ mPadding_top);

		isRunning = true;
		thread = new Thread(this);
		thread.start();

	}

	private Thread thread;
	
	
	public void setValues(String gid,String gname,String mb,String gprice,String argrate,String shopid){
		// Each list is '|'-separated, so "a|b|c" yields three entries. gids sets the sector count,
		// so the other lists need at least as many entries, and mb must parse as a decimal int.
		gids = gid.replace("|", " ").split(" ");
		shopids = shopid.replace("|", " ").split(" ");
		mStrs = gname.replace("|", " ").split(" ");
		gprices = gprice.replace("|", " ").split(" ");
		bet = Integer.parseInt(mb,10);
		
		mItemCount = gids.length;
		
		if (!"".equals(argrate)){
			rate = Float.parseFloat(argrate);
		}
		
		// Interleaves prizes from both ends: even positions take 0, 1, 2… and odd ones count down
		// from the end, so 8 items give {0,7,1,6,2,5,3,4}.
		int j = 0;
		idmap = new int[mItemCount];
		for(int i=0;i<mItemCount;i++){
			if (i % 2 == 0){
				idmap[i] = j;
				j++;
			}
			else {
				idmap[i] = mItemCount - j;
			}
		}
		String log = "{";
		for(int i=0;i<mItemCount;i++){
			log += idmap[i]+",";
		}
		log+="}";
		Log.v("wc_UI", "映射："+log);
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		isRunning = false;
	}

	@Override
	public void run()
	{
		mImgsBitmap = new Bitmap[mItemCount];
		String img_path;
		for (int i=0;i<mItemCount;i++){
			try {
				img_path = "/sdcard/ehome/img/s/img/"+gids[i]+"_1.jpg";
				File img_file = new File(img_path);
				// The canonical-path check skips any id whose file would resolve outside the icon
				// folder.
				if (!isInsideFolder(new File("/sdcard/ehome/img/s/img/"), img_file)){
					Log.d("wc_UI", "invalid image id: " + gids[i]);
					continue;
				}
				if (!img_file.exists()){
					Log.d("wc_UI", img_path+"不存在");				
					// A missing icon is fetched over HTTP from the configured server and saved to
					// the same path before loading.
					URL myUrl = new URL("http://"
							+ Pub.getData().sysInfo.server
							+ "/s/img/"+gids[i]+"_1.jpg");
					URLConnection myConn = myUrl.openConnection();
					InputStream in = myConn.getInputStream();
					
					File myFile=new File("/sdcard/ehome/img/s/img/"+gids[i]+"_1.jpg");
					DataInputStream dis = new DataInputStream(in);
					try {
						FileOutputStream fos = new FileOutputStream(myFile);
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = dis.read(buffer)) != -1) {
							fos.write(buffer,0,len);
						}
						dis.close();
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			
			int w = mDiameter / 6;
			mImgsBitmap[i] = tools.File2BMP(img_path, w);
			mImgsBitmap[i] = tools.setSizeForBitmap(mImgsBitmap[i],w);
			} catch (MalformedURLException e) {
				Log.d("wc_UI", e.getMessage());
			} catch (IOException e) {
				Log.d("wc_UI", e.getMessage());
			}

			
		}
		
		
		while (isRunning)
		{
			// statu 10 draws a single frame and then drops to -1, so the wheel shows before any
			// spin starts.
			if (statu >= 0){
				if (statu == 10){
					statu = -1;
				}
				
				long start = System.currentTimeMillis();
				draw();
				long end = System.currentTimeMillis();
				// Pads each frame to 50 ms, about 20 frames per second; a slower draw gets no
				// sleep.
				if (end - start < 50)
				{
					try
					{
						Thread.sleep(50 - (end - start));
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			else {
				try
				{
					Thread.sleep(50);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
		}

	}

	private static boolean isInsideFolder(File base, File file) throws IOException
	{
		// The trailing separator stops a sibling folder whose name merely starts the same from
		// passing the prefix test; canonical paths resolve '..' first.
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	private void draw()
	{
		try
		{
			mCanvas = mHolder.lockCanvas();
			if (mCanvas != null)
			{
				// 绘制背景
				drawBg();
				
				/**
				 * 重绘 绘制每个块块，每个块块的背景色，文字，图片位置
				 */
				float tmpAngle = mStartAngle;
				// Integer division: 8 items give 45°, but 7 give 51°, leaving 3° undrawn.
				float sweepAngle = 360 / mItemCount;
				
				for (int i = 0; i < mItemCount; i++)
				{
					mArcPaint.setColor(mColors[i]);
					// 绘制块块
					mCanvas.drawArc(mRange, tmpAngle, sweepAngle, true, mArcPaint);
					// 绘制文本
					drawText(tmpAngle, sweepAngle, mStrs[idmap[i]]);

					// 绘制Icon idmap
					drawIcon(tmpAngle, i, idmap[i]);

					tmpAngle += sweepAngle;
				}
				
				if (!isShouldEnd)
				{
					mStartAngle += mSpeed;
				}
				else
				{
					mStartAngle += mSpeed;
				}
				
				// 如果需要停止
				if (isShouldEnd){
					// While stopping, speed falls by deceleration each frame, so a start speed v
					// covers about v²/(2·0.2) + v/2 degrees before reaching zero.
					mSpeed -= deceleration;
					
				}
				if (statu == 1 && mSpeed <= 0 ){
					mSpeed = 0;
					isShouldEnd = false;
				}
				// 判断指针停在哪个块
				calInExactArea(mStartAngle);
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (mCanvas != null)
				mHolder.unlockCanvasAndPost(mCanvas);
		}
	}

	/**
	 * 绘制背景
	 */
	private void drawBg()
	{
		int bigger = dp1*15;
		mCanvas.drawBitmap(mBgBitmap0, null,new Rect(0,0,getMeasuredWidth(),getMeasuredHeight()), null);
		mCanvas.drawBitmap(mBgBitmap, null,new Rect(mPadding_left-bigger, mPadding_top-bigger, getMeasuredWidth()-mPadding_right+bigger, getMeasuredHeight()-mPadding_bottom+bigger), null);
		
	}
	
	/**
	 * 点击停止时，停止到的正确区域
	 * 
	 * @param startAngle
	 */
	public void calInExactArea(float startAngle)
	{
		// Shifts by 90° and wraps into [0, 360), then checks sectors in order: with 8 items rotate
		// 300 fails i=0 (from 315) and matches i=1 (270 to 585). A rotate of exactly 0 matches no
		// sector.
		float rotate = startAngle + 90;   
		rotate=(float)(rotate%360.0);
		for (int i = 0; i < mItemCount; i++)
		{
			float from = 360 - (i + 1) * (360 / mItemCount);
			float to = from + 360 - (360 / mItemCount)*i;
			if ((rotate > from) && (rotate < to))
			{
				// Reports once: the first check after the wheel stops sets statu to -1 and sends
				// the prize index idmap[i] with code 3.
				if (mSpeed == 0 && statu == 1){
					statu = -1;
					Log.d("wc_UI", "抽中："+mStrs[idmap[i]]+",rotate="+rotate);
					raffle.sendmsg2(3, "" + idmap[i], 0);
				}
				break;
			}

		}

	}

	private void drawIcon(float startAngle, int i0, int i)
	{
		// 设置图片的宽度为直径的1/6
		int w = mDiameter / 6;
		
		// Middle of the sector in radians; 180 / mItemCount is integer division, giving 22° for 8
		// items.
		float angle = (float) ((180 / mItemCount + startAngle) * (Math.PI / 180));

		double  radius = mDiameter * 5 / 16;
		int x = (int) (mCenter_left+ radius * Math.cos(angle));
		int y = (int) (mCenter_top + radius * Math.sin(angle));
		Rect rect = new Rect(x - w / 2, y - w / 2 , x + w / 2, y +  w / 2);
		int margin_ =  dp10/8;
		RectF rectf = new RectF(x - w / 2 - margin_, y - w / 2 - margin_, x + w/ 2 + margin_, y + w / 2  + margin_);
		
		  // Errors are swallowed here so one bad icon does not abort the remaining sectors through
		  // draw's catch.
		  try{
			mCanvas.drawBitmap(mImgsBitmap[i], null, rect, null);
			//画边框
				Paint mPaint = new Paint();
				mPaint.setAntiAlias(true);	
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(mColors[i0]);
				mPaint.setStrokeWidth(margin_*4);
				mCanvas.drawRoundRect(rectf, margin_*8, margin_*8, mPaint);
		}
		
		catch(Exception e){
		}
	}
	
	/**
	 * 绘制每个块块上的文字
	 * 
	 * @param startAngle
	 */
	private void drawText(float startAngle, float sweepAngle, String string)
	{

		Path path = new Path();

		path.addArc(mRange, startAngle, sweepAngle);
		// 利用水平偏移让文字居中
		
		 
		float textWidth = mTextPaint.measureText(string);
		 
		
		// Half a sector's arc length, π·D/(2n), minus half the text width centres the label; D 400
		// with 8 items gives about 78.5 − width/2.
		float hOffset = (float) (mDiameter * Math.PI / mItemCount / 2
					- textWidth / 2);// 水平偏移
		// A positive vOffset moves the text inward from the rim by a fourteenth of the diameter.
		float vOffset = mDiameter / 14;// 垂直偏移
		mCanvas.drawTextOnPath(string, path, hOffset, vOffset, mTextPaint);
		
	}
	
	/**
	 * 点击抽奖按钮触发事件
	 * 抽奖开始
	 */
	public void luckyStart(int index)
	{
		// Only with enough coins is raffle told the bet with code 1; no spin starts here, as the
		// speed is set by luckyStart_ok.
		if (Pub.getData().sysInfo.MB < bet){
			app.alert0(tools.International("芝麻币不够！"));	
			return;
		}
		raffle.sendmsg2(1, ""+bet,0);
	}
	public void luckyStart_ok(int index)
	{
				// 按停止点计算指针的初始速度，多转n圈
				float angle = (float) (360 / mItemCount);
				// Target window measured from angle 0, where luckyEnd restarts the wheel: with 8
				// items index 0 gives 225° to 270°, which calInExactArea maps back to position 0
				// (rotate 315° to 360°).
				float from = 270 - (index + 1) * angle;
				float to = from + angle;
				float f = 360 * 4 + from;
				int n = (int)(2+Math.random()*(10-2));
				// Solves v² + d·v = 2·d·D for the start speed that covers distance D while losing
				// d per frame; d 0.2, n 2 and from 225 give D 945 and v ≈ 19.3. n itself is 2 to 9
				// extra turns.
				float v1 =(float)(Math.sqrt(deceleration * deceleration + 8 * deceleration * (n*360+from)) - deceleration)
						/ 2;
				float v2 = (float) (Math.sqrt(deceleration * deceleration + 8 * deceleration
						* (n*360 + to)) - deceleration) / 2;
				// A random speed between the two bounds lands somewhere inside the target sector.
				mSpeed = (float) (v1 + Math.random() * (v2 - v1));
				
				Log.d("wc_UI", "-----speed="+mSpeed);
				isShouldEnd = false;
				// statu 0 keeps the wheel turning at this speed until luckyEnd.
				statu = 0;
	}
	
	/**
	 * 控制权重抽奖开始
	 */
	public void luckyStart_ok(boolean run_type)
	{
		
		if (run_type)
		{
			// 控制权重来计算指针的移动速度,point/(sum)
			//1.sum
			int sum=0;
			for (int i=0;i<mItemCount;i++){
				// Weights are indexed by drawn position through idmap, so index2 is a position, as
				// luckyStart_ok(int) expects.
				sum += Integer.parseInt(gprices[idmap[i]],10);
			}
			
			//2.每项的权重，价格越高权重越小
			float p=rate;
			float[] rates = new float[mItemCount];
			float r = 0;
			float di=-1;
			for (int i=0;i<mItemCount;i++){
				if (Integer.parseInt(gprices[idmap[i]],10) == 0) {
					di = (float)i;
					rates[i]=0;
				}
				else {
					// Cheaper prizes weigh more: weight = sum / price, so prices 10 and 20 (sum
					// 30) weigh 3 and 1.5.
					rates[i]=sum/(float)(Integer.parseInt(gprices[idmap[i]],10));
				}
				r += rates[i];
			}
			
			// 价格为0的项按rate分配权重
			if (di > -1){
				// A zero-priced prize gets (1−p)·r/p, which makes its share of the new total
				// exactly 1−p; with prices 10, 20, 0 and rate 0.5 it gets 4.5. Only the last
				// zero-priced prize gets this; earlier ones stay 0.
				rates[(int)di] = (1-p)*r/p;
			}
			
			// 累加成区间
			r = 0;
			// Turns weights into running totals (3, 4.5, 9 above), so a uniform draw in [0, total)
			// falls in each bucket in proportion to its weight.
			for (int i=0;i<mItemCount;i++){
				rates[i] += r;
				
				r = rates[i];
			}
			
			// 随机落点
			double rand = Math.random();
			double s = rand*r;
			int index2 = -1;
			
			for (int i=0;i<mItemCount;i++){
				if (s <= rates[i]){
					index2 = i;
					break;
				}
			}
			
			luckyStart_ok(index2);
			
		}
		else{
			// Unweighted spin: a random 20 to 100 degrees per frame with no target sector.
			float from = 20f;
			float to = 100f;	
			mSpeed = (float) (from + Math.random() * (to - from));
			
			Log.d("wc_UI", "-----speed="+mSpeed);
			isShouldEnd = false;
			statu = 0;
		}
	}
	
	
	/**
	 * 点击停止时触发
	 */
	public void luckyEnd()
	{
		Log.d("wc_UI", "luckyEnd");
		// The reset is required because luckyStart_ok computed its speed as a distance from angle
		// 0.
		mStartAngle = 0;
		isShouldEnd = true;
		statu = 1;
	}

	/**
	 * 转盘是否在旋转
	 * 
	 * @return
	 */
	public boolean isStart()
	{

		return mSpeed != 0;
	}

	/**
	 * 判断是否点击了停止按钮
	 * 
	 * @return
	 */
	public boolean isShouldEnd()
	{
		return isShouldEnd;
	}
	

	// 每帧的减速量
	float deceleration = .2f;

	

	
	public void Destroy(){
		Log.d("wc_UI", "  LuckyPanView Destroy");
		// Clearing isRunning ends the draw loop after its current pass.
		isRunning = false;
		// A slot stays null while its picture is not loaded, and the array until the wheel's thread runs.
		for (int i=0;i<mItemCount;i++){
			if (mImgsBitmap != null && mImgsBitmap[i] != null)
				mImgsBitmap[i].recycle();
		}
		mBgBitmap.recycle();
		mBgBitmap0.recycle();
	}
}
