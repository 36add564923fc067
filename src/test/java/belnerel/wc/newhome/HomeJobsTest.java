/*
 * Drives the home screen (main) and the screens it opens against the test server, checking the
 * labels, URLs, extras and dialogs the app builds from the server's ads, goods, red packets and
 * the stored user. home() stores the logged-in profile from user() before main starts, so the shop
 * and loan URLs carry that user's uid, phone, area and position. waitStarted polls startedOf while
 * the main looper runs, for screens that start only after an answer arrives. HeldPictures is a
 * small picture server whose answers wait on one latch per name, so the picture-queue test decides
 * when each download ends. Tests share state through the server's data, Pub's stored settings and
 * static fields of app, which AppTestBase resets before each test.
 */
package belnerel.wc.newhome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import belnerel.activity.img;
import belnerel.activity.redpacket;
import belnerel.activity.userinfo;
import belnerel.activity.web0;
import belnerel.activity.web1;
import belnerel.activity.web_o2o;
import belnerel.wc.myehome.wxapi.WXPayEntryActivity;
import belnerel.wc.wjy.R;
import wc.myView.BaseButton;
import wc.myView.BaseWebView;
import wc.myView.MyAdv;

/** Home ads and goods, shop pages, WeChat pay, red-packet news, loan, the 我的 header. */
public class HomeJobsTest extends ServiceJobsBase {
	/**
	 * The expected shop base; assertions join it with paths as written, so some expected URLs have
	 * a double slash where the path begins with one, as in O2O + "/html/...".
	 */
	static final String O2O = "http://203.0.113.10:8888/o2o_web/";
	/**
	 * The uid stored by user() with its hyphens removed, which is the form the shop URLs and the
	 * token below carry.
	 */
	static final String UID = "8F2A6C1E3B4D4E5F9A7B1C2D3E4F5A6B";

	main home() {
		user();
		return start(main.class);
	}

	/**
	 * The match is kept in a one-element array because the lambda may not assign a local variable;
	 * startedOf drops every intent of another class it reads past, so those are lost to later
	 * checks.
	 */
	Intent waitStarted(main m, Class<?> cls) {
		Intent[] it = new Intent[1];
		waitFor(cls.getSimpleName(), 15000, () -> (it[0] = startedOf(m, cls)) != null);
		return it[0];
	}

