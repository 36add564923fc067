/*
 * A SurfaceView that runs one intercom call: it shows remote video frames, plays received G.711
 * audio, and records, encodes and sends microphone audio by UDP, while keeping the screen awake
 * and the lock screen off. Frames and timer ticks arrive as messages on the handler, which turns
 * JPEG, native or H.264 data into a picture and repaints through ref() and doDraw(). Talk() starts
 * a playback thread, fed from avFun's ring buffer through Play_Semaphore, and a capture thread;
 * both run while the remote status is 5 or 8. release() ends the call: it clears the handler,
 * restores screen and speaker, waits for V_lock and both talk flags to clear, then stores the call
 * record.
 */
package wc.myView;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.calnonia.testservice.Util;
import com.calnonia.testservice.player.H264VideoPlayer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;

import org.webrtc.videoengineapp.WebRTCDemo;

import belnerel.activity.call;
import belnerel.service.LockReceiver;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.avFun;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.list.AsyncImageLoader;

/**
 * Implements the surface callbacks to start and stop H.264 video for call type 2, and the
 * proximity listener that turns the screen off near the face.
 */
public class MyPlayer extends SurfaceView implements SurfaceHolder.Callback, SensorEventListener{
	
	/**
	 * Native entry points from the library loaded below; mydrawFrame2 receives a frame's bytes and
	 * length from the handler when lv is not "a".
	 */
	public native static void myopenFile(int width, int height);
	public native static int mydrawFrame(byte[] bb,int length,Bitmap bitmap);
	public native static int mydrawpre(Bitmap bitmap);
	public native static int mydrawFrame2(byte[] bb,int length);
	public native static void mycloseFile();
	
	
	static {
		
        // Runs in the static initializer, so the native methods resolve before any instance
        // exists; if the library is missing, loading this class throws UnsatisfiedLinkError.
        System.loadLibrary("ffmpegutils");
        
    }
	/**
	 * One row of call history: Ring() creates it for remote ids starting with "S", Talk() fills
	 * time1 when answered, and release() computes time2 and inserts it into call_record.
	 */
	public static class callRecord{
		int calltype;
		int isjieting;//是否接听
		int time1;//接听前等待的秒数
		int time2;//通话时长
		Date calltime;
		String remoteEquid;
		String name;
	}

