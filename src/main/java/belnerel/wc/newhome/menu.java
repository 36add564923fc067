/*
 * Static helpers that build and show themed AlertDialogs: item pickers, header menus anchored to a
 * screen corner, confirm boxes and a non-cancelable progress box. Two reflection toggles keep a
 * dialog open after a button press. Each String-with-icons overload turns labels and drawable
 * resource ids into HTML items, then hands them to its CharSequence overload, which builds, styles
 * and shows the dialog. Choices come back through the DialogItemSelected and DialogCloseing
 * callbacks. The MsgBox buttons report 1 for confirm and -1 for cancel rather than Android's own
 * button codes. Sizes and offsets are given in dp and converted with tools.dip2px.
 */
package belnerel.wc.newhome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;

import belnerel.wc.wjy.R;

public class menu {

	/**
	 * Receives the zero-based index of the tapped list item.
	 */
	public interface DialogItemSelected {
		void onItemClick(DialogInterface dialog, int which);
	}

	// 自定义的列表选择框
	public static void select(final Context context, String title, String[] list, int[] icos, final DialogItemSelected inter) {
		if (icos != null) {
			// The img src carries a drawable resource id as decimal text; this getter parses it
			// back and scales the drawable to a 24dp square.
			Html.ImageGetter imgGetter = new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					int id = Integer.parseInt(source);
					Drawable d = context.getResources().getDrawable(id);
					d.setBounds(0, 0, tools.dip2px(context, 24), tools.dip2px(context, 24));
					return d;
				}
			};
			// Only as many items as the shorter array are built, so extra labels or icons are
			// dropped; three labels with two icons give a two-item list.
			CharSequence[] items = new CharSequence[Math.min(list.length, icos.length)];
			for (int i = 0; i < items.length; i++) {
				items[i] = Html.fromHtml("<img src='" + icos[i] + "'/>&nbsp;&nbsp;<samll>" + list[i] + "</samll>", imgGetter, null);
			}
			menu.select(context, title, items, inter);
		} else {
			// Without icons, the String array is passed on as a CharSequence[] unchanged.
			menu.select(context, title, list, inter);
		}
	}

	public static void select(final Context context, String title, CharSequence[] list, final DialogItemSelected inter) {
		// Each item tap is forwarded to inter with the tapped index. Because the dialog is
		// cancelable, it can also close with no callback at all.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.mydialog));
		builder.setTitle(title);
		builder.setItems(list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				inter.onItemClick(dialog, which);
			}
		});
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		// 设置透明度

		Window window = dialog.getWindow();
		// Alpha is set before show, making the whole window slightly see-through.
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.9f;
		window.setAttributes(lp);
		dialog.show();
		// The 300dp width is applied to the window after show.
		dialog.getWindow().setLayout(tools.dip2px(context, 300), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Receives 1 for the confirm button and -1 for the cancel button.
	 */
	public interface DialogCloseing {
		void onClick(DialogInterface dialog, int which);
	}

	public static Dialog MsgBox(final Context context, String title, String message, final DialogCloseing inter) {
		Dialog dialog;
		CharSequence title1 = title;
		CharSequence message1 = message;
		// Text is parsed as HTML only when it contains a font tag. Title and message must not be
		// null, since indexOf is called on them.
		if (title.indexOf("<font") > -1) {
			title1 = Html.fromHtml(title);
		}
		if (message.indexOf("<font") > -1) {
			message1 = Html.fromHtml(message);
		}
		// With no callback, a single confirm button just closes the box. In both branches
		// cancelable is false, so back and outside taps are ignored.
		if (inter == null) {
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.mydialog)).setMessage(message1).setTitle(title1)
					.setPositiveButton(tools.International("确定"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setCancelable(false).show();
		} else {
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.mydialog)).setMessage(message1).setTitle(title1)
					.setPositiveButton(tools.International("确定"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reports 1 whatever which value Android passes.
							inter.onClick(dialog, 1);
						}
					}).setNegativeButton(tools.International("取消"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							inter.onClick(dialog, -1);
						}
					}).setCancelable(false).show();
		}
		return dialog;
	}

	/**
	 * Same as the text variant but shows a caller-supplied view, and the title is not parsed as
	 * HTML.
	 */
	public static Dialog MsgBox(final Context context, String title, View v, final DialogCloseing inter) {
		Dialog dialog;
		if (inter == null) {
			// Without a callback there are no buttons, so this dialog is cancelable and closes by
			// a back or outside tap.
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.mydialog)).setView(v).setTitle(title).setCancelable(true).show();
		} else {
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.mydialog)).setView(v).setTitle(title)
					.setPositiveButton(tools.International("确定"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							inter.onClick(dialog, 1);
						}
					}).setNegativeButton(tools.International("取消"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							inter.onClick(dialog, -1);
						}
					}).setCancelable(false).show();
		}
		return dialog;
	}

	/**
	 * Same icon handling as select, but delegates to HeadMenu.
	 */
	public static void HeadMenu(final Context context, String title, String[] list, int[] icos, final DialogItemSelected inter) {
		if (icos != null) {
			Html.ImageGetter imgGetter = new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					int id = Integer.parseInt(source);
					Drawable d = context.getResources().getDrawable(id);
					d.setBounds(0, 0, tools.dip2px(context, 24), tools.dip2px(context, 24));
					return d;
				}
			};
			CharSequence[] items = new CharSequence[Math.min(list.length, icos.length)];
			for (int i = 0; i < items.length; i++) {
				items[i] = Html.fromHtml("<img src='" + icos[i] + "'/>&nbsp;&nbsp;<samll>" + list[i] + "</samll>", imgGetter, null);
			}
			menu.HeadMenu(context, title, items, inter);
		} else {
			menu.HeadMenu(context, title, list, inter);
		}
	}

	/**
	 * The title argument is not shown; an empty title is set and the menudialog style is used.
	 */
	public static void HeadMenu(final Context context, final String title, CharSequence[] list, final DialogItemSelected inter) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.menudialog));
		builder.setTitle("");
		builder.setItems(list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				inter.onItemClick(dialog, which);
			}
		});
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		// 设置透明度

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Landscape anchors the menu bottom-left, 40dp in from the left edge; portrait anchors it
		// top-right, 40dp down from the top.
		if (tools.isLANDSCAPE(context)) {
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			lp.x = tools.dip2px(context, 40);
		} else {
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			lp.y = tools.dip2px(context, 40);
		}
		lp.alpha = 0.95f;
		// Here the window attributes are applied after show, whereas select applies them before.
		dialog.show();
		window.setAttributes(lp);
		dialog.getWindow().setLayout(tools.dip2px(context, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Icons here are scaled to 20dp instead of 24dp.
	 */
	public static void HeadLeftMenu(final Context context, String title, String[] list, int[] icos, final DialogItemSelected inter) {
		if (icos != null) {
			Html.ImageGetter imgGetter = new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					int id = Integer.parseInt(source);
					Drawable d = context.getResources().getDrawable(id);
					d.setBounds(0, 0, tools.dip2px(context, 20), tools.dip2px(context, 20));
					return d;
				}
			};
			CharSequence[] items = new CharSequence[Math.min(list.length, icos.length)];
			for (int i = 0; i < items.length; i++) {
				items[i] = Html.fromHtml("<img src='" + icos[i] + "'/>&nbsp;&nbsp;<samll>" + list[i] + "</samll>", imgGetter, null);
			}
			menu.HeadLeftMenu(context, title, items, inter);
		} else {
			menu.HeadLeftMenu(context, title, list, inter);
		}
	}

	public static void HeadLeftMenu(final Context context, final String title, CharSequence[] list, final DialogItemSelected inter) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.menudialog));
		builder.setTitle("");
		builder.setItems(list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				inter.onItemClick(dialog, which);
			}
		});
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		// 设置透明度

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Always anchored top-left, 40dp down; landscape also shifts it 40dp to the right.
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.y = tools.dip2px(context, 40);
		if (tools.isLANDSCAPE(context)) {
			lp.x = tools.dip2px(context, 40);
		}
		lp.alpha = 0.95f;
		dialog.show();
		window.setAttributes(lp);
		dialog.getWindow().setLayout(tools.dip2px(context, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Reads mShowing from the direct superclass of the dialog's runtime class, so this only works
	 * when that superclass declares the field. Any failure is printed and the dialog behaves as
	 * usual. A dialog kept open this way needs canclose before it can close.
	 */
	public static void cannotclose(DialogInterface dialog) {
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			// mShowing为false时，点击按钮不会关闭对话框
			field.set(dialog, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors cannotclose on the same reflected field.
	 */
	public static void canclose(DialogInterface dialog) {
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			// 恢复mShowing，对话框可以关闭
			field.set(dialog, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a horizontal row inside 20dp padding: a 40dp spinner, then a 40dp-high label 10dp to
	 * its right. The dialog cannot be cancelled, so the caller must dismiss the returned dialog.
	 */
	public static Dialog Waiting(Context context, String txt) {
		int dp10 = tools.dip2px(context, 10);
		LinearLayout ll = new LinearLayout(context);
		LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setPadding(dp10 * 2, dp10 * 2, dp10 * 2, dp10 * 2);
		ll.setLayoutParams(llparams);
		ProgressBar pb = new ProgressBar(context);
		LinearLayout.LayoutParams llparams1 = new LinearLayout.LayoutParams(dp10 * 4, dp10 * 4);
		pb.setLayoutParams(llparams1);
		ll.addView(pb);
		TextView tv = new TextView(context);
		LinearLayout.LayoutParams llparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp10 * 4);
		llparams2.leftMargin = dp10;
		tv.setLayoutParams(llparams2);
		tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		// A null text falls back to a localized in-progress label.
		if (txt == null) {
			tv.setText(tools.International("操作中"));
		} else {
			tv.setText(txt);
		}
		ll.addView(tv);
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.mydialog));
		builder.setView(ll);
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		// 设置透明度
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.9f;
		window.setAttributes(lp);
		dialog.show();
		dialog.getWindow().setLayout(tools.dip2px(context, 260), ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}

}
