/*
 * Covers the zhimaB coin screen and the raffle lucky wheel, checking the server's State for the
 * user's coins, pending spin and claims through me(). signInAndPickRaffle waits for the raffle
 * list, climbs from a prize label to the row tagged tag_1, clicks it, and returns the intent that
 * starts raffle. Robolectric never runs the wheel's SurfaceView thread. So the wheel tests fill
 * LuckyPanView.mImgsBitmap themselves, and for a spin they zero mSpeed and post the stop message
 * through raffle.sendmsg2, doing what the renderer would. The user starts with 100 coins, as
 * tooFewCoinsRefused shows.
 */
package belnerel.activity;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zhy.view.raffle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.ServiceJobsBase;
import belnerel.wc.wjy.R;
import standin.State;

/** Daily sign-in and coins, the lucky wheel. */
public class CoinJobsTest extends ServiceJobsBase {

	/**
	 * The server-side record of the logged-in test user, looked up by phone number.
	 */
	State.User me() {
		return server.state().users.get("13800000001");
	}

	/** Signs in on zhimaB and opens its raffle, as a tap on the raffle row does. */
	Intent signInAndPickRaffle(zhimaB z) {
		waitFor("raffles", 15000, () -> screen(z).contains("消耗10个芝麻币"));
		View row = find(z.getWindow().getDecorView(), "精美水杯");
		while (row.getTag(R.id.tag_1) == null) row = (View) row.getParent();
		row.performClick();
		return startedOf(z, raffle.class);
	}

	@Test
	public void dailySignInCountsCoinsUp() {
		user();
		zhimaB z = start(zhimaB.class);
		Intent it = signInAndPickRaffle(z);
		// Signing in adds one coin to the starting 100, so both the server and Pub's sysInfo.MB
		// show 101.
		waitFor("coins counted up", 15000, () -> screen(z).contains("已经签到|明天签到可领取2个芝麻币|我的芝麻币：|101"));
		assertEquals(101, me().coins);
		assertEquals(101, Pub.getData().sysInfo.MB);
		assertTrue(screen(z), screen(z).contains("精美水杯|5个芝麻币"));
		// The prizes travel as pipe-separated parallel lists in wheel order: gid, name, price and
		// shop id at each position, where gid -1 is the empty slot.
		assertEquals("1|0|-1", it.getStringExtra("gids"));
		assertEquals("精美水杯|5个芝麻币|谢谢参与", it.getStringExtra("gnames"));
		assertEquals("10", it.getStringExtra("mb"));
		assertEquals("20|5|0", it.getStringExtra("gprice"));
		assertEquals("1|0|0", it.getStringExtra("shopids"));
	}