	@Test
	public void adsRelabelHomeAndShowGoods() throws Exception {
		// a goods id that is part of an earlier one ("10" in "101") is another goods
		server.state().goods.put(new JSONObject("{\"goodsId\":\"10\",\"pid\":\"p2\",\"path\":\"/upload/goods/10\",\"sellName\":\"新疆哈密瓜\",\"goodsPrice\":\"19.9\"}"));
		// Blocks 0 and 1 are overwritten; the assertions expect block 0's row to relabel the
		// second quick button and block 1's name and name2 to appear on the second service button
		// joined by a newline.
		JSONArray blocks = server.state().ads.getJSONArray("blocks");
		blocks.put(0, new JSONObject("{\"rows\":[{\"no\":\"6\",\"ico\":\"../data/ad2/homemenu06.png\",\"name\":\"借款\",\"url\":\"../wap/more.aspx?p=1&i=1\"}]}"));
		blocks.put(1, new JSONObject("{\"rows\":[{\"no\":\"2\",\"ico\":\"../data/ad2/main_nav02.png\",\"name\":\"家政\",\"name2\":\"99元起\",\"url\":\"\"}]}"));
		main m = home();
		waitFor("goods strip", 20000, () -> screen(m).contains("有机大米5"));
		assertTrue(screen(m).contains("土鸡蛋30"));
		assertTrue(screen(m), screen(m).contains("新疆哈密瓜"));
		assertEquals("借款", ((BaseButton) m.qbtnpl.getChildAt(1)).tv.getText().toString());
		assertTrue(m.sbtns[1].tv.getText().toString().contains("家政\n99元起"));
		m.qbtnpl.getChildAt(1).performClick();
		assertEquals("http://" + SERVER + "/wap/more.aspx?p=1&i=1", startedOf(m, web0.class).getStringExtra("url"));

		// The goods text itself does not take the click; the loop climbs to the first ancestor
		// tagged with tag_6, and clicking that must open web_o2o with productId=101, not the goods
		// "10".
		View goods = find(m.getWindow().getDecorView(), "有机大米5");
		while (goods.getTag(R.id.tag_6) == null) goods = (View) goods.getParent();
		goods.performClick();
		String url = startedOf(m, web_o2o.class).getStringExtra("url");
		assertTrue(url, url.startsWith(O2O + "/html/buy/goodsDetail.html?userId=" + UID) && url.endsWith("&productId=101"));

		MyAdv adv = field(m, "myadv");
		assertEquals(4, adv.viewpager.getAdapter().getCount()); // ad1, ad2 and a copy at each end
		((View) adv.viewpager.getAdapter().instantiateItem(adv.viewpager, 1)).performClick();
		// Polls rather than reading once, as the start of web0 may come only after the looper has
		// run.
		Intent link = waitStarted(m, web0.class);
		assertEquals("http://" + SERVER + "/wap/more.aspx?p=-1&i=-1", link.getStringExtra("url"));
		assertEquals("推广", link.getStringExtra("title"));
		// Page 2 is ad2, which has no link, so its click opens img with the picture URL held in
		// the view's tag.
		ImageView noLink = (ImageView) adv.viewpager.getAdapter().instantiateItem(adv.viewpager, 2);
		noLink.performClick();
		assertEquals(noLink.getTag(), waitStarted(m, img.class).getStringExtra("url"));
		assertTrue(noLink.getTag().toString().endsWith("/interface/zhfunc.aspx?op=32&areaid=1&model=WJY2&name=ad2"));
		((View) adv.viewpager.getAdapter().instantiateItem(adv.viewpager, 0)).performClick(); // the copy of ad2 in front
		assertTrue(waitStarted(m, img.class).getStringExtra("url").endsWith("name=ad2"));
		m.bottommenu.btns[1].performClick(); // 发现 shows the ad7 text
		idle();
		assertTrue(screen(m).contains("欢迎使用社区服务，周边优惠天天有。"));
		assertTrue(Pub.getData(true).sysInfo.ad4json.contains("\"pid\":\"p1\""));
	}

	/** Pictures (the stand-in's) whose answers wait until the test lets each one go. */
	static class HeldPictures implements AutoCloseable {
		/**
		 * Port 0 lets the system choose a free port on HOST, with up to 10 connections waiting to
		 * be accepted.
		 */
		final ServerSocket socket = new ServerSocket(0, 10, InetAddress.getByName(HOST));
		final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();
		final AtomicInteger asked = new AtomicInteger(), answered = new AtomicInteger();

		HeldPictures() throws IOException {
			// Each connection is answered on its own thread, so one held picture does not block
			// the answers to others; the daemon accept thread does not keep the JVM alive.
			Thread t = new Thread(() -> {
				while (!socket.isClosed()) {
					try {
						Socket s = socket.accept();
						new Thread(() -> answer(s)).start();
					} catch (IOException e) {
						// closed
					}
				}
			});
			t.setDaemon(true);
			t.start();
		}

		String url(String name) {
			// The latch must exist before the loader asks, since answer looks it up by the name
			// taken from the request.
			held.put(name, new CountDownLatch(1));
			return "http://" + HOST + ":" + socket.getLocalPort() + "/" + name;
		}

		void release(String name) {
			held.get(name).countDown();
		}

