package belnerel.wc.newhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Helpers of the service-job tests (ads, shop, red packets, coins, loan, pay): the stand-in's user
 * 13800000001 with the profile getUserInfo stores, dialogs, views by text, QR codes on screen and
 * the shop's scan of them. Network pictures stay off, as no test looks at one.
 */
public abstract class ServiceJobsBase extends AppTestBase {
	protected static final String SERVER = HOST + ":" + HTTP_PORT;

	@Before
	public void noNetworkPictures() {
		ImageLoader.getInstance().denyNetworkDownloads(true);
	}

	@After
	public void resetOutside() {
		ImageLoader.getInstance().denyNetworkDownloads(false);
		WXAPIFactory.setPaidForTest(false);
	}

	/** Logged in, with the profile app.getUserInfo stores. */
	protected void user() {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		Pub p = Pub.getData();
		String[][] kv = { { "uid", "8F2A6C1E-3B4D-4E5F-9A7B-1C2D3E4F5A6B" }, { "name", "张三" }, { "phone", "13800000001" },
				{ "idcard", "440301199001011234" }, { "province", "广东省" }, { "city", "深圳市" }, { "lng", "114.0579" }, { "lat", "22.5431" } };
		for (String[] x : kv) p.setSysInfo(x[0], x[1]);
		Pub.getData(true);
	}

	protected static int count(String sql) {
		android.database.Cursor c = Pub.sqlread("redpackets", sql);
		return c.moveToNext() ? c.getInt(0) : -1;
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		throw new NoSuchFieldException(name);
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String dialogText() {
		AlertDialog d = dialog();
		return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage()) + String.valueOf(shadowOf(d).getTitle());
	}

	protected static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** The first visible TextView under root whose text contains s. */
	protected static TextView find(View root, String s) {
		if (root.getVisibility() != View.VISIBLE) return null;
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = find(((ViewGroup) root).getChildAt(i), s);
				if (t != null) return t;
			}
		return null;
	}

	protected static String screen(Activity a) {
		return String.join("|", texts(a.getWindow().getDecorView()));
	}

	/** The next Activity of class cls that a asked for (others asked for before it are skipped). */
	protected static Intent startedOf(Activity a, Class<?> cls) {
		for (Intent n; (n = nextStarted(a)) != null; )
			if (n.getComponent() != null && n.getComponent().getClassName().equals(cls.getName())) return n;
		return null;
	}

	/** The text of the QR code an ImageView shows. */
	protected static String qr(ImageView img) throws Exception {
		Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		for (int i = 0; i < px.length; i++) if (px[i] == 0) px[i] = 0xffffffff; // transparent = the white paper
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	/** A shop's phone reads a code (prefix:: then server address) and opens it. */
	protected static String shopScans(String code) throws Exception {
		return fetch("http://" + code.substring(code.indexOf("::") + 2));
	}

	protected static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