	@Test
	public void aRaffleOfTenGoodsShowsEachPictureAsServed() throws Exception {
		user();
		JSONArray prizes = new JSONArray();
		// Each cached picture is deleted first, so every picture on screen must have been
		// downloaded during this test.
		for (int g = 9001; g <= 9010; g++) {
			new java.io.File("/sdcard/ehome/img/s/img/" + g + "_1.jpg").delete(); // not cached yet
			prizes.put(new JSONObject().put("gid", g).put("gname", "奖品" + g).put("gprice", "1").put("rate", "10").put("shopid", "0"));
		}
		server.state().raffles = new JSONArray().put(new JSONObject().put("mb", 10).put("prizes", prizes));
		zhimaB z = start(zhimaB.class);
		waitFor("nine goods", 15000, () -> screen(z).contains("奖品9001") && screen(z).contains("奖品9009"));
		for (int i = 0; i < 9; i++) {
			// The prize image views have ids counted up from a base by position, so the loop can
			// reach the first nine.
			android.widget.ImageView img = z.findViewById(2015611 + i);
			waitFor("picture " + i, 15000, () -> img.getDrawable() != null);
		}
		// One download of 9001's picture serves as the reference, and every cached file must have
		// exactly those bytes.
		byte[] served = new java.net.URL("http://" + SERVER + "/s/img/9001_1.jpg").openStream().readAllBytes();
		for (int g = 9001; g <= 9009; g++)
			assertArrayEquals("cached " + g, served, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/sdcard/ehome/img/s/img/" + g + "_1.jpg")));
	}

	@Test
	public void luckyWheelConvertOrClaim() throws Exception {
		user();
		raffle r = start(raffle.class, signInAndPickRaffle(start(zhimaB.class)));
		TextView mb = r.findViewById(R.id.textView1);
		// the wheel is drawn by its SurfaceView thread, which Robolectric never starts: give it the prize pictures it loads
		com.zhy.view.LuckyPanView pan = r.findViewById(R.id.id_luckypan);
		pan.mImgsBitmap = new android.graphics.Bitmap[3];
		for (int i = 0; i < 3; i++) pan.mImgsBitmap[i] = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
		for (int spin = 0; spin < 2; spin++) {
			// Each spin costs 10 coins and sets spinPending on the server before the wheel is
			// allowed to turn.
			int before = me().coins;
			r.findViewById(R.id.id_start_btn).performClick();
			waitFor("spin paid", 15000, () -> me().coins == before - 10 && me().spinPending);
			waitFor("wheel turning", 15000, () -> mb.getText().toString().equals("" + (before - 10)));
			r.findViewById(R.id.id_start_btn).performClick(); // stop
			// the wheel's renderer slows it to rest and reports where it stopped: prize 0, 精美水杯
			java.lang.reflect.Field speed = pan.getClass().getDeclaredField("mSpeed");
			speed.setAccessible(true);
			// With mSpeed at 0, message 3 with prize "0" reports that the wheel stopped on 精美水杯.
			speed.setFloat(pan, 0);
			raffle.sendmsg2(3, "0", 0);
			idle();
			assertTrue(dialogText(), dialogText().contains("恭喜您抽中"));
			if (spin == 0) {
				press(DialogInterface.BUTTON_POSITIVE); // 兑换成芝麻币
				waitFor("converted", 15000, () -> !me().spinPending);
				// Converting pays the prize's gprice of 20; starting from 101, the spin leaves 91
				// and the conversion brings it to 111, that is, before + 10.
				assertEquals(before - 10 + 20, me().coins);
				waitFor("coins shown", 15000, () -> mb.getText().toString().equals("" + (before + 10)));
			} else {
				press(DialogInterface.BUTTON_NEGATIVE); // 领走奖品
				waitFor("claimed", 15000, () -> !me().spinPending);
				// Claiming records one claim instead of paying coins, so the balance stays at
				// before - 10.
				assertEquals("[1@1]", me().claims.toString());
				waitFor("order confirmed", 15000, () -> "已经生成订单，奖品将在48小时内送达".equals(lastToast()));
				assertEquals(before - 10, me().coins);
			}
		}
	}

	@Test
	public void tooFewCoinsRefused() {
		user();
		// A local balance of 5 is below the price of 10, so the tap is refused before any request:
		// the server keeps 100 coins and no spin is pending.
		Pub.getData().sysInfo.MB = 5;
		raffle r = start(raffle.class, new Intent().putExtra("gids", "1|0|-1").putExtra("gnames", "精美水杯|5个芝麻币|谢谢参与")
				.putExtra("mb", "10").putExtra("gprice", "20|5|0").putExtra("rate", "0.35").putExtra("shopids", "1|0|0"));
		r.findViewById(R.id.id_start_btn).performClick();
		idle();
		assertEquals("芝麻币不够！", lastToast());
		assertEquals(100, me().coins);
		assertFalse(me().spinPending);
	}

	@Test
	public void leavingTheRaffleWithAPrizePictureMissing() {
		user();
		ActivityController<raffle> c = Robolectric.buildActivity(raffle.class, new Intent().putExtra("gids", "1|0|-1").putExtra("gnames", "精美水杯|5个芝麻币|谢谢参与")
				.putExtra("mb", "10").putExtra("gprice", "20|5|0").putExtra("rate", "0.35").putExtra("shopids", "1|0|0")).setup();
		// the wheel's thread has the pictures of prizes 1 and -1; that of prize 0 failed to download
		com.zhy.view.LuckyPanView pan = c.get().findViewById(R.id.id_luckypan);
		// Slot 1 stays null, as after a failed download; leaving must still recycle slots 0 and 2.
		pan.mImgsBitmap = new android.graphics.Bitmap[3];
		pan.mImgsBitmap[0] = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
		pan.mImgsBitmap[2] = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
		c.get().findViewById(R.id.headleft).performClick(); // back
		c.pause().stop().destroy();
		assertTrue(pan.mImgsBitmap[0].isRecycled() && pan.mImgsBitmap[2].isRecycled());
		// Destroying the screen clears the static instance.
		assertNull(raffle.instance); // later replies find no screen to act on
	}
}
