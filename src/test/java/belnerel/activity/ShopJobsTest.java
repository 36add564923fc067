/*
 * Drives the discovery tab's shop categories, a shop's detail page with dialling and booking, the
 * user's booking list with cancellation, and promotions, checking screens against the server
 * state. found() opens the home screen on its second bottom tab; booking() opens a shop's detail
 * page and presses 预约; pick() chooses a day and hours in the booking form and sends it. Tests put
 * extra shops or a pending booking into the server state before starting a screen, then wait on
 * screen text or state fields, because replies come from the server.
 */
package belnerel.activity;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;

import belnerel.wc.newhome.ServiceJobsBase;
import belnerel.wc.newhome.main;
import belnerel.wc.wjy.R;
import standin.State;
import wc.list.ListView2;
import wc.myView.ValuePicker;

/** Nearby shops, shop detail and booking, my bookings, promotions. */
public class ShopJobsTest extends ServiceJobsBase {

	main found() {
		user();
		main m = start(main.class);
		m.bottommenu.btns[1].performClick(); // 发现
		idle();
		return m;
	}

	shopDetail booking(int shopid) {
		user();
		shopDetail d = start(shopDetail.class, new Intent().putExtra("shopid", shopid));
		// The detail is shown only after the server answers, so the shop name is awaited.
		waitFor("shop", 15000, () -> screen(d).contains("味道小馆"));
		d.findViewById(R.id.button2).performClick(); // 预约
		return d;
	}

	@Test
	public void nearbyShopsByCategoryPaged() throws Exception {
		synchronized (server.state()) {
			// Adds ten shops, 10 to 19, of type 维修保养 with stime 2025-01-10 to 2025-01-19. Together
			// with 快修师傅 (shop 2), the category holds eleven.
			for (int i = 10; i < 20; i++)
				server.state().shops.put(new JSONObject().put("shopid", i).put("type", "维修保养").put("shopname", "维修店" + i)
						.put("stime", "2025-01-" + i + " 10:00:00").put("detail", "上门维修").put("pos", "").put("op", "")
						.put("phone", "").put("email", "").put("website", "").put("slevel", "0"));
		}
		main m = found();
		View tile = find(m.getWindow().getDecorView(), "维修保养");
		while (tile.getTag(R.id.tag_1) == null) tile = (View) tile.getParent();
		tile.performClick();
		Intent it = startedOf(m, shopnav.class);
		assertEquals("维修保养", it.getStringExtra("type"));
		shopnav s = start(shopnav.class, it);
		java.util.List<ListView2.ListItem1> items = field(s, "listitems");
		// The first page holds ten shops, newest stime first, so 维修店19 leads.
		waitFor("first page", 15000, () -> items.size() == 10);
		assertEquals("维修店19", items.get(0).title);
		ListView2 list = field(s, "listview");
		// Pulling at the bottom loads the second page, which holds only the remaining shop, and
		// then the 加载完毕 toast appears.
		list.refBottomStart();
		waitFor("second page", 15000, () -> items.size() == 11);
		assertEquals("快修师傅", items.get(10).title);
		assertEquals("加载完毕", lastToast());
		// List positions run one ahead of listitems indexes, so position 11 is item 10 (快修师傅) and
		// position 1 is item 0 (维修店19).
		list.performItemClick(null, 11, 0);
		assertEquals(2, startedOf(s, shopDetail.class).getIntExtra("shopid", 0)); // 快修师傅, the oldest
		list.performItemClick(null, 1, 0);
		assertEquals(19, startedOf(s, shopDetail.class).getIntExtra("shopid", 0));
	}

