/*
 * Builds number pickers in code. A ValuePicker stacks an up arrow, a two-digit value and a down
 * arrow, and each arrow click moves the value by one with wrap-around, then runs the onChange
 * hook. TimerPicker sets an hour column (0..23) and a minute column (0..59) side by side and gives
 * both the same hook, so a click on either reports the full time to its listener.
 */
package wc.myView;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A column that picks a number in [min, max] with up/down arrows (wrapping), and TimerPicker,
 * an hour:minute picker made of two such columns. Both are built in code; scale enlarges them.
 */
public class ValuePicker extends LinearLayout {

	public interface OnTimerChange {
		void timeSelected(TimerPicker v, int h, int m);
	}

	private int min, max, value;
	private TextView tv;
	private Runnable onChange;

	public ValuePicker(Context context, int min, int max, float scale) {
		super(context);
		this.min = min;
		this.max = max;
		this.value = min;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// The column width is 40 dp times scale, converted to pixels with the screen density.
		int w = (int) (getResources().getDisplayMetrics().density * 40 * scale);
		addView(arrow(context, "\u25B2", 1, w, scale));
		tv = new TextView(context);
		tv.setLayoutParams(new LinearLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT));
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(20 * scale);
		tv.setTextColor(Color.BLACK);
		addView(tv);
		addView(arrow(context, "\u25BC", -1, w, scale));
		show();
	}

	private TextView arrow(Context context, String s, final int step, int w, float scale) {
		TextView a = new TextView(context);
		a.setLayoutParams(new LinearLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT));
		a.setGravity(Gravity.CENTER);
		a.setTextSize(14 * scale);
		a.setTextColor(Color.GRAY);
		a.setText(s);
		a.setClickable(true);
		a.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int n = max - min + 1;
				// Wraps within [min, max]. On 0..23, up from 23 gives ((23+1)%24+24)%24 = 0, and
				// down from 0 gives ((0-1)%24+24)%24 = 23. The +n keeps Java's negative remainder
				// in range.
				setValue(min + ((value - min + step) % n + n) % n);
				if (onChange != null) {
					onChange.run();
				}
			}
		});
		return a;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int v) {
		// Clamps instead of wrapping, so setValue(75) on a 0..59 picker shows 59. It never runs
		// onChange.
		value = Math.max(min, Math.min(max, v));
		show();
	}

	private void show() {
		// Padded to two digits, so 5 shows as 05.
		tv.setText(String.format("%02d", value));
	}

	public static class TimerPicker extends LinearLayout {
		private ValuePicker hour, minute;
		private OnTimerChange listener;

		public TimerPicker(Context context, float scale) {
			super(context);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER);
			hour = new ValuePicker(context, 0, 23, scale);
			minute = new ValuePicker(context, 0, 59, scale);
			TextView colon = new TextView(context);
			colon.setText(":");
			colon.setTextSize(20 * scale);
			colon.setTextColor(Color.BLACK);
			addView(hour);
			addView(colon);
			addView(minute);
			Runnable changed = new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.timeSelected(TimerPicker.this, getHour(), getMinute());
					}
				}
			};
			hour.onChange = changed;
			minute.onChange = changed;
		}

		public void setOnTimeChange(OnTimerChange l) {
			listener = l;
		}

		/** Sets the shown time without notifying the listener. */
		public void setTime(int h, int m) {
			hour.setValue(h);
			minute.setValue(m);
		}

		public int getHour() {
			return hour.getValue();
		}

		public int getMinute() {
			return minute.getValue();
		}
	}
}
