/*
 * Tests of the red-packet screens against the server from ServiceJobsBase: picking up a packet
 * from a shop's scanned code, showing its QR code until the shop redeems it, not contacting a host
 * other than the server named in a code, and spending part of a cash voucher. Scans are faked by
 * returning a result to the CaptureActivity request, and redemption by shopScans. fiveSecondsLater
 * then advances the main looper so work the screen posted can run.
 */
package belnerel.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenlevo.zxing.CaptureActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;

import org.junit.Test;

import belnerel.wc.newhome.ServiceJobsBase;
import belnerel.wc.wjy.R;
import standin.State;

/** My red packets (scan, QR, used) and the cash voucher. */
public class RedPacketJobsTest extends ServiceJobsBase {

	/**
	 * Advances the main looper's clock by five seconds, running tasks posted within that time.
	 */
	static void fiveSecondsLater() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	@Test
	public void scanAPacketShowItsCodeUntilTheShopUsesIt() throws Exception {
		user();
		redpacket r = start(redpacket.class);
		assertFalse(screen(r).contains("味道小馆"));
		r.findViewById(R.id.headright).performClick();
		shadowOf(dialog()).clickOnItem(0); // 扫码领取红包
		Intent scan = startedOf(r, CaptureActivity.class);
		assertNotNull(scan);
		// the camera read a shop's pick-up code
		shadowOf(r).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("result", "redpacketrec::" + SERVER + "/s/getredpacket.aspx?shop=3&id=2"));
		// The pick-up reply shows in a dialog; after closing it, three packets are stored.
		waitFor("packet picked up", 15000, () -> dialogText().contains("领取红包成功"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, count("select count(*) from redpackets"));
		assertTrue(screen(r), screen(r).contains("5|元|味道小馆|· 本店通用|· 满50元使用|· 2030-12-31前使用"));

		// The 折扣红包 tab lists discount packets, and a shop name opens shopDetail with that shop's
		// id.
		clickText(r.getWindow().getDecorView(), "折扣红包");
		idle();
		assertTrue(screen(r), screen(r).contains("8.5|折|鲜果园|· 本店通用|· 满100元使用|· 2025-01-01至2030-12-31使用"));
		find(r.getWindow().getDecorView(), "鲜果园").performClick();
		assertEquals(3, startedOf(r, shopDetail.class).getIntExtra("shopid", 0));

		// Item position 1 opens the packet's QR dialog. The decoded code names the server's
		// redpacketused page with the id the server holds for model 2.
		ListView list = field(r, "listview");
		list.performItemClick(null, 1, 0);
		String code = qr((ImageView) dialog().findViewById(R.id.img));
		String id = null;
		for (State.Packet p : server.state().packets) if (p.modelid == 2) id = p.id;
		assertEquals("redpacket::" + SERVER + "/s/redpacketused.aspx?id=" + id + "&username=13800000001", code);
		shopScans(code);
		fiveSecondsLater();
		// After the shop scans and five simulated seconds pass, the dialog closes and the type-3
		// packet is gone from both the table and the list.
		waitFor("packet gone", 15000, () -> !dialog().isShowing());
		assertEquals(0, count("select count(*) from redpackets where type=3"));
		assertFalse(screen(r).contains("鲜果园"));
	}

	@Test
	public void aCodeNamingAnotherHostIsNotOpened() throws Exception {
		user();
		redpacket r = start(redpacket.class);
		// A local socket on a free port plays the other host. If the app connects within 3 s,
		// accept returns and the test fails; a SocketTimeoutException means nothing arrived.
		try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
			other.setSoTimeout(3000);
			r.findViewById(R.id.headright).performClick();
			shadowOf(dialog()).clickOnItem(0); // 扫码领取红包
			shadowOf(r).receiveResult(startedOf(r, CaptureActivity.class), Activity.RESULT_OK, new Intent().putExtra("result",
					"redpacketrec::" + HOST + ":" + other.getLocalPort() + "/s/getredpacket.aspx?shop=3&id=2"));
			idle();
			try {
				other.accept().close();
				fail("the user's name and room went to a host that is not the community server");
			} catch (SocketTimeoutException e) {
				// nothing asked
			}
		}
	}

	@Test
	public void cashVoucherAmountWithinTheBalance() throws Exception {
		user();
		String id = null;
		for (State.Packet p : server.state().packets) if (p.modelid == 3) id = p.id;
		// as redpacket opens a voucher of its list
		Intent it = new Intent().putExtra("id", id).putExtra("statu", "可使用").putExtra("shopname", "味道小馆")
				.putExtra("moneytotal", "100").putExtra("moneyleft", "100.0").putExtra("range", "1,3");
		redpacket_voucher v = start(redpacket_voucher.class, it);
		waitFor("shops of the voucher", 15000, () -> screen(v).contains("味道小馆|鲜果园"));

		// Asking 150 from a balance of 100 brings an error dialog instead of a code; 30 then
		// yields a code carrying money=30.0.
		v.findViewById(R.id.button1).performClick();
		((EditText) dialog().findViewById(R.id.editText1)).setText("150");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(dialogText(), dialogText().contains("现金券余额只有100.0元"));
		press(DialogInterface.BUTTON_POSITIVE);

		v.findViewById(R.id.button1).performClick();
		((EditText) dialog().findViewById(R.id.editText1)).setText("30");
		press(DialogInterface.BUTTON_POSITIVE);
		String code = qr((ImageView) dialog().findViewById(R.id.img));
		assertEquals("voucher::" + SERVER + "/s/redpacketused.aspx?id=" + id + "&money=30.0&type=10&username=13800000001", code);
		shopScans(code);
		fiveSecondsLater();
		// After the shop redeems it, the balance reads 100 − 30 = 70.0 in both the dialog and the
		// screen.
		waitFor("new balance", 15000, () -> dialogText().contains("现金券使用成功，当前余额70.0"));
		assertTrue(screen(v).contains("剩余70.0元可用"));
		v.findViewById(R.id.headright).performClick();
		shadowOf(dialog()).clickOnItem(0); // 查看使用记录
		// The use-record menu opens web0 at the server's record page, which lists the 30 spent.
		String uses = startedOf(v, web0.class).getStringExtra("url");
		assertEquals("http://" + SERVER + "/s/redpacket_use_record.aspx?id=" + id, uses);
		assertTrue(fetch(uses).contains("使用30元"));
	}
}
