/*
 * Decodes H.264 video at a fixed 320×240 size, either in software through a shared H264Android
 * decoder or in hardware through a MediaCodec that renders to a Surface. All decoder state is
 * static, so the singleton, the static start/stop methods and both decode paths share one decoder
 * and one pixel buffer. decode() pulls the next encoded frame from Util.setOrgetByte, decodes it
 * into mPixel as RGB 565 and copies it into call.play.backbitmap, while decode2() feeds the same
 * source to MediaCodec. stopVideo releases whichever decoder isHard selects.
 */
package com.calnonia.testservice.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.calnonia.testservice.H264Android;
import com.calnonia.testservice.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import belnerel.activity.call;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.avFun;

import wc.myView.MyPlayer;

@SuppressLint("NewApi")
@TargetApi(16)
public class H264VideoPlayer {

	public boolean isdecode;
	public Semaphore videoSemaphore;
	private static String tag = "H264VideoPlayer";
	private static H264VideoPlayer videoPlayer;
	public static H264Android h264;

	/**
	 * FIFO queue served by setOrget: entries are appended at the tail and taken from index 0.
	 */
	public static ArrayList<byte[]> framebuf = new ArrayList<byte[]>(); // 视频缓冲区
	private static int decoder;
	public static int _w = 320;
	public static int _h = 240;
	/**
	 * Two bytes per RGB 565 pixel: 320 × 240 × 2 = 153600 bytes. buffer wraps this same array, so
	 * what the decoder writes here is exactly what copyPixelsFromBuffer reads.
	 */
	public static byte[] mPixel = new byte[_w * _h * 2];
	public static ByteBuffer buffer = ByteBuffer.wrap(mPixel);


	/**
	 * Each construction replaces the static decoder; getH264VideoPlayerInstance builds the
	 * instance once and returns it afterwards.
	 */
	public H264VideoPlayer() {
		h264 = new H264Android();
		decoder = h264.initDecoder(_w, _h);
	}

	public static H264VideoPlayer getH264VideoPlayerInstance() {
		if (videoPlayer == null) {
			synchronized (AmrAudioPlayer.class) {
				if (videoPlayer == null) {
					videoPlayer = new H264VideoPlayer();
				}
			}
		}
		return videoPlayer;
	}

	public boolean startdecode() {
		isdecode = true;
		// Zeroes the shared pixel buffer so a bitmap copied before the first decoded frame shows
		// black rather than an old picture.
		for (int i = 0; i < mPixel.length; i++) {
			mPixel[i] = (byte) 0x00;
		}
		return true;
	}

	public void stopdecode() {
		if (isdecode) {
			isdecode = false;
		}
	}

	// 开始解码视频
	public static void startVideo2() {
		// Creates a decoder only when none exists; stopVideo2 nulls it so the next call builds a
		// fresh one.
		if (h264 == null) {
			h264 = new H264Android();
			decoder = h264.initDecoder(_w, _h);
		}
	}

	public static void stopVideo2() {
		if (h264 != null) {
			h264.releaseDecoder();
			h264 = null;
		}
	}
	private static MediaCodec mMediaDecoder;
	public static boolean isHard;
	public static void startVideo(){
		// Only avTag 3 selects the software decoder; any other value just clears mMediaDecoder,
		// which makes decode2 do nothing and leaves any existing software decoder as it is.
		if (Pub.getData().remoteInfo.avTag != 3){
			mMediaDecoder = null;
		}
		else {
			// 使用软解码
			try{
				isHard = false;
				mMediaDecoder = null;
				startVideo2();
			}catch(Throwable e)
			{
				isHard = false;
				mMediaDecoder = null;
				startVideo2();
			}
		}
	}
	public static void stopVideo(){
		// startVideo leaves isHard false, so after it this branch releases the software decoder.
		if (isHard)
		{
			if (mMediaDecoder!=null)
			{
				mMediaDecoder.stop();
				mMediaDecoder.release();
				mMediaDecoder = null;
			}
		}
		else {
			stopVideo2();
		}
	}
	
