/*
 * A volume control that starts hidden: a row with an icon and a SeekBar whose 0 to 24 progress is
 * stored, minus 12, as the mic or speaker level in shared system info, giving -12 to 12. Touches
 * anywhere on the row set the progress from the Y coordinate while the finger moves. The level is
 * written back only when the finger lifts. Calling isSPK(true) after construction switches the
 * control from the mic level to the speaker level.
 */
package wc.myView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import belnerel.activity.call;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

public class MySeekBar2 extends LinearLayout{
	SeekBar sb;
	ImageView img;
	boolean isspk = false;
	int barLength;
	int trackLength;
	int halfThumb;
	int temp;
	
	@SuppressLint("NewApi")
	public MySeekBar2(Context context) {
		super(context);
		this.setVisibility(View.GONE);
		setBackgroundColor(Color.TRANSPARENT);
		int padding =app.getUI().hh/6 ; 
		
		// The bar spans three quarters of the screen width, or the full screen height in
		// landscape. One hh is kept out of the track for the thumb, half of it (halfThumb) at each
		// end.
		barLength = app.getUI().screenWidth*360/480;
		
		if( tools.isLANDSCAPE(context))
		    barLength = app.getUI().screenHeight;
	
	    trackLength	 = barLength-app.getUI().hh;
		halfThumb =app.getUI().hh/2;	
		
		  /*
		   * 增加音量图标
		  */
		img = new ImageView(context);
		LinearLayout.LayoutParams params;
		params = new LinearLayout.LayoutParams( app.getUI().hh/3,  app.getUI().hh/3);
		params.setMargins(0, 0, padding, 0);
		img.setLayoutParams(params);
		img.setImageResource(R.drawable.mic);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(img);
		
		/*
		 * 增SeekBar
		 */
		sb = new SeekBar(context);	
		params = new LinearLayout.LayoutParams(trackLength,  app.getUI().hh/3);
		sb.setLayoutParams(params);
		// The thumb bitmap is scaled to a square hh/3 on a side, matching the SeekBar's height.
		Drawable drawable= getNewDrawable(context,R.drawable.thumb,app.getUI().hh/3,app.getUI().hh/3);
		sb.setThumb(drawable);
		sb.setProgressDrawable(context.getResources().getDrawable(R.drawable.seekbar_pro2));
		sb.setThumbOffset(0);
		// Progress is set before setMax(24), and the stored level is shifted by 12: mic 0 gives
		// progress 12, and mic -12 gives 0.
		sb.setProgress(Pub.getData().sysInfo.mic+12);
		sb.setMax(24);
		
		setLongClickable(true);
		setOnTouchListener(new OnTouchListener() {			
			@SuppressLint("NewApi")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down and move both follow the finger. The listener returns false, so the event
				// still goes on to other handling.
				if (event.getAction()==MotionEvent.ACTION_DOWN) {							
					temp = getPosByY(event.getY());
					if(sb.getProgress()!=temp){
						MySeekBar2.this.setBackgroundColor(temp+0); 
						MySeekBar2.this.sb.setProgress(temp);											
					}
				}
				else if (event.getAction()==MotionEvent.ACTION_MOVE) {
					temp = getPosByY(event.getY());
					
					if(sb.getProgress()!=temp){
						MySeekBar2.this.setBackgroundColor(temp+0);
						sb.setProgress(temp);						
					}
				}
				else if (event.getAction()==MotionEvent.ACTION_UP) {
					// On release, progress minus 12 is written to the shared level, and only when
					// it differs from the stored value.
					if(isspk){
						if(Pub.getData().sysInfo.speaker != sb.getProgress()-12)
							Pub.getData().sysInfo.speaker = sb.getProgress()-12;
					}
					else
					{
						if(Pub.getData().sysInfo.mic != sb.getProgress()-12)
						{
							// A new mic level also zeroes the active player's running mic power
							// sum and its length, when a player exists.
							if(call.play!=null){
								call.play.power_mic_sum =0;
								call.play.power_mic_sum_len= 0;
							}

						
							Pub.getData().sysInfo.mic = sb.getProgress()-12;
						}
			  
					}
				}
				return false;
			}
		});
		
		/*
		 * 将SeekBar加入其容器本身（this）
		 */	
		addView(sb);
	}
	
	 /**
	  * Only true changes the icon and reloads the progress from the speaker level. False just
	  * clears the flag and leaves the icon and progress as they are.
	  */
	 public void  isSPK(boolean spk){
		 isspk = spk;
		 if(isspk){
			 img.setImageResource(R.drawable.spk);
			 sb.setProgress(Pub.getData().sysInfo.speaker+12);
		 }
	 }
	 
	 /**
	  * Maps a touch Y to progress with the top end at 24 and the bottom at 0, and clamps touches
	  * beyond the thumb margins. Example: trackLength 300, halfThumb 30 and y 180 give b = 300 -
	  * 150 = 150, and 150*24/300 = 12.
	  */
	 public int getPosByY(float y){
			 int reg = 0;
			if(y<halfThumb)
				    reg=24;
			else if(y>halfThumb+trackLength)
				    reg = 0;
			else {
				int b = trackLength-(int)(y-halfThumb);
				reg= b*24/trackLength;
			}
			return reg;
	 }
 
	
	 /**
	 * @return  获得指定大小图片资源
	 */
	public static BitmapDrawable getNewDrawable(Context context,int resid,int dx,int dy){
			BitmapDrawable drawable = null;
			// Decodes the resource at full size, then scales it with filtering to exactly dx by
			// dy, ignoring its aspect ratio. The drawable is tagged with the display's density.
			Bitmap bmp=BitmapFactory.decodeResource(context.getResources(), resid);
			Bitmap bmp2=Bitmap.createScaledBitmap(bmp, dx, dy, true);
			drawable = new BitmapDrawable(bmp2);
			drawable.setTargetDensity(context.getResources().getDisplayMetrics());		
			return drawable;
		}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		// Rotates the canvas a quarter turn counterclockwise and shifts it by -barLength on x
		// before the default drawing runs.
		canvas.rotate(-90); 
		canvas.translate(-barLength,0);	
		super.onDraw(canvas);
	}

	

	  
}