	static int currVolume;
	/**
	 * Appended after each frame's payload when the handler assembles a complete image.
	 */
	public byte[] jpeg_end = new byte[]{(byte) 0xFF,(byte) 0xD9};
	/**
	 * The handler copies its first 623 bytes in front of each received payload so that
	 * BitmapFactory receives a complete image.
	 */
	public byte[] jpeg_head_640_480 = new byte[]{
			(byte) 0xFF,(byte) 0xD8,(byte) 0xFF,(byte) 0xE0,0,0x10,0x4A,0x46,0x49,0x46,0,0x01,0x01,0x02,0,0x76,0,0x76,0,0,(byte) 0xFF,(byte) 0xDB,0,0x43,0,
			0x0D,0x09,0x0A,0x0B,0x0A,0x08,0x0D,0x0B,0x0A,0x0B,0x0E,0x0E,0x0D,0x0F,0x13,0x20,
			0x15,0x13,0x12,0x12,0x13,0x27,0x1C,0x1E,0x17,0x20,0x2E,0x29,0x31,0x30,0x2E,0x29,
			0x2D,0x2C,0x33,0x3A,0x4A,0x3E,0x33,0x36,0x46,0x37,0x2C,0x2D,0x40,0x57,0x41,0x46,
			0x4C,0x4E,0x52,0x53,0x52,0x32,0x3E,0x5A,0x61,0x5A,0x50,0x60,0x4A,0x51,0x52,0x4F,
			(byte) 0xFF,(byte) 0xDB,0,0x43,0x01,0x0E,0x0E,0x0E,0x13,0x11,0x13,0x26,0x15,0x15,0x26,0x4F,0x35,0x2D,0x35,
			0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,
			0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,
			0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,
			0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,
			0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,0x4F,
			(byte) 0xFF,(byte) 0xC0,0,0x11,0x08,0x01,(byte) 0xE0,0x02,(byte) 0x80,0x03,0x01,0x22,0,0x02,0x11,0x01,0x03,0x11,0x01,
			(byte) 0xFF,(byte) 0xC4,0,0x1F,0,0,0x01,0x05,0x01,0x01,0x01,0x01,0x01,0x01,0,0,0,0,0,0,0,0,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0A,0x0B,
			(byte) 0xFF,(byte) 0xC4,0,(byte) 0xB5,0x10,0,0x02,0x01,0x03,0x03,0x02,0x04,0x03,0x05,0x05,0x04,0x04,0,0,0x01,0x7D,
			0x01,0x02,0x03,0,0x04,0x11,0x05,0x12,0x21,0x31,0x41,0x06,0x13,0x51,0x61,0x07,0x22,0x71,0x14,0x32,(byte) 0x81,(byte) 0x91,(byte) 0xA1,0x08,0x23,0x42,(byte) 0xB1,(byte) 0xC1,0x15,0x52,(byte) 0xD1,(byte) 0xF0,0x24,0x33,0x62,0x72,(byte) 0x82,0x09,0x0A,
			0x16,0x17,0x18,0x19,0x1A,0x25,0x26,0x27,0x28,0x29,0x2A,0x34,0x35,0x36,0x37,0x38,0x39,0x3A,0x43,0x44,0x45,0x46,0x47,0x48,0x49,0x4A,0x53,0x54,0x55,0x56,0x57,0x58,0x59,0x5A,0x63,0x64,0x65,0x66,0x67,0x68,0x69,0x6A,0x73,0x74,0x75,0x76,0x77,0x78,0x79,0x7A,
			(byte) 0x83,(byte) 0x84,(byte) 0x85,(byte) 0x86,(byte) 0x87,(byte) 0x88,(byte) 0x89,(byte) 0x8A,(byte) 0x92,(byte) 0x93,(byte) 0x94,(byte) 0x95,(byte) 0x96,(byte) 0x97,(byte) 0x98,(byte) 0x99,(byte) 0x9A,
			(byte) 0xA2,(byte) 0xA3,(byte) 0xA4,(byte) 0xA5,(byte) 0xA6,(byte) 0xA7,(byte) 0xA8,(byte) 0xA9,(byte) 0xAA,(byte) 0xB2,(byte) 0xB3,(byte) 0xB4,(byte) 0xB5,(byte) 0xB6,(byte) 0xB7,(byte) 0xB8,(byte) 0xB9,(byte) 0xBA,
			(byte) 0xC2,(byte) 0xC3,(byte) 0xC4,(byte) 0xC5,(byte) 0xC6,(byte) 0xC7,(byte) 0xC8,(byte) 0xC9,(byte) 0xCA,(byte) 0xD2,(byte) 0xD3,(byte) 0xD4,(byte) 0xD5,(byte) 0xD6,(byte) 0xD7,(byte) 0xD8,(byte) 0xD9,(byte) 0xDA,
			(byte) 0xE1,(byte) 0xE2,(byte) 0xE3,(byte) 0xE4,(byte) 0xE5,(byte) 0xE6,(byte) 0xE7,(byte) 0xE8,(byte) 0xE9,(byte) 0xEA,(byte) 0xF1,(byte) 0xF2,(byte) 0xF3,(byte) 0xF4,(byte) 0xF5,(byte) 0xF6,(byte) 0xF7,(byte) 0xF8,(byte) 0xF9,(byte) 0xFA,
			(byte) 0xFF,(byte) 0xC4,0,0x1F,0x01,0,0x03,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0,0,0,0,0,0,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0A,0x0B,
			(byte) 0xFF,(byte) 0xC4,0,(byte) 0xB5,0x11,0,0x02,0x01,0x02,0x04,0x04,0x03,0x04,0x07,0x05,0x04,0x04,0,0x01,0x02,0x77,
			0,0x01,0x02,0x03,0x11,0x04,0x05,0x21,0x31,0x06,0x12,0x41,0x51,0x07,0x61,0x71,0x13,0x22,0x32,(byte) 0x81,0x08,0x14,0x42,(byte) 0x91,(byte) 0xA1,(byte) 0xB1,(byte) 0xC1,0x09,0x23,0x33,0x52,(byte) 0xF0,0x15,0x62,0x72,(byte) 0xD1,0x0A,0x16,0x24,0x34,(byte) 0xE1,0x25,(byte) 0xF1,
			0x17,0x18,0x19,0x1A,0x26,0x27,0x28,0x29,0x2A,0x35,0x36,0x37,0x38,0x39,0x3A,0x43,0x44,0x45,0x46,0x47,0x48,0x49,0x4A,0x53,0x54,0x55,0x56,0x57,0x58,0x59,0x5A,0x63,0x64,0x65,0x66,0x67,0x68,0x69,0x6A,0x73,0x74,0x75,0x76,0x77,0x78,0x79,0x7A,
			(byte) 0x82,(byte) 0x83,(byte) 0x84,(byte) 0x85,(byte) 0x86,(byte) 0x87,(byte) 0x88,(byte) 0x89,(byte) 0x8A,(byte) 0x92,(byte) 0x93,(byte) 0x94,(byte) 0x95,(byte) 0x96,(byte) 0x97,(byte) 0x98,(byte) 0x99,(byte) 0x9A,
			(byte) 0xA2,(byte) 0xA3,(byte) 0xA4,(byte) 0xA5,(byte) 0xA6,(byte) 0xA7,(byte) 0xA8,(byte) 0xA9,(byte) 0xAA,(byte) 0xB2,(byte) 0xB3,(byte) 0xB4,(byte) 0xB5,(byte) 0xB6,(byte) 0xB7,(byte) 0xB8,(byte) 0xB9,(byte) 0xBA,
			(byte) 0xC2,(byte) 0xC3,(byte) 0xC4,(byte) 0xC5,(byte) 0xC6,(byte) 0xC7,(byte) 0xC8,(byte) 0xC9,(byte) 0xCA,(byte) 0xD2,(byte) 0xD3,(byte) 0xD4,(byte) 0xD5,(byte) 0xD6,(byte) 0xD7,(byte) 0xD8,(byte) 0xD9,(byte) 0xDA,
			(byte) 0xE2,(byte) 0xE3,(byte) 0xE4,(byte) 0xE5,(byte) 0xE6,(byte) 0xE7,(byte) 0xE8,(byte) 0xE9,(byte) 0xEA,(byte) 0xF2,(byte) 0xF3,(byte) 0xF4,(byte) 0xF5,(byte) 0xF6,(byte) 0xF7,(byte) 0xF8,(byte) 0xF9,(byte) 0xFA,
			(byte) 0xFF,(byte) 0xDA,0,0x0C,0x03,0x01,0,0x02,0x11,0x03,0x11,0,0x3F,0
			};
	/**
	 * The picture doDraw() paints, set from a decoded frame or by showImg(); while it is null,
	 * doDraw throws and ref() prints the exception.
	 */
	public  Bitmap backbitmap=null;
	
	
	Context context;
	SurfaceHolder holder;
	AudioTrack trackplayer=null;
	/**
	 * Starts with zero permits; each permit lets one pass of playAudio's loop drain the ring
	 * buffer, and the playback thread sets it to null when it exits.
	 */
	public Semaphore Play_Semaphore=null;
	/**
	 * True while playAudio is draining the ring buffer.
	 */
	public boolean A_lock=false;
	/**
	 * V_lock is held while the handler works on frames, and isTalking_in and isTalking_out while
	 * the playback and capture threads run; release() spins until all three are false.
	 */
	public boolean V_lock=false,isTalking_in=false,isTalking_out=false;
	/**
	 * Voice gate switch: when true, packet levels are measured and the capture thread sends only
	 * while issend holds.
	 */
	public  boolean isbsg=true;
	/**
	 * Static, so a second player does not start another ringtone while one is looping.
	 */
	static boolean isRing=false;
	/**
	 * isshort selects the short 73-byte audio packet in recordAudio; issmall makes the handler
	 * patch the header copy for smaller frames.
	 */
	public   static boolean isshort=true,issmall=false;
	/**
	 * Law code shared by both audio directions and the frame path: "a" selects A-law and JPEG
	 * assembly, and any other value selects μ-law and native frame drawing.
	 */
	public    static  String lv="a";
	byte[] blank=new byte[128];
	/**
	 * Background noise level: the sum and count of quiet per-tick levels, restarted every 200
	 * counted ticks.
	 */
	public long power_mic_sum=0;
	public int power_mic_sum_len=0;
	/**
	 * Per-tick accumulators: G711Encode adds one level per packet, and the -2 message averages
	 * them, then clears them.
	 */
	public long power_mic=0;
	public int power_mic_len=0;
	/**
	 * Gate read by the capture thread and set by the -2 timer.
	 */
	public boolean issend;
	/**
	 * Upper bounds of the eight G.711 segments used by both encoders through search().
	 */
	static short[] seg_end={255, 511, 1023, 2047, 4095, 8191, 16383, 32767};
	int test=0;
	/**
	 * Consecutive quiet ticks since the gate last opened.
	 */
	public int sendtime=0;
	public long _ff=0;
	/**
	 * Millisecond clock of the last -5 pass, truncated to int, used to keep passes more than 40 ms
	 * apart.
	 */
	int lastdecodetime=0;
	avFun.V v;
	
