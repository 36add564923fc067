/*
 * Draws a filled circle of bgcolor fitted to its bounds and, on top, either a bitmap or the
 * iconame text in white. setAttr turns a resource name longer than one character into a bitmap k
 * times the width, while one-character names are drawn as text. setBounds must run before draw,
 * since it computes the centre, diameter and icon rectangle that draw uses.
 */
package wc.myView;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;

/******************************
 * 圆形背景上的图标或文字
 ******************************/
public class BaseDrawable extends Drawable {
	public class Attr {
		public int width = app.getInstance().ui.hh;
		public int height = app.getInstance().ui.hh;
		public int bgcolor = 0xFFFF3300;
		public int corners = 1000;
		public String iconame = "vrecord_on2";
		public float k = 0.6f;// 默认设为背景的60%
		public Bitmap bitmap = null;
	}

	Attr attr = new Attr();
	private Paint mPaint;
	private RectF rectF;
	private RectF rectF2;

	public Attr getAttr() {
		return attr;
	}

	public void setAttr(Attr attr) {
		this.attr = attr;
		// A bitmap is loaded only when none was supplied; a failure is logged and leaves it null,
		// so draw then writes the name as text.
		if (attr.bitmap == null && this.attr.iconame != null) {
			if(attr.iconame.length()>1){
				try {
					attr.bitmap = tools
							.Drawable2BMP(app.getContext(),
									tools.getImageIdByName(this.attr.iconame),
									(int) (this.attr.k * this.attr.width));
					attr.bitmap = tools.setSizeForBitmap(
							attr.bitmap,
							(int) (this.attr.k * this.attr.width));
				} catch (Exception ex) {
					app.log(ex.toString());
				}
			}
		}
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		app.log("setBounds:" + left + "," + top + "," + right + "," + bottom);
		super.setBounds(left, top, right, bottom);
		rectF = new RectF(left, top, right, bottom);
		// The icon box spans from (1 - k)/2 to (1 + k)/2 of each side. For bounds 0,0,100,100 with
		// k 0.6, rectF2 is 20,20,80,80, the centre is 50,50 and the diameter is 100.
		float k1 = (1f - attr.k) / 2f;// 按比例设置图标位置
		float k2 = (1f - attr.k) / 2f + attr.k;
		midx = (right - left) / 2;
		midy = (bottom - top) / 2;
		diameter = Math.min(bottom - top, right - left);
		rectF2 = new RectF((int) (right * k1), (int) (bottom * k1),
				(int) (right * k2), (int) (bottom * k2));
	}

	int diameter;
	int midx;
	int midy;

	@Override
	public void draw(Canvas canvas) {
		// 绘制圆形
		mPaint = new Paint();
		mPaint.setColor(attr.bgcolor);
		mPaint.setAntiAlias(true);
		// 利用canvas的函数绘制一个圆形
		canvas.drawCircle(midx, midy, diameter / 2, mPaint);

		if (attr.bitmap != null) {
			// At k 1 the bitmap fills the bounds through a shader drawn as a rounded rectangle
			// with corner radius corners; any smaller k draws it scaled into the inner box.
			if (attr.k == 1f) {
				mPaint = new Paint();
				mPaint.setAntiAlias(true);
				// 定义一个BitmapShader（位图着色器对象），该对象是为了给我们后面绘制的内容进行着色的
				BitmapShader bitmapShader = new BitmapShader(attr.bitmap,
						Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				// 设置我们画笔的着色器
				mPaint.setShader(bitmapShader);
				// 绘制我们的圆角矩形
				canvas.drawRoundRect(rectF, attr.corners, attr.corners, mPaint);
			} else {
				canvas.drawBitmap(attr.bitmap, null, rectF2, null);
			}
		} else if (attr.iconame != null) {
			mPaint.setColor(Color.WHITE);
			// Text is 40% of the diameter, centred horizontally, with its baseline placed below
			// the centre by the font's bottom extent.
			mPaint.setTextSize(0.4f * diameter);// 按比例设置文字大小
			mPaint.setTextAlign(Paint.Align.CENTER);// 居中对齐
			Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
			canvas.drawText(attr.iconame, midx, midy + fontMetrics.bottom,
					mPaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