		void answer(Socket s) {
			try (Socket c = s) {
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
				// From a request line such as "GET /p123a.png HTTP/1.1" the second word minus its
				// slash, "p123a.png", is the name.
				String name = in.readLine().split(" ")[1].substring(1);
				asked.incrementAndGet();
				// Headers are read up to the blank line so the whole request is consumed before
				// replying.
				while (!in.readLine().isEmpty()) { }
				// Blocks until release(name) or close() counts the latch down.
				held.get(name).await();
				byte[] png;
				// The bytes are fetched from the test server's held.png, so the loader gets a real
				// PNG it can decode.
				try (InputStream pic = new URL("http://" + SERVER + "/s/img/held.png").openStream()) {
					png = pic.readAllBytes();
				}
				c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				c.getOutputStream().write(png);
				answered.incrementAndGet();
			} catch (Exception e) {
				// the loader has gone
			}
		}

		@Override
		public void close() throws IOException {
			socket.close();
			// Every latch is counted down so answer threads still waiting end rather than block
			// forever.
			for (CountDownLatch l : held.values()) l.countDown();
		}
	}

	/**
	 * A placeholder set from a resource carries its resource id; -1 means the drawable came from
	 * elsewhere, here a downloaded picture.
	 */
	static boolean shown(ImageView v) {
		return v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == -1;
	}

	/** The picture queue: a stalled picture is given up, and when it is asked for again its picture does not move the queue. */
	@Test
	public void picturesQueueGivesUpAStalledPicture() throws Exception {
		android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		ImageLoader.getInstance().destroy(); // as in a new process: no picture of an earlier test holds the loader's one connection
		app.getInstance().initImageLoader(ctx);
		try (HeldPictures pics = new HeldPictures()) {
			String run = "p" + System.nanoTime(); // in no earlier run's cache
			// All three URLs are registered before any load, and none is released yet.
			String stalled = pics.url(run + "stalled.png"), first = pics.url(run + "a.png"), last = pics.url(run + "b.png");
			ImageView v1 = new ImageView(ctx), v2 = new ImageView(ctx), v3 = new ImageView(ctx), a = new ImageView(ctx), b = new ImageView(ctx);
			app.loadImage(v1, stalled, false);
			long t0 = System.currentTimeMillis();
			waitFor("the stalled picture asked for", 5000, () -> pics.asked.get() == 1);
			// If the first request took 300 ms to arrive, this sleeps 10,700 ms, leaving the
			// picture with no answer for well over 6 s.
			Thread.sleep(11000 - (System.currentTimeMillis() - t0)); // no progress for over 6 s: the watchdog gives up on it, through the main thread
			assertTrue(app.imgstoLoad != null && app.imgstoLoad.contains(v1));
			waitFor("the stalled picture dropped", 5000, () -> app.imgstoLoad == null);
			pics.release(run + "stalled.png"); // its answer comes after all, to a task given up
			waitFor("the late answer", 10000, () -> pics.answered.get() == 1);
			Thread.sleep(500);
			app.loadImage(v2, stalled, false); // skipped as bad, but its task runs and keeps the picture
			waitFor("the picture asked for again", 10000, () -> shown(v2));
			// a and b are queued around v3; v3 asks again for the stalled picture, whose answer
			// must not release b while b's own answer is still held.
			app.loadImage(a, first, false);
			app.loadImage(v3, stalled, false);
			app.loadImage(b, last, false);
			pics.release(run + "a.png");
			waitFor("the first picture", 10000, () -> shown(a) && shown(v3));
			assertTrue(app.imgstoLoad != null && app.imgstoLoad.contains(b)); // b, still loading, stays in the queue
			pics.release(run + "b.png");
			waitFor("the last picture", 10000, () -> shown(b) && app.imgstoLoad == null);
		}
	}

	@Test
	public void theBuiltInBannerWhenTheServerNamesNoAds() throws Exception {
		server.state().ads.put("images", new JSONArray());
		Pub.getData().setSysInfo2("advnames", ""); // as main stores the server's empty list
		main m = home();
		MyAdv adv = field(m, "myadv");
		assertEquals(1, adv.viewpager.getAdapter().getCount()); // start1, which links nowhere
		((View) adv.viewpager.getAdapter().instantiateItem(adv.viewpager, 0)).performClick();
		idle();
		assertNull(startedOf(m, img.class));
	}