	/**
	 * Static, so it outlives the player that created it until release() stores and clears it;
	 * Ring() creates one only when none exists.
	 */
	public  static callRecord callrecord=null;
	/**
	 * Created by Talk() instead of the two audio threads when avTag is 3; release() releases it
	 * and clears it.
	 */
	public WebRTCDemo myPlayer2;
	/**
	 * Null while the proximity sensor has turned the screen off; onSensorChanged and release()
	 * rebuild it when it is null.
	 */
	public PowerManager.WakeLock mWakeLock=null;
	public  KeyguardManager mKeyguardManager;
	// The one lock that keeps the lock screen off during the call; release() turns it back on.
	KeyguardManager.KeyguardLock mKeyguardLock;
	
	public SensorManager sensorManager=null;
    public Sensor proximitySensor=null;
    
    /**
     * Both set by LockScreen(); activeManager() reads componentName.
     */
    private    DevicePolicyManager policyManager;
    private    ComponentName componentName;
	
	//-1刷新画面,-2静音检测,-4/-5解码H264,其余为视频帧显示
	public Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what is either a command code or, for ordinary frames, an index that is passed to
			// the H.264 decoder when avTag is 3.
			int index=msg.what;
			if(index==-1){
				ref();
			}else if(index==-4){
				// V_lock stays true for the whole drain, so release() waits until this loop ends.
				// The loop stops with one entry still left in Util.video.
				V_lock=true;
				int n=0;
				Log.v("wc_UI","开始解码");
				while(Util.video.size()>1){
					// A result above zero means a picture was produced, so the surface is
					// repainted only then.
					if(H264VideoPlayer.decode()>0){
						ref();
						Log.v("wc_UI","播放end");
					}else{
						Log.v("wc_UI","解码错误：");
					}
					n++;
				}
				Log.v("wc_UI","解码完成"+n);
				V_lock=false;
			}else if(index==-5){
				// Paces decoding: if the last pass was 40 ms or less ago and at most two units are
				// queued, it retries in 10 ms; for example, 25 ms after a pass with 2 queued it
				// waits, but with 3 queued it decodes at once so a backlog drains.
				if((int)(System.nanoTime()/1000000)-lastdecodetime<=40&&Util.video.size()<=2){
					handler.sendEmptyMessageDelayed(-5, 10);
				}else{
					if(Util.video.size()>0){
						// With isHard set, decode2() is used and no repaint is requested here; the
						// software path repaints through ref().
						if(H264VideoPlayer.isHard){
							H264VideoPlayer.decode2();
						}else{
							Log.w("wc_UI",((int)(System.nanoTime()/1000000)-lastdecodetime)+"ms,"+Util.video.size());
							if(H264VideoPlayer.decode()>0)ref();
						}
					}
					// Re-arms itself while units remain; once the queue is empty the chain stops
					// until another -5 arrives.
					if(Util.video.size()>0)handler.sendEmptyMessageDelayed(-5, 10);
					lastdecodetime=(int)(System.nanoTime()/1000000);
				}
			}else if(index==-2){
				int mic_lv=0;
				// Average level of the packets since the last tick, or 0 if none arrived.
				if(power_mic_len!=0)mic_lv=(int)(power_mic/power_mic_len);
				int avg=0;
				if(power_mic_sum_len!=0)avg=(int)(power_mic_sum/power_mic_sum_len);
				// Only quiet ticks below 1000 feed the background average, so speech does not
				// raise the threshold.
				if(mic_lv<1000){
					power_mic_sum+=mic_lv;
					power_mic_sum_len++;
				}
				// After 200 counted ticks the background starts again from zero, so it follows
				// changes in room noise.
				if(power_mic_sum_len>=200){
					power_mic_sum_len=0;
					power_mic_sum=0;
				}
				// Opens the gate when the tick is at least 1.3 times the background, in integer
				// math: avg 200 gives a threshold of 260. With avg 0 every tick passes, including
				// a silent one.
				if(mic_lv>=avg*13/10){
					issend=true;
					sendtime=0;
				}else{
					sendtime++;
					// Closes only on the fifth quiet tick in a row, about 250 ms at the 50 ms
					// rescheduling, so short pauses are not cut off.
					if(sendtime>4)issend=false;
				}
				power_mic_len=0;
				power_mic=0;
				// The timer keeps ticking every 50 ms only while the status is 5 or 8; the single
				// | evaluates both sides.
				if(Pub.getData().remoteInfo.statu==5|Pub.getData().remoteInfo.statu==8){
					Message msg2=new Message();
					msg2.what=-2;
					handler.sendMessageDelayed(msg2, 50);
				}
			}else if(index!=-3){
				// Every other code except -3 is a frame notification; -3 does nothing.
				V_lock=true;
				if(Pub.getData().remoteInfo.statu!=0){
					// Returns early, with the lock cleared, when no frame is queued.
					if(Pub.getData().remoteInfo.avfun.vbbs.size()<1){
						V_lock=false;
						return;
					}
					try{
						if(Pub.getData().remoteInfo.avTag==3){
							// avTag 3 frames go to the H.264 decoder with the message index; the
							// head of vbbs is still removed below.
							if(H264VideoPlayer.decode(index)>0){
								Log.v("wc_UI","显示");
								ref();
							}
						}else if(lv.equals("a")){
							v=Pub.getData().remoteInfo.avfun.vbbs.get(0);
							// Length is payload plus the 623-byte prefix plus the two closing
							// bytes; for example, a 10000-byte payload needs 10625. imgData starts
							// at 80000 bytes and grows only when a frame exceeds it.
							int len=v.bb.length+623+2;
							if(len>imgData.length)imgData=new byte[len];
							System.arraycopy(jpeg_head_640_480, 0, imgData, 0, 623);
							System.arraycopy(v.bb, 0, imgData, 623, v.bb.length);
							System.arraycopy(jpeg_end, 0, imgData, v.bb.length+623, 2);
							// Patches offsets 163 to 166 only in the assembled copy, so
							// jpeg_head_640_480 is unchanged for the next frame.
							if(issmall){//小图时把帧头尺寸改为320x240
								imgData[163]=0;
								imgData[164]=(byte) 0xF0;
								imgData[165]=1;
								imgData[166]=0x40;
							}
							// Decodes only len bytes, so bytes left over from a larger earlier
							// frame are ignored.
							backbitmap=BitmapFactory.decodeByteArray(imgData, 0, len);
						}else{
							v=Pub.getData().remoteInfo.avfun.vbbs.get(0);
							mydrawFrame2(v.bb, v.bb.length);
						}
						// Removal comes after drawing; an exception skips both removal and
						// repaint, so the frame stays at the head for the next message.
						Pub.getData().remoteInfo.avfun.vbbs.remove(0);
						ref();
					}catch(Exception e){}
				}
				V_lock=false;
			}
		}
	};
	
	/**
	 * Sizes the view, places it above the window with a transparent format, registers the
	 * proximity listener, wakes the screen, disables the lock screen and rings for call type 2;
	 * release() gives these back.
	 */
	public MyPlayer(Context context) {
		super(context);
		this.context=context;
		
		V_lock=false;
		// talk_mode "1" turns the voice gate off, so every captured packet is sent.
		if(Pub.getData().sysInfo.talk_mode.equals("1"))isbsg=false;
		else isbsg=true;
		
		
		isFull=false;
		holder=this.getHolder();
		holder.addCallback(this);
		mSurface=holder.getSurface();
		
		// 4:3 at two thirds of screen width; screenWidth 720 gives w=480 and h=1440*360/480/3=360.
		w=app.getUI().screenWidth*2/3;
		h=app.getUI().screenWidth*2*360/480/3;
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(w, h);
		this.setLayoutParams(params);
		
		// Puts the surface above the window so that other views do not hide the frames.
		this.setZOrderOnTop(true);
		this.getHolder().setFormat(PixelFormat.TRANSPARENT);
		// Zero permits, so the playback thread blocks until audio is signalled.
		Play_Semaphore=new Semaphore(0);
		// Initial frame buffer; the handler enlarges it for bigger frames.
		imgData=new byte[80000];
		 sensorManager=(SensorManager)context.getSystemService(Context.SENSOR_SERVICE); 
		 proximitySensor=sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY); 
		 sensorManager.registerListener(this,proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		
		// These flags turn the screen on when the lock is acquired and keep it on briefly after
		// the lock is released.
		mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "My Tag");
		mKeyguardManager=(KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		mKeyguardLock=mKeyguardManager.newKeyguardLock(".main");
		mKeyguardLock.disableKeyguard();
		mWakeLock.acquire();//唤醒屏幕
		
		 // Only call type 2 rings here; the same type also starts and stops H.264 video in the
		 // surface callbacks.
		 if(call.calltype==2) Ring();
	}
	
	byte[] imgData;
	
	int w,h;
	
	/**
	 * Shows the newest visitor picture: it reads the latest linet_visitor row, builds a server URL
	 * and a local path from the file name, and hands the URL to AsyncImageLoader. The callback
	 * ignores the drawable it receives, decodes the local file instead, and posts a -1 repaint.
	 */
	public void showImg(){
		// Skipped for avTag 3 and once a frame exists, so the stored image does not replace a
		// frame already shown.
		if(Pub.getData().remoteInfo.avTag==3)return;
		if(backbitmap!=null)return;
		Pub.getData().sqler.open("linet_visitor",1);
		Pub.getData().sqler.rsqlr("select id,imgname,fromid,toid,tim from linet_visitor order by datetime(tim) desc limit 0,1");
		String filename;
			if(Pub.getData().sqler.cursor.moveToNext()){
				// Normalises the stored name: "data\visitor\a b.jpg" becomes "a%20b.jpg", and the
				// local path uses the same encoded name.
				filename=Pub.getData().sqler.cursor.getString(1).replace("\\", "/").replace("data/visitor/", "").replace(" ", "%20");
			}
			else return;
		 String imageUrl="http://" + 
				 Pub.getData().sysInfo.server + "" + 
				 "/data/visitor/" + filename;
		 imageUrl2="/sdcard/ehome/img/visitor/"+filename;
		 AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		 asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() 
		 {
			 @Override
			 public void imageLoaded(Drawable imageDrawable, String imageUrl) 
			 {
				 File file=new File(imageUrl2);
				 if(!file.exists())return;
				 backbitmap=BitmapFactory.decodeFile(Uri.parse(imageUrl2).toString());
				 // Posting moves the repaint to the handler's thread; the null check covers a
				 // callback that arrives after release().
				 Message msg=new Message();msg.what=-1;if(handler!=null)handler.sendMessage(msg);
			 }
		 });
	}
	String imageUrl2="";
	/**
	 * Fills the whole surface with one color, using the same lock, draw and post steps as ref().
	 */
	public void inicolor(int color){
		Canvas canvas = null;
		 try {
			canvas = holder.lockCanvas(null);
            synchronized (holder) {
            	Log.v("wc_UI","inicolor");
            	canvas.drawColor(color);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
               
            }
        }
	}
	/**
	 * Redraws backbitmap on the surface; a drawing exception is printed, and a canvas that was
	 * obtained is still posted.
	 */
	public void ref(){
		 Canvas canvas = null;
		 try {
			canvas = holder.lockCanvas(null);
            synchronized (holder) {
               
                doDraw(canvas);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
               
            }
        }
	}
	
	/**
	 * Static, so code outside this instance can reach the surface taken in the constructor.
	 */
	public static Surface mSurface;
	/**
	 * Turns little-endian 16-bit PCM into one G.711 byte per sample using lv, halving the length:
	 * 128 input bytes give 64. A positive sysInfo.mic m multiplies by (m+2)/2 and a negative one
	 * divides by (-m+2), so mic 2 doubles and mic -2 quarters.
	 */
	public byte[] G711Encode(byte[] bb,int len){
		byte[] bb2=new byte[len/2];
		short s;
		if(isbsg){
			long pp=0;
			if(Pub.getData().sysInfo.mic==0){
				for(int i=0;i<len/2;i++){
					// Rebuilds each sample from the low byte plus the high byte shifted up; for
					// example, bytes 0x34,0x12 give 0x1234.
					s=(short) ((short) (bb[i*2] & 0xFF) + (short) ((bb[ i*2 + 1] << 8) & 0xFF00)) ;
					pp+=Math.abs(s);
					bb2[i]=CG711Decoder_encode(s, lv);
				}
			}else if(Pub.getData().sysInfo.mic>0){
				for(int i=0;i<len/2;i++){
					s=(short) ((short) (bb[i*2] & 0xFF) + (short) ((bb[ i*2 + 1] << 8) & 0xFF00)) ;
					pp+=Math.abs(s);
					// The product is computed in int and cast back to short, keeping the low 16
					// bits: with mic 2, 20000 becomes 40000 and is stored as -25536.
					s=(short) (s*(Pub.getData().sysInfo.mic+2)/2);
					bb2[i]=CG711Decoder_encode(s, lv);
					
				}
			}
			else if(Pub.getData().sysInfo.mic<0){
				for(int i=0;i<len/2;i++){
					s=(short) ((short) (bb[i*2] & 0xFF) + (short) ((bb[ i*2 + 1] << 8) & 0xFF00)) ;
					pp+=Math.abs(s);
					s=(short) (s/(-Pub.getData().sysInfo.mic+2));
					bb2[i]=CG711Decoder_encode(s, lv);
					
				}
			}
			
			// The packet level is the summed magnitude divided by 64, which is the mean magnitude
			// of a 64-sample packet measured before gain.
			power_mic+=pp/64;
			power_mic_len++;
			
		}else{
			// Same conversion and gain without level tracking.
			if(Pub.getData().sysInfo.mic==0){
				for(int i=0;i<len/2;i++){
					s=(short) ((short) (bb[i*2] & 0xFF) + (short) ((bb[ i*2 + 1] << 8) & 0xFF00)) ;
					bb2[i]=CG711Decoder_encode(s, lv);
				}
			}else if(Pub.getData().sysInfo.mic>0){
				for(int i=0;i<len/2;i++){
					s=(short) ((short) (bb[i*2] & 0xFF) + (short) ((bb[ i*2 + 1] << 8) & 0xFF00)) ;
					s=(short) (s*(Pub.getData().sysInfo.mic+2)/2);
					bb2[i]=CG711Decoder_encode(s, lv);
					
				}
			}
			else if(Pub.getData().sysInfo.mic<0){
				for(int i=0;i<len/2;i++){
					s=(short) ((short) (bb[i*2] & 0xFF) + (short) ((bb[ i*2 + 1] << 8) & 0xFF00)) ;
					s=(short) (s/(-Pub.getData().sysInfo.mic+2));
					bb2[i]=CG711Decoder_encode(s, lv);
					
				}
			}
		}

		return bb2;
	}
	
	

	/**
	 * Expands each G.711 byte into a little-endian 16-bit sample, doubling the length. A positive
	 * sysInfo.speaker k multiplies by (4k+2)/2, that is 2k+1, and a negative one divides by
	 * (-k+2).
	 */
	public byte[] G711Decode(byte[] bb,int len){
		
		
		byte[] bb2=new byte[len*2];
		int s;
		if(Pub.getData().sysInfo.speaker==0){
			for(int i=0;i<len;i++){
				s=(int)CG711Decoder_decode(bb[i], lv);
				// Low byte first, the same order G711Encode reads.
				bb2[i*2]=(byte)(s&0xFF);
				bb2[i*2+1]=(byte)((s&0xFF00)>>8);
			}
		}else if(Pub.getData().sysInfo.speaker>0){
			for(int i=0;i<len;i++){
				s=(int)CG711Decoder_decode(bb[i], lv);
				// The cast to short keeps the low 16 bits, so large gains wrap around in the
				// stored bytes.
				s=(short)(s*(Pub.getData().sysInfo.speaker*4+2)/2);
				bb2[i*2]=(byte)(s&0xFF);
				bb2[i*2+1]=(byte)((s&0xFF00)>>8);
			}
		}
		else if(Pub.getData().sysInfo.speaker<0){
			for(int i=0;i<len;i++){
				s=(int)CG711Decoder_decode(bb[i], lv);
				s=(short)(s/(-Pub.getData().sysInfo.speaker+2));
				bb2[i*2]=(byte)(s&0xFF);
				bb2[i*2+1]=(byte)((s&0xFF00)>>8);
			}
		}
		
		return bb2;
	}
	
	
	/**
	 * Returns the first index whose bound is at least val, or size if none is; with seg_end, 300
	 * gives 1 and 32767 gives 7.
	 */
	static short search(short val,short[] table,short size)
	{
	    for( short i = 0; i < size; i++ )
	    {
	        if( val <= table[i] )
	            return i;
	    }
	    return size;
	}
	/**
	 * Compresses one sample: "a" uses A-law and anything else μ-law. The sign chooses the XOR
	 * mask, search() finds the segment, and four mantissa bits come from the magnitude shifted by
	 * the segment.
	 */
	byte CG711Decoder_encode(short pcm_val,String law){
		byte aval;
		if(law.equals("a")){
			byte mask;
			if( pcm_val >= 0 )
			{
				mask = (byte) 0xD5;	
			}
			else
			{
				mask = (byte) 0x55;
				// Negative samples are coded as -x-1, so -1 maps to magnitude 0 and -32768 to
				// 32767.
				pcm_val = (short) (-pcm_val - 1);
				if( pcm_val < 0 )	pcm_val = 32767;
			}
			
			/* Convert the scaled magnitude to segment number. */
			short seg =  search( pcm_val, seg_end, (short) 8 );
			

			if( seg >= 8 )	
		        return (byte) (0x7F ^ mask);
			else
			{
				aval = (byte)(seg << 4);
				// Segments 0 and 1 share one step, so both take bits 4 to 7; for example, 300 is
				// segment 1, (300>>4)&0xF=2, and aval is 0x12 before the mask.
				if(seg<2) aval|= ( pcm_val >> 4 ) & 0xF;
				else aval|= ( pcm_val >> (seg + 3) ) & 0xF;
				return (byte) (aval ^ mask);
			}
		
		}
		else{
			byte mask;
			if( pcm_val < 0 ){
				// μ-law adds a bias of 132 before finding the segment; for example, 100 becomes
				// 232, which is segment 0.
				pcm_val = (short) (132 - pcm_val );	mask = 0x7F;}
			else {pcm_val += 132;mask = (byte) 0xFF;}
			
			/* Convert the scaled magnitude to segment number. */
			short seg  = search( pcm_val, seg_end, (short) 8 );
			
			// Magnitudes above the last bound give the maximum code for that sign.
			if( seg >= 8 )	
		        return (byte) (0x7F ^ mask);
				else{
					aval = (byte) (seg << 4);
					return (byte) (((byte)( pcm_val  >> (seg + 3))&0xF | aval) ^ mask);
				}

		}
			
	}
	/**
	 * The reverse of the encoder for the same law string; a caller must pass the lv the encoder
	 * used.
	 */
	short CG711Decoder_decode(byte a_val,String law){
		if(law.equals("a")){
			// Removes the A-law XOR; after this, a set top bit marks a positive sample.
			byte ss=(byte) (a_val ^ 0x55);
	        int t = (ss & 0xF) << 4;
	        byte seg = (byte) ((ss & 0x70) >> 4);
	        switch (seg) {
	        case (0):
	            t += 8;
	            break;
	        case (1):
	            t += 0x108;
	            break;
	        default:
	            t += 0x108;
	            // For example, segment 3 with mantissa 2 gives (0x20+0x108)<<2 = 1184.
	            t <<= seg - 1;
	        }
	        return (short)(((ss & 0x80) != 0) ? t : -t);
		}
		else{
			byte trans= (byte) (~a_val);
			short t = (short) ((trans & 0xf) << 3);
			/* Add in bias */
			t += 0x84;
			t <<= (trans & 0x70) >> 4;
			
			// A set top bit in the inverted byte marks a negative sample, and subtracting 0x84
			// removes the bias added before the shift.
			return (short) ((((trans & 0x80)!=0 ) ?(0x84 - t): (t - 0x84)));
		}
	}
	
	
	/**
	 * For call type 2, H.264 video is started and stopped with the surface.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v("wc_UI","surfaceCreated");
		if(call.calltype==2)H264VideoPlayer.startVideo();
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		if(call.calltype==2)H264VideoPlayer.stopVideo();
		Log.v("wc_UI","surfaceDestroyed");
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.v("wc_UI","surfaceChanged");
	}
	/**
	 * Scales the whole backbitmap into the top-left w by h rectangle, so Zoom only has to change w
	 * and h.
	 */
	public void doDraw(Canvas canvas) {
		// 绘制背景图  
		Rect src=new Rect(0,0,backbitmap.getWidth(),backbitmap.getHeight());//指定原图的绘制位置（全图）
		Rect dest=new Rect(0,0,w,h);//指定绘制到目标对象的位置
		canvas.drawBitmap(backbitmap, src, dest, null);// 绘制背景 
		
	}
	boolean isFull=false;
	/**
	 * Toggles between two thirds and full screen width, both at 4:3; screenWidth 720 alternates
	 * between 480x360 and 720x540, then posts a -1 repaint.
	 */
	public void Zoom(){

		if(isFull){
			isFull=false;
			w=app.getUI().screenWidth*2/3;
			h=app.getUI().screenWidth*2*360/480/3;
		}else{
			isFull=true;
			w=app.getUI().screenWidth;
			h=app.getUI().screenWidth*360/480;
		}
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(w, h);
		this.setLayoutParams(params);
		Message msg=new Message();
		msg.what=-1;
		handler.sendMessage(msg);
	}
	
	/**
	 * Creates the call record if none exists and the remote id starts with "S", switches to the
	 * speaker, and starts the looping ringtone when sound_ring is "1" and nothing is ringing.
	 * Returns 1 when it starts the ringtone, otherwise -1.
	 */
	public int Ring(){
		int ret=-1;
		if(callrecord==null&&Pub.getData().remoteInfo.equid.substring(0,1).equals("S")){
				callrecord=new callRecord();
				callrecord.calltime=new Date();
				callrecord.calltype=call.calltype;
				callrecord.isjieting=0;
				callrecord.name="";
				callrecord.remoteEquid=Pub.getData().remoteInfo.equid;
				callrecord.time1=0;
				callrecord.time2=0;
		}
		OpenSpeaker();//扬声器播放
		if(Pub.getData().sysInfo.sound_ring.equals("1")){
			if(isRing){}else{
				isRing=true;
				mp = MediaPlayer.create(context, R.raw.ring1);
				// Loops until Talk() or release() stops it.
				mp.setLooping(true);
				try {
					mp.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mp.start();
				ret=1;
			}
		}
		return ret;
	}
	static MediaPlayer mp=null;
	/**
	 * Answers the call: it records the answer delay, stops the ringtone, resets the audio ring
	 * buffer and level statistics, and sets speaker or earpiece from sysInfo.HF. It then starts
	 * audio either through WebRTCDemo for avTag 3 or through the two threads plus the gate timer.
	 */
	public void Talk(){
		
		
		
		if(callrecord!=null){
			callrecord.isjieting=1;
			Date d=new Date();
			// Integer division truncates; an answer 12.8 s after calltime gives time1 = 12.
			callrecord.time1=(int) ((d.getTime()-callrecord.calltime.getTime())/1000);
			callrecord.time2=0;
		}
		if(isRing){
			isRing=false;
			if(mp!=null){
				mp.stop();mp=null;
			}
		}
		
		// Resets the ring buffer's read slot and count, so audio queued while ringing is not
		// played.
		avFun.A_p=0;avFun.A_num=0;//清空音频缓冲位置
		_ff=0;
		if(isbsg){
			power_mic_len=0;power_mic=0;power_mic_sum_len=0;power_mic_sum=0;
		}
		
		
		if(Pub.getData().remoteInfo.avTag==3){
			if(Pub.getData().sysInfo.HF.equals("1")){//1免提/0耳机
				OpenSpeaker();
			}else{
				CloseSpeaker();
			}
			
			
			myPlayer2 = new WebRTCDemo(context);
			myPlayer2.ini();
			myPlayer2.statrtTalk();
			
			
			
		}else{
			// The first gate tick comes 500 ms after answering and then repeats every 50 ms.
			if(isbsg){Message msg=new Message();msg.what=-2;handler.sendMessageDelayed(msg, 500);}
			if(Pub.getData().sysInfo.HF.equals("1")){//1免提/0耳机
				OpenSpeaker();
			}else{
				CloseSpeaker();
			}
			recordAudio();
			playAudio();
		}
			
	}
	public static  boolean isLooked=false;
	/**
	 * Order matters: messages are removed before the handler is nulled, the playback thread gets a
	 * permit, and the spin-wait finishes before the record is written and the WebRTC player is
	 * released.
	 */
	public void release(){
		// Nothing queued for this player runs after it: frames, refreshes and silence ticks.
		handler.removeCallbacksAndMessages(null);
		// Nulled so that a late showImg callback skips posting.
		handler=null;
		issmall=false;
		
		// Gives the playback thread a permit so it is not left blocked in acquire.
		if(Play_Semaphore!=null)Play_Semaphore.release();
		// If the proximity sensor had dropped the wake lock, it is rebuilt and acquired here, so
		// the release below has a lock to let go.
		if (mWakeLock==null){
			mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "My Tag");
			mKeyguardManager=(KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
			mKeyguardLock.disableKeyguard();
			mWakeLock.acquire();//唤醒屏幕
		}
		
		// Unregistering first stops sensor events from rebuilding the wake lock afterwards.
		sensorManager.unregisterListener(this,proximitySensor);//注销感应器  
		proximitySensor=null;
		sensorManager=null;
		
		if(isRing){
			isRing=false;
			if(mp!=null){
				mp.stop();mp=null;
			}
		}
		
		if(mWakeLock!=null)mWakeLock.release(); 
		mKeyguardLock.reenableKeyguard();

		 OpenSpeaker();
		
		// Waits in 10 ms steps; the audio threads exit only when the status leaves 5 and 8, so the
		// caller blocks until then.
		while(V_lock|isTalking_in|isTalking_out){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		if(callrecord!=null){
			Date d=new Date();
			// Talk time is the total seconds since calltime minus the answer delay; 90 s with
			// time1 12 gives 78, and an unanswered call gives the whole ring time.
			callrecord.time2=(int) ((d.getTime()-callrecord.calltime.getTime())/1000)-callrecord.time1;
			SimpleDateFormat tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String t =   tempDate.format(callrecord.calltime).toString();
			try{
				// Single quotes in the remote id are doubled for the SQL literal; insert failures
				// are swallowed so the record is still cleared.
				Pub.getData().sqler.sqlexe("insert into call_record(areaid,stime,ctype,isjieting,equid,time1,time2)values("+Pub.getData().sysInfo.areaid+",'"+t+"','"+
						callrecord.calltype+"','"+callrecord.isjieting+"','"+callrecord.remoteEquid.replace("'", "''")+"','"+callrecord.time1+"','"+callrecord.time2
						+"')");
			}catch(Exception e){}
			callrecord=null;
		}
		if(myPlayer2!=null){
			Log.v("wc_UI","release-"+myPlayer2);
			myPlayer2.release();
			myPlayer2=null;
		}
	}
	
	
	/**
	 * Opens an 8 kHz mono 16-bit voice-call track. For each permit it decodes every queued 64-byte
	 * block of avFun's ring buffer into it, while the status is 5 or 8.
	 */
	public void playAudio() {
		new Thread() {
			public void run() {
				isTalking_in=true;
				int bufsize = AudioTrack.getMinBufferSize(8000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				trackplayer = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufsize,
						AudioTrack.MODE_STREAM);
				trackplayer.play();
				// Replaces the received-audio list with an empty one when playback starts.
				Pub.getData().remoteInfo.avfun.abbs = new ArrayList<byte[]>( ); 
				byte[] tempbb=new byte[64];
				while (Pub.getData().remoteInfo.statu==5|Pub.getData().remoteInfo.statu==8) {
					// One permit can cover several queued blocks, because the inner loop drains
					// them all.
					Play_Semaphore.acquireUninterruptibly();
					if(Pub.getData().remoteInfo.statu==0)break;
			        A_lock=true;
			        while(avFun.A_num>0){
			        	System.arraycopy(avFun.Adata, avFun.A_p*64, tempbb, 0, 64);
			        	byte[] tempbb2 = G711Decode(tempbb,64);
					    trackplayer.write(tempbb2, 0, tempbb2.length);
					    // Advances the read slot modulo 100, so slot 99 wraps to 0; Adata holds
					    // 100 blocks of 64 bytes.
					    avFun.A_p=(avFun.A_p+1)%100;
				        avFun.A_num--;
			      }
				  A_lock=false;
				  
				}

				// Nulled on exit; release() checks it for null before releasing.
				Play_Semaphore=null;
				trackplayer.stop();
				trackplayer.release();
				trackplayer = null;

				isTalking_in=false;
			};
		}.start();
	}

	
	/**
	 * Reads 128 bytes (64 samples, 8 ms at 8 kHz) per pass, encodes them to 64, and sends them by
	 * UDP to the remote ip and port while the status is 5 or 8. With isshort the payload sits at
	 * offset 9 of a 73-byte type-17 packet; otherwise it goes in a 150-byte packet with a frame
	 * counter.
	 */
	public void recordAudio() {

		
		
		new Thread() {
			public void run() {
				isTalking_out=true;
				try {
					int minBuffSize = AudioRecord.getMinBufferSize(8000,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					AudioRecord mAudioRecorder = new AudioRecord(
							MediaRecorder.AudioSource.MIC, 8000,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, minBuffSize);
					
					mAudioRecorder.startRecording();
					
					
					byte[] a_buffer = new byte[minBuffSize * 3];
					int fno=1;
					byte[] tempbb=null,bb=null;
					// Byte 8 is 7 for status 5 and 8 otherwise; the short path then overwrites it
					// with 17.
					if(Pub.getData().remoteInfo.statu==5){
						
						bb=Pub.getData().remoteInfo.avfun.iniBB(true);
						bb[8]=7;
					}else {
						
						bb=Pub.getData().remoteInfo.avfun.iniBB(false);
						bb[8]=8;
					}
					bb[6]=(byte) 150;bb[7]=(byte) 1;
					bb[57]=1;bb[58]=(byte) 1;bb[59]=(byte) 1;bb[60]=(byte) 1;bb[61]=(byte) 1;bb[62]=(byte) 0;bb[63]=(byte) 1;
					bb[64]=(byte) 0;bb[65]=(byte) 0x40;bb[66]=(byte) 0;bb[67]=(byte) 0;bb[68]=(byte) 0;bb[69]=(byte) 0x01;bb[70]=(byte) 0;bb[71]=(byte) 0x01;
					bb[72]=(byte) 0;bb[73]=(byte) 0x40;bb[74]=(byte) 0;
					bb[75]=(byte) 0xB0;bb[76]=(byte) 0x04;
					if(!isshort)while(Pub.getData().remoteInfo.statu==5|Pub.getData().remoteInfo.statu==8){
						int m=mAudioRecorder.read(a_buffer, 0, 128);
						// Only reads of 1 to minBuffSize bytes are encoded; 0 and negative error
						// codes are skipped.
						if(m > 0  &  m <= minBuffSize){
							tempbb = G711Encode(a_buffer, 128);//编码
							// The offset depends on the law: 86 for A-law and 77 otherwise, and
							// both end inside the 150 bytes sent.
							if(lv.equals("a"))System.arraycopy(tempbb, 0, bb, 86, 64);
				        	else System.arraycopy(tempbb, 0, bb, 77, 64);
				        	// The counter sends 2 through 65535, then restarts at 1; it is written
				        	// as a short at offset 63.
				        	fno=fno+1;if(fno>=65536)fno=1;
				        	tools.addShortToPos(bb, fno, 63);
				        	
				        	// With the gate on, packets are dropped during silence; with it off,
				        	// every packet is sent.
				        	if(isbsg){
				        		if(issend){
				        			app.getUdp().senddata(bb, 73+77, Pub.getData().remoteInfo.ip, Pub.getData().remoteInfo.port);
				        		}
				        	}
				        	else{
				        		app.getUdp().senddata(bb, 73+77, Pub.getData().remoteInfo.ip, Pub.getData().remoteInfo.port);
				        	}

						}
					}
					else{
						bb[8]=17;
						while(Pub.getData().remoteInfo.statu==5|Pub.getData().remoteInfo.statu==8){
							int m=mAudioRecorder.read(a_buffer, 0, 128);
							if(m > 0  &  m <= minBuffSize){
								tempbb = G711Encode(a_buffer, 128);
								if(isbsg){
									if(issend){
										System.arraycopy(tempbb, 0, bb, 9, 64);
										app.getUdp().senddata(bb, 73, Pub.getData().remoteInfo.ip, Pub.getData().remoteInfo.port);
									}
								}
								else{
									System.arraycopy(tempbb, 0, bb, 9, 64);
									app.getUdp().senddata(bb, 73, Pub.getData().remoteInfo.ip, Pub.getData().remoteInfo.port);
								}
							}
						}
					}


					mAudioRecorder.stop();
					mAudioRecorder.release();

				}  catch (Exception e) {
					// Any exception, including a failed recorder start, shows the permission
					// alert; isTalking_out is still cleared below so release() can finish.
					app.alert0("无录音权限，请检查该权限是否被安全软件屏蔽");
				}
				isTalking_out=false;
			};
		}.start();
	}
	
	/**
	 * Normal mode with the speakerphone on; used for ringing, hands-free talk and restoring audio
	 * in release().
	 */
	public  void OpenSpeaker() {  
		 AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE); 
			audioManager.setMode(AudioManager.MODE_NORMAL);
	        audioManager.setSpeakerphoneOn(true);  
	}  
	/**
	 * In-call mode with the speakerphone off routes voice to the earpiece.
	 */
	public  void CloseSpeaker() {   
		 AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE); 
			audioManager.setMode(AudioManager.MODE_IN_CALL);
	        audioManager.setSpeakerphoneOn(false);  
	}  
	
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
		
	}
	/**
	 * Starts at -1, so the first reading becomes the maximum.
	 */
	float distance_max=-1;
	@Override
	public void onSensorChanged(SensorEvent event) {
		 if(event.sensor.getType() == Sensor.TYPE_PROXIMITY){
				 float[] distance = event.values;//返回传感器的数值
				 if(distance[0]>distance_max)distance_max=distance[0];
				 if(distance[0]<distance_max){//靠近脸部
					 //贴脸关闭屏幕
					 if (mWakeLock!=null)  
					 {  
					   // Runs once per approach, because mWakeLock is null afterwards.
					   mWakeLock.release();  
					   mWakeLock = null;  
					    LockScreen();
					 }//语音继续  
				 }else{//离开脸部
					// 离开脸部开启屏幕
					 if (mWakeLock==null)  
					 {  
					    // Rebuilds and reacquires the lock when moving away, which turns the
					    // screen back on.
					    mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "My Tag");
					mKeyguardManager=(KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
					mKeyguardLock.disableKeyguard();
					 mWakeLock.acquire(); 
					 }  
				 }
		 }
	}
	@SuppressLint("NewApi")
	public void LockScreen(){
			 if(tools.sdk>7){
			        policyManager=(DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);  
			         componentName=new ComponentName(context,LockReceiver.class); 
					if(policyManager.isAdminActive(componentName)){//判断是否有权限(激活设备管理器)  
						try{policyManager.lockNow();}catch (Exception e) {}//直接锁屏  
					}
					else{activeManager();
					}
					
			 }
			
	}
	/**
	 * Opens the system prompt to make componentName a device admin; LockScreen sets componentName
	 * before calling it.
	 */
	private void activeManager() {  
		Intent intent=new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);  
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);  
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,"一键锁屏");  
		context.startActivity(intent);  
		}  
}