	static private int mFrameIndex = 0;
    @SuppressLint("NewApi")
	@TargetApi(16)
    private static boolean setupDecoder(Surface s, String mime, int width, int height) {
        boolean retVal = false;
        Log.v("wc_UI", "解码器1");
        try {
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            
            mMediaDecoder = MediaCodec.createDecoderByType(mime);
            if (mMediaDecoder == null) {
                Log.v("wc_UI", "createDecoderByType fail!");
            } else {
            	mMediaDecoder.configure(format, s, null, 0);

                mMediaDecoder.start();
                retVal = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
	 
	    @SuppressLint("NewApi")
		@TargetApi(16)
	    private static void offerDecoder(byte[] input, int length) {
	    	
	    	if (mMediaDecoder != null) {
	    		try{
		    	    {
		    	        ByteBuffer[] inputBuffers = mMediaDecoder.getInputBuffers();
	
		    	        // A timeout of -1 blocks until an input buffer is free.
		    	        int inputBufferIndex = mMediaDecoder.dequeueInputBuffer(-1);
		    	        if (inputBufferIndex >= 0) {
		    	            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
		    	            // Presentation time in microseconds at 15 frames per second: frame 3
		    	            // gives 3 × 1000000 / 15 = 200000. The cast to long comes before the
		    	            // multiply, so large frame counts do not overflow int.
		    	            long timestamp = (long) (mFrameIndex++) * 1000000 / 15;
	
		    	            inputBuffer.clear();
		    	            inputBuffer.put(input, 0, length);
		    	            mMediaDecoder.queueInputBuffer(inputBufferIndex, 0, length, timestamp, 0);
		    	        } 
	
		    	        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		    	        // Timeout 0 polls without waiting; the loop renders every output buffer
		    	        // already ready, and later ones are drained on the next call.
		    	        int outputBufferIndex = mMediaDecoder.dequeueOutputBuffer(info, 0);
		    	        while (outputBufferIndex >= 0) {
		    	            mMediaDecoder.releaseOutputBuffer(outputBufferIndex, true);
		    	            outputBufferIndex = mMediaDecoder.dequeueOutputBuffer(info, 0);
		    	        }
		    	    }
	    		}catch(Throwable t)
	    		{
	    			Log.v("wc_UI", t.getMessage());
	    			t.printStackTrace();
	    		}
	    	}
	    }
	    public static void decode2(){
	    	if (mMediaDecoder != null) {
	    		byte[] bb = Util.setOrgetByte(1, null);
	    		if (bb!= null && bb.length > 0){
	    			offerDecoder(bb, bb.length);
	    		}
	    	}
	    	
	    }
	// H264 软解码，结果拷贝到播放器的位图
	public static int decode() {
		int res = -1;
		if (h264 != null) {
			byte[] bb = Util.setOrgetByte(1, null);
			if (bb!= null && bb.length > 0){
				Log.v("wc_UI", "解码：" + bb.length);
				if (bb.length > 10){
					String  log = "";
					for(int i=0;i<10;i++){
						log += Integer.toHexString(bb[i])+" ";
					}
					app.log(log);
				}
				int resout = h264.dalDecoder(bb, bb.length, mPixel);
				if (resout > 0){
					if (call.play !=null){
						if(MyPlayer.isLooked==false){
						call.play.backbitmap = Bitmap.createBitmap(_w, _h, Bitmap.Config.RGB_565);
						MyPlayer.isLooked=true;
						}
						try {
							call.play.backbitmap.copyPixelsFromBuffer(buffer);
							// copyPixelsFromBuffer advances the position; resetting it lets the
							// next copy start at the first pixel.
							buffer.position(0);
							}
						catch(Exception e){
							e.printStackTrace();
								}
						
							res = 1;
					}
						
				}
			}
		}
		return res;
	}

	// 解码远端的第一个帧包
	public static int decode(int buffer) {
		int res = -1;
		// Reads only the first queued packet; vbbs.get(0) throws if the list is empty.
		avFun.V fb = Pub.getData().remoteInfo.avfun.vbbs.get(0);
		Log.v("wc_UI", "解析" + fb.iframe_index + "包,");
		if (fb.bb != null && fb.bb.length > 0){
			int resout = h264.dalDecoder(fb.bb, fb.bb.length, mPixel);
			if (resout > 0){
				if (call.play !=null){
					// mPixel holds raw RGB 565 pixels, as in decode(); the parameter hides the field buffer.
					call.play.backbitmap = Bitmap.createBitmap(_w, _h, Bitmap.Config.RGB_565);
					call.play.backbitmap.copyPixelsFromBuffer(H264VideoPlayer.buffer);
					H264VideoPlayer.buffer.position(0);
				}
					
			}
		}
		else {
			res = 1;
		}
		return res;
	}

	/**
	 * Flag 0 removes and returns the head, or null if the queue is empty; flag 1 appends bb and
	 * returns null; any other flag does nothing.
	 */
	public synchronized byte[] setOrget(int flag, byte[] bb) {
		byte[] buff = null;
		switch (flag) {
		case 0:
			// 取出
			if (framebuf.size() > 0) {
				buff = framebuf.get(0);
				framebuf.remove(0);
			}
			break;
		case 1:
			// 放入
			framebuf.add(bb);
			break;
		}
		return buff;
	}

	class ServerThread extends Thread {

		@Override
		public void run() {
			// Takes one semaphore permit per pass, so each release on videoSemaphore lets one
			// iteration through.
			while (isdecode) {
				videoSemaphore.acquireUninterruptibly();

			}
		}
	}

}