	void pick(shopDetail d, LocalDate day, int h1, int h2) {
		d.findViewById(R.id.date).performClick();
		// DatePicker months count from 0, hence the minus one in the next line.
		DatePicker dp = (DatePicker) firstOf(dialog().getWindow().getDecorView(), DatePicker.class);
		dp.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		// Confirms the date with the dialog's positive button before the hours are set.
		press(DialogInterface.BUTTON_POSITIVE);
		((ValuePicker.TimerPicker) fieldOf(d, "time1")).setTime(h1, 0);
		((ValuePicker.TimerPicker) fieldOf(d, "time2")).setTime(h2, 0);
		d.findViewById(R.id.send).performClick();
		// Idling lets the validation toast or the request start before the caller checks.
		idle();
	}

	/**
	 * Turns field()'s checked exception into an unchecked one, so pick can use it in plain
	 * expressions without declaring it.
	 */
	static Object fieldOf(Object o, String n) {
		try {
			return field(o, n);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void shopDetailDialAndBook() throws Exception {
		com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		loader.denyNetworkDownloads(false); // the photo, from port 80 of serverWan, not from an earlier run's cache
		// The cached copy is removed so the photo must be downloaded again.
		loader.getDiskCache().remove("http://" + HOST + "/s/img/1.jpg");
		shopDetail d = booking(1);
		android.widget.ImageView photo = d.findViewById(R.id.imageView1);
		// A drawable not made from a resource id (-1) means the downloaded photo has replaced any
		// resource image.
		waitFor("photo", 15000, () -> photo.getDrawable() != null
				&& org.robolectric.Shadows.shadowOf(photo.getDrawable()).getCreatedFromResId() == -1);
		assertTrue(screen(d), screen(d).contains("0755-12345678") && screen(d).contains("http://www.example.com"));
		d.findViewById(R.id.button1).performClick();
		Intent dial = nextStarted(d);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0755-12345678", dial.getDataString());
		d.findViewById(R.id.sel1).performClick(); // 预约上门
		LocalDate day = LocalDate.now().plusDays(1);
		// Tomorrow from 10 to 12 is a two-hour window, inside the four-hour limit.
		pick(d, day, 10, 12);
		waitFor("booked", 15000, () -> dialogText().contains("预约成功"));
		State.Booking b = server.state().bookings.get(0);
		assertEquals("预约上门", b.ordertype);
		// The date and hours are stored as "yyyy-MM-dd HH:00:00".
		assertEquals(day + " 10:00:00", b.time1);
		assertEquals(day + " 12:00:00", b.time2);
	}

	@Test
	public void bookingWindowRefused() throws Exception {
		shopDetail d = booking(1);
		// No booking way was chosen yet, so this send is refused before the time checks.
		pick(d, LocalDate.now().plusDays(1), 10, 12);
		assertEquals("请选择预约方式", lastToast());
		d.findViewById(R.id.sel2).performClick(); // 预约到店
		// Yesterday fails the no-earlier-than-now rule.
		pick(d, LocalDate.now().minusDays(1), 10, 12);
		assertEquals("预约时间不得早于当前时间", lastToast());
		// 8 to 13 is five hours, over the four-hour limit.
		pick(d, LocalDate.now().plusDays(1), 8, 13);
		assertEquals("预约时段不得超过4小时", lastToast());
		// None of the refused sends reached the server.
		assertTrue(server.state().bookings.isEmpty());
	}

	/** A booking of the user at shop 2, waiting for the shop. */
	State.Booking booked() {
		State.Booking b = new State.Booking();
		// Times in 2030 keep the booking in the future; with no status set, the list shows it as
		// 等待确认.
		b.orderid = 1001;
		b.username = "13800000001";
		b.shopid = 2;
		b.ordertype = "预约上门";
		b.time1 = "2030-01-02 10:00:00";
		b.time2 = "2030-01-02 11:30:00";
		b.stime = "2029-12-30 09:00:00";
		server.state().bookings.add(b);
		return b;
	}

	@Test
	public void myBookingsCancelWithAReason() throws Exception {
		State.Booking b = booked();
		user();
		orderaround o = start(orderaround.class);
		waitFor("bookings", 15000, () -> screen(o).contains("快修师傅"));
		ListView list = field(o, "listview");
		// Position 1 holds the first booking, and the adapter builds the row afresh each time.
		View row = list.getAdapter().getView(1, null, list);
		assertTrue(String.join("|", texts(row)), String.join("|", texts(row)).contains("等待确认"));
		// The window is shown as HH:mm~HH:mm from time1 and time2.
		assertTrue(String.join("|", texts(row)).contains("10:00~11:30"));
		row.findViewById(R.id.linearLayout1).performClick();
		assertEquals(2, startedOf(o, shopDetail.class).getIntExtra("shopid", 0));
		row.findViewById(R.id.button1).performClick();
		android.app.AlertDialog empty = dialog();
		press(DialogInterface.BUTTON_POSITIVE); // no reason yet
		assertEquals("请输入撤销原因", lastToast());
		row.findViewById(R.id.button1).performClick();
		assertNotSame(empty, dialog()); // asked again, not 操作过快
		((EditText) dialog().findViewById(R.id.editText1)).setText("临时有事");
		press(DialogInterface.BUTTON_POSITIVE);
		// b is the object the server updates, so its status shows when the cancel has been
		// handled.
		waitFor("cancelled", 15000, () -> "交易失败".equals(b.statu));
		// The server stores the note as a fixed prefix followed by the reason typed.
		assertEquals("买家撤销订单。撤销原因：临时有事", b.note);
		waitFor("list reloaded", 15000, () -> String.join("|", texts(list.getAdapter().getView(1, null, list))).contains("交易失败"));
		row = list.getAdapter().getView(1, null, list);
		// Once the booking has failed, its row no longer offers the cancel button.
		assertEquals(View.GONE, row.findViewById(R.id.button1).getVisibility());
	}

	@Test
	public void aRefusedCancelCanBeTriedAgain() throws Exception {
		State.Booking b = booked();
		user();
		orderaround o = start(orderaround.class);
		waitFor("bookings", 15000, () -> screen(o).contains("快修师傅"));
		b.statu = "交易成功"; // the shop has finished it meanwhile
		ListView list = field(o, "listview");
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.button1).performClick();
		((EditText) dialog().findViewById(R.id.editText1)).setText("临时有事");
		press(DialogInterface.BUTTON_POSITIVE);
		// The server refuses because the status changed, and the screen asks for a refresh.
		waitFor("refused", 15000, () -> "页面已过期，请刷新页面后重试".equals(lastToast()));
		android.app.AlertDialog refused = dialog();
		row.findViewById(R.id.button1).performClick();
		idle();
		// The button still opens a new dialog after the refusal; it is not blocked as too fast.
		assertNotSame(refused, dialog()); // asked again, not 操作过快
		assertEquals("页面已过期，请刷新页面后重试", lastToast());
	}

	@Test
	public void promotions() throws Exception {
		main m = found();
		clickText(m.getWindow().getDecorView(), "促销");
		waitFor("promotions", 15000, () -> screen(m).contains("开业酬宾八折"));
		// The promotions list lives inside the home screen's find field.
		ListView list = field(field(m, "find"), "listview");
		list.performItemClick(null, 2, 0); // newest first: 水果满百减二十, 开业酬宾八折
		promotion p = start(promotion.class, startedOf(m, promotion.class));
		waitFor("detail", 15000, () -> screen(p).contains("全场菜品八折"));
		assertTrue(screen(p), screen(p).contains("味道小馆"));
		find(p.getWindow().getDecorView(), "味道小馆").performClick();
		assertEquals(1, startedOf(p, shopDetail.class).getIntExtra("shopid", 0));
		p.findViewById(R.id.imageView1).performClick();
		// The image URL is built with SERVER, not HOST.
		assertEquals("http://" + SERVER + "/s/img/p1.jpg", startedOf(p, img.class).getStringExtra("url"));
	}
}
