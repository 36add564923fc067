/*
 * A SeekBar whose thumb is a drawable resource scaled to h by h pixels, drawn with no offset over
 * a progress drawable resource.
 */
package wc.myView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.SeekBar;

import belnerel.wc.wjy.R;

public class BaseSeekBar  extends SeekBar{
	public BaseSeekBar(Context context,int h) {
		super(context);
		Drawable drawable = getNewDrawable(context,R.drawable.man,h,h);// 格式为Drawable
        this.setThumb(drawable);
        setProgressDrawable(context.getResources().getDrawable(R.drawable.seekbar));
        this.setThumbOffset(0);
	}
	
	public BitmapDrawable getNewDrawable(Context context ,int restId, int dstWidth,int dstHeight){
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), restId);
        Bitmap newbmp = Bitmap.createScaledBitmap(bmp, dstWidth, dstHeight, true);
        BitmapDrawable d = new BitmapDrawable(newbmp);
        // Setting the display's density on the drawable keeps it from being resized by a density
        // mismatch.
        d.setTargetDensity(context.getResources().getDisplayMetrics());
        return d;
    }
}