	@Test
	public void shopPagesFromTheUsersDataAndLocationToggle() throws Exception {
		main m = home();
		m.qbtnpl.getChildAt(0).performClick(); // 购物
		Intent it = startedOf(m, web_o2o.class);
		String url = it.getStringExtra("url");
		// The token is the MD5 of the uid plus "O2OMALL", upper-cased; lng and lat in the expected
		// URL are the values user() stored.
		String token = tools.md5(UID + "O2OMALL").toUpperCase();
		assertEquals(O2O + "/html/local/local.html?userId=" + UID + "&userName=13800000001&mobile=13800000001&radius=2000&aid=1"
				+ "&aname=阳光花园&lng=114.0579&lat=22.5431&token=" + token, url);
		web_o2o w = start(web_o2o.class, it);
		WebView wv = w.findViewById(R.id.webView1);
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		ImageView toggle = field(w, "img_LocalType");
		assertEquals(View.VISIBLE, toggle.getVisibility());
		// a goods page opens as a nested screen; the cart link it follows comes back to this one
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, O2O + "html/buy/goodsDetail.html?productId=101"));
		Intent nested = startedOf(w, web_o2o.class);
		assertEquals(1, nested.getIntExtra("level", 0));
		// Delivers the nested screen's result; the url extra it carries is what the outer WebView
		// must load next.
		shadowOf(w).receiveResult(nested, android.app.Activity.RESULT_OK, new Intent().putExtra("url", O2O + "html/buy/buyCart.html"));
		assertEquals(O2O + "html/buy/buyCart.html", shadowOf(wv).getLastLoadedUrl());

		com.amap.api.location.AMapLocation here = new com.amap.api.location.AMapLocation("gps");
		here.setLongitude(114.1);
		here.setLatitude(22.6);
		belnerel.activity.locationToArea.local = here; // the phone's position, as the location service reports it
		try {
			toggle.performClick();
			shadowOf(dialog()).clickOnItem(1); // 当前位置
			assertTrue(shadowOf(wv).getLastLoadedUrl().endsWith("&aname=阳光花园&lng=114.1&lat=22.6&token=" + token));
			toggle.performClick();
			shadowOf(dialog()).clickOnItem(0); // 小区周边
			assertEquals(url, shadowOf(wv).getLastLoadedUrl());
		} finally {
			// The position is static, so it is cleared even when an assertion fails, leaving later
			// tests unaffected.
			belnerel.activity.locationToArea.local = null;
		}
	}

	@Test
	public void shopBeforeLogin() {
		main m = start(main.class);
		m.qbtnpl.getChildAt(0).performClick(); // 购物, before anyone has logged in
		String url = startedOf(m, web_o2o.class).getStringExtra("url");
		// With no user stored, every user field is empty and aid is -1.
		assertTrue(url, url.startsWith(O2O + "/html/local/local.html?userId=&userName=&mobile=&radius=2000&aid=-1&aname=&"));
	}

	@Test
	public void weChatPayUnpaidThenPaid() throws Exception {
		main m = home();
		// The same query the app builds for its shop pages, followed by the product.
		String url = O2O + "html/buy/goodsDetail.html" + belnerel.activity.web_o2o.getO2OParams() + "&productId=101";
		ActivityController<web_o2o> c = Robolectric.buildActivity(web_o2o.class, new Intent().putExtra("url", url)).setup();
		web_o2o w = c.get();
		BaseWebView wv = w.findViewById(R.id.webView1);
		BaseWebView.AndroidFunc js = (BaseWebView.AndroidFunc) shadowOf(wv).getJavascriptInterface("AndroidFunc");
		String prepay = "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}";

		js.wxPay("O1001", "39.9", prepay); // the page's pay button
		idle();
		WXPayEntryActivity unpaid = start(WXPayEntryActivity.class, startedOf(w, WXPayEntryActivity.class));
		// This first payment is not reported as made, and the pay screen closes by itself.
		waitFor("pay screen closed", 5000, unpaid::isFinishing);
		// Pausing and resuming lets web_o2o act on the payment's outcome; the page stays unchanged
		// because nothing was paid.
		c.pause().resume();
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());

		// From here the WeChat API reports the payment as made, and the server holds the order as
		// paid with trade number T9001.
		WXAPIFactory.setPaidForTest(true);
		server.markPaid("O1001", "T9001");
		js.wxPay("O1001", "39.9", prepay);
		idle();
		WXPayEntryActivity paid = start(WXPayEntryActivity.class, startedOf(w, WXPayEntryActivity.class));
		waitFor("payment confirmed", 10000, paid::isFinishing);
		c.pause().resume();
		String ok = "http://203.0.113.10:8888/o2o_web/html/buy/payOk.html";
		assertEquals(ok, shadowOf(wv).getLastLoadedUrl());
		// Once payOk.html has loaded, the app calls the page's payOk function with the order
		// number, trade state, trade number and amount.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, ok);
		assertEquals("javascript:payOk('O1001','TRADE_SUCCESS','T9001','39.9');", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void newRedPacketsAnnounced() {
		main m = home();
		waitFor("red packet news", 20000, () -> dialogText().contains("恭喜您获得"));
		assertTrue(dialogText(), dialogText().contains("恭喜您获得5.0元红包"));
		assertEquals(2, count("select count(*) from redpackets")); // the packet and the cash voucher
		press(DialogInterface.BUTTON_POSITIVE);
		assertNotNull(startedOf(m, redpacket.class));
	}

	@Test
	public void loanPageAfterTokenAndLogin() throws Exception {
		main m = home();
		m.qbtnpl.getChildAt(1).performClick(); // 花易借
		web1 w = start(web1.class, startedOf(m, web1.class));
		WebView wv = w.findViewById(R.id.webView1);
		// String.valueOf turns a null last URL, before any load, into "null" so contains does not
		// throw.
		waitFor("loan page", 15000, () -> String.valueOf(shadowOf(wv).getLastLoadedUrl()).contains("/wap/loan.aspx"));
		// The name is percent-encoded as UTF-8 bytes, as URLEncoder does.
		assertEquals("http://" + SERVER + "/wap/loan.aspx?phone=13800000001&name=" + URLEncoder.encode("张三", "UTF-8"),
				shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void myHeaderCells() {
		main m = home();
		// Both stored packets must be present before the header is read, or it would show fewer
		// than "2 个".
		waitFor("packets stored", 20000, () -> count("select count(*) from redpackets") == 2);
		m.bottommenu.btns[4].performClick();
		idle();
		// screen joins the visible texts with "|", so this checks the three cells' value and label
		// in order.
		assertTrue(screen(m), screen(m).contains("0.00 元|我的余额|2 个|我的红包|0 分|我的积分"));
		((View) find(m.getWindow().getDecorView(), "我的余额").getParent()).performClick();
		// The balance cell opens no red-packet screen; the red-packet cell below does.
		assertNull(startedOf(m, redpacket.class));
		((View) find(m.getWindow().getDecorView(), "我的红包").getParent()).performClick();
		assertNotNull(startedOf(m, redpacket.class));
	}

	@Test
	public void loanNeedsAValidPhone() {
		main m = home();
		// An empty phone is enough for the loan button to stop and ask for the profile instead of
		// opening web1.
		Pub.getData().sysInfo.phone = "";
		m.qbtnpl.getChildAt(1).performClick();
		assertNull(startedOf(m, web1.class));
		assertTrue(dialogText().contains("请完善您的个人信息"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertNotNull(startedOf(m, userinfo.class));
	}
}
