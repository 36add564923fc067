/*
 * Drives the repair/complaint, visitor list and visitor check-in screens under Robolectric, then
 * checks both what the screens show and what the server state holds afterwards. setUpDevices logs
 * in, marks external storage mounted and registers Gallery under the "media" authority, so photo()
 * can answer both the camera intent and the gallery pick intent. The camera branch writes a JPEG
 * where the screen asked for it. The gallery branch writes a new file and points Gallery.path at
 * it, so the content query the screen makes resolves to that file. After a submission the tests
 * wait for a toast or dialog, read the last matching record or visitor from the server state, and
 * ask the HTTP server whether each uploaded file can be fetched.
 */
package belnerel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import belnerel.wc.newhome.AppTestBase;
import belnerel.wc.wjy.R;
import cn.welrirel.android.ncr.StaticRecFromCamera;
import standin.State;

/** Repair/complaint, visitor list and visitor check-in, through their screens. */
public class RepairVisitorJobsTest extends AppTestBase {

	/** The gallery: content://media/... rows whose DATA column is the picked file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Read by every query, so it must be set before a pick result is delivered; photo() sets
		 * it to the file it just wrote, and being static it also serves ServicePagesJobsTest,
		 * which registers this same class.
		 */
		static String path;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] c, String s, String[] a, String o) {
			// Whatever projection, selection or order is asked for, the cursor holds only the DATA
			// column and exactly one row.
			MatrixCursor m = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			m.addRow(new Object[] { path });
			return m;
		}
		/**
		 * Answers any method name the same way, turning arg into a file URI stored under
		 * EXTRA_STREAM.
		 */
		@Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle b = new android.os.Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		@Override public String getType(Uri u) { return "image/jpeg"; }
		/**
		 * Writes are refused: insert gives no URI, and delete and update report zero rows.
		 */
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Writes an 8x8 ARGB bitmap as a JPEG at quality 80, creating parent directories first; the
	 * mkdirs result is not checked, so a path that cannot be written fails at the
	 * FileOutputStream.
	 */
	static void jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
	}

	/** Picks item `which` of the latest list dialog (拍照 0 / 相册 1) and answers the device's intent. */
	static void photo(Activity a, int which) throws Exception {
		// The clicked item chooses the branch below: 0 expects the camera intent, any other value
		// expects the gallery pick.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// Taking the started intent removes it from the queue, so each photo() call must follow
		// exactly one click that opened the list dialog.
		org.robolectric.shadows.ShadowActivity.IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
		Intent data = null;
		if (which == 0) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, it.intent.getAction());
			// The camera intent names its target file in EXTRA_OUTPUT, so the picture is written
			// there and the result carries no data.
			jpeg(new File(((Uri) it.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		} else {
			assertEquals(Intent.ACTION_PICK, it.intent.getAction());
			// nanoTime gives every pick its own file, so a later pick in the same test cannot
			// overwrite a file whose bytes are still being compared.
			File f = new File("/sdcard/ehome/test/pick" + System.nanoTime() + ".jpg");
			jpeg(f);
			Gallery.path = f.getPath();
			data = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
		}
		// The result is delivered against the intent the screen started, which is how Robolectric
		// finds the matching request code.
		shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, data);
	}

	void setUpDevices() {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		// Without this, Environment.getExternalStorageState would not report mounted to the
		// screens that store photos.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Gallery.class, "media");
	}

	/** What the stand-in answers for a stored file. */
	static int status(String path) throws Exception {
		// Only the status code is read, and tests expect 200 for a stored file; a missing file
		// gives a different code rather than an exception, so assertEquals reports it.
		return ((java.net.HttpURLConnection) new java.net.URL("http://" + HOST + ":" + HTTP_PORT + path).openConnection()).getResponseCode();
	}

	static void waitToast(String text) {
		try {
			// showedToast checks every toast shown since the last reset, not just the newest one.
			waitFor(text, 10000, () -> org.robolectric.shadows.ShadowToast.showedToast(text));
		} catch (AssertionError e) {
			// The timeout is rethrown with the expected text and the last toast, so a failure
			// shows what appeared instead.
			throw new AssertionError(text + " not shown; last: " + lastToast());
		}
	}

	/**
	 * Returns the last record of the given type in list order, or null when there is none; the
	 * loop keeps overwriting r instead of stopping at the first match.
	 */
	State.Record lastRecord(int type) {
		State.Record r = null;
		for (State.Record x : server.state().records) if (x.recordtype == type) r = x;
		return r;
	}

	@Test
	public void repairWithCameraPhotoIsStoredAndReplyShown() throws Exception {
		setUpDevices();
		// Extra "type" 0 opens the repair form; the complaint test passes 1.
		repair r = start(repair.class, new Intent().putExtra("type", 0));
		// Field 0 arrives filled with the community name given to loggedIn, and field 3 holds the
		// content.
		assertEquals("阳光花园", r.form.getEditTextByIndex(0).getText().toString());
		r.findViewById(R.id.imageView1).performClick();
		photo(r, 0);
		assertTrue(r.bitmap != null);
		r.form.getEditTextByIndex(3).setText("厨房水管漏水");
		r.btn.performClick();
		// The toast is awaited rather than asserted at once, because it appears only after the
		// server replies.
		waitToast("报修已提交");
		State.Record rec = lastRecord(State.REPAIR);
		assertEquals("厨房水管漏水", rec.note1);
		assertEquals("0101010101", rec.roomid);
		assertTrue(rec.to2, rec.to2.startsWith("/data/repair/1/"));
		// Fetching the stored path proves that the photo upload reached the server, not only that
		// its path was recorded.
		assertEquals(200, status(rec.to2));
		assertTrue(r.isFinishing());
	}

	@Test
	public void complaintRulesMissingTextOrPhotoAndGalleryPhoto() throws Exception {
		setUpDevices();
		repair r = start(repair.class, new Intent().putExtra("type", 1));
		// With both content and photo missing, the content rule is the one reported, so it is
		// checked first.
		r.btn.performClick();
		idle();
		assertEquals("投诉内容不能为空", lastToast());
		r.form.getEditTextByIndex(3).setText("楼道灯坏了");
		r.btn.performClick();
		idle();
		assertEquals("请上传图片", lastToast());
		r.findViewById(R.id.imageView1).performClick(); // the camera opened and cancelled
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// A cancelled capture with null data must leave no photo behind, so the next submit still
		// asks for a picture.
		shadowOf(r).receiveResult(shadowOf(r).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// The expected toast repeats the earlier one, so it is cleared first; without the reset, a
		// submit that showed nothing would still pass.
		ShadowToast.reset();
		r.btn.performClick();
		idle();
		assertEquals("请上传图片", lastToast());
		r.findViewById(R.id.imageView1).performClick();
		photo(r, 1);
		// The picked file's bytes are saved before submission and compared at the end, to show the
		// screen did not write over the user's picture.
		byte[] picked = Files.readAllBytes(Paths.get(Gallery.path));
		StringBuilder longText = new StringBuilder();
		// 200 characters exceeds the complaint limit, while the 5-character text later passes, so
		// the limit lies between 5 and 199.
		for (int i = 0; i < 200; i++) longText.append('吵');
		r.form.getEditTextByIndex(3).setText(longText);
		r.btn.performClick();
		idle();
		// The length rule is reached only now, because a photo is present at last.
		assertEquals("投诉内容超过限制", lastToast());
		r.form.getEditTextByIndex(3).setText("楼道灯坏了");
		r.btn.performClick();
		waitToast("投诉已提交");
		assertEquals("楼道灯坏了", lastRecord(State.COMPLAINT).note1);
		assertArrayEquals("the gallery's own picture stays as it was", picked, Files.readAllBytes(Paths.get(Gallery.path)));
	}

	State.Visitor visitor(String sdate, String edate) {
		State.Visitor v = new State.Visitor();
		// The id is one past the current count. With one visitor already stored, the new one gets
		// id 2 and imgname "v2".
		v.id = server.state().visitors.size() + 1;
		v.areaid = 1;
		v.roomid = "0101010101";
		v.name = "钱七";
		v.idcard = "440301199202021234";
		v.phone = "13900000005";
		v.relationship = "亲戚";
		v.sdate = sdate;
		v.edate = edate;
		v.stime = "1";
		v.imgname = "v" + v.id;
		server.state().visitors.add(v);
		return v;
	}

	@Test
	public void visitorListShowsStaysAndSetsLeaveDate() {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		LocalDate today = LocalDate.now();
		// Staying from today to two days on, the visitor is shown as 进行中, while the visitor
		// already in the state shows 已过期.
		State.Visitor v = visitor(today.toString(), today.plusDays(2).toString());
		visitorList a = start(visitorList.class);
		// Two rows are expected: the visitor already stored plus this one.
		waitFor("list", 10000, () -> a.listitems.size() == 2);
		ListView lv = a.listview;
		shadowOf(lv).populateItems();
		String all = String.join("|", texts(lv));
		// The ID number appears masked in the row text, and the search covers all rows joined with
		// "|".
		assertTrue(all, all.contains("赵六    440301******051234") && all.contains("已过期") && all.contains("进行中"));
		// Finds this visitor's row. List positions start at 1 here and listitems indexes at 0,
		// which is why row - 1 is used further on.
		int row = a.listitems.get(0).int1 == 1 ? 1 : 2;
		lv.performItemClick(null, row, row);
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		DatePicker dp = firstOf(d.getWindow().getDecorView(), DatePicker.class);
		LocalDate leave = today.plusDays(5);
		// DatePicker months count from 0, hence the minus one. Five days keeps the stay inside the
		// 30-day cap.
		dp.updateDate(leave.getYear(), leave.getMonthValue() - 1, leave.getDayOfMonth());
		clickText(d.getWindow().getDecorView(), "确定");
		// v is the very object the server holds, so its edate changes once the server handles the
		// edit.
		waitFor("edit", 10000, () -> leave.toString().equals(v.edate));
		// After the edit the list reloads, and the clicked row must now show the new leave date.
		waitFor("reload", 10000, () -> a.listitems.size() == 2 && leave.toString().equals(a.listitems.get(row - 1).str2));
		a.findViewById(R.id.headright).performClick();
		assertEquals(visitorCheckIn.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	@Test
	public void leaveDateRules() {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		visitorList a = start(visitorList.class);
		// 2025-01-01 to 2025-03-01 is 59 days, over the 30-day cap, so the check fails and shows
		// the cap message.
		assertTrue(!a.isTimeValid("2025-01-01", "2025-03-01"));
		assertEquals("居住时间最多30天，超过30天请再次登记", lastToast());
		// An end date before the start date is refused with its own message.
		assertTrue(!a.isTimeValid("2025-01-05", "2025-01-01"));
		assertEquals("居住时间不合理", lastToast());
	}

	@Test
	public void visitorCheckInWithThreePhotosAndIdRecognition() throws Exception {
		setUpDevices();
		visitorCheckIn a = start(visitorCheckIn.class);
		a.findViewById(R.id.tv_autorec).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult rec = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(StaticRecFromCamera.class.getName(), rec.intent.getComponent().getClassName());
		// The recognised name comes back with a space, and the screen must strip it: "孙 八" becomes
		// "孙八". The X check digit of the ID is kept.
		shadowOf(a).receiveResult(rec.intent, Activity.RESULT_OK,
				new Intent().putExtra("name", "孙 八").putExtra("idcard", "44030119950303123X"));
		assertEquals("孙八", a.et_name.getText().toString());
		assertEquals("44030119950303123X", a.et_idcard.getText().toString());
		// A phone number with hyphens is accepted and stored exactly as typed, as the assertion on
		// v.phone shows.
		a.et_phone.setText("139-0000-0006");
		a.et_relationship.setText("同事");
		// Three photo slots are filled: two by camera and one from the gallery.
		a.findViewById(R.id.button1).performClick();
		photo(a, 0);
		a.findViewById(R.id.imageView2).performClick();
		photo(a, 1);
		byte[] picked = Files.readAllBytes(Paths.get(Gallery.path));
		a.findViewById(R.id.button3).performClick();
		photo(a, 0);
		String sdate = a.tv_sdate.getText().toString();
		// The start date is filled in by the screen; the leave date is set three days after it.
		LocalDate leave = LocalDate.parse(sdate).plusDays(3);
		a.tv_edate.performClick();
		android.view.View box = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		firstOf(box, DatePicker.class).updateDate(leave.getYear(), leave.getMonthValue() - 1, leave.getDayOfMonth());
		clickText(box, "确定");
		idle();
		assertEquals(leave.toString(), a.tv_edate.getText().toString());
		a.findViewById(R.id.headright).performClick();
		// Success is shown in a dialog rather than a toast, so the test waits for its text.
		waitFor("reply dialog", 10000, () -> ShadowDialog.getLatestDialog() != null
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("登记成功"));
		State.Visitor v = server.state().visitors.get(server.state().visitors.size() - 1);
		assertEquals("孙八", v.name);
		assertEquals("139-0000-0006", v.phone);
		assertEquals(sdate + "~" + leave, v.sdate + "~" + v.edate);
		// Each of the three photos is stored as imgname_k.jpg under the visitor's stime folder,
		// for k = 0, 1 and 2.
		for (int k = 0; k < 3; k++) assertEquals(200, status("/data/visitorcheckin/1/" + v.stime + "/" + v.imgname + "_" + k + ".jpg"));
		assertArrayEquals("the gallery's own picture stays as it was", picked, Files.readAllBytes(Paths.get(Gallery.path)));
		// Confirming the success dialog closes the check-in screen.
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void checkInThatTheServerRefusesIsToldAndCanBeSentAgain() throws Exception {
		setUpDevices();
		loggedIn("13800000001", "123456", 0, "", "9999010101", 0); // just registered: no room bound yet
		visitorCheckIn a = start(visitorCheckIn.class);
		a.et_name.setText("孙八");
		a.et_idcard.setText("44030119950303123X");
		a.et_phone.setText("13900000006");
		a.et_relationship.setText("同事");
		// All three slots get camera photos, so the only reason left for refusal is the login
		// without a bound room.
		for (int id : new int[] { R.id.button1, R.id.button2, R.id.button3 }) {
			a.findViewById(id).performClick();
			photo(a, 0);
		}
		android.view.View submit = a.findViewById(R.id.headright);
		submit.performClick();
		waitToast("登记失败");
		// The submit button must become enabled again after the refusal, or the second send below
		// could not happen.
		waitFor("submit enabled", 10000, submit::isEnabled);
		// Logging in again with a bound room lets the same form, unchanged, succeed.
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1); // the room is bound now
		submit.performClick();
		waitFor("reply dialog", 10000, () -> ShadowDialog.getLatestDialog() != null
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("登记成功"));
	}

	@Test
	public void checkInRefusesBadPhoneIdNameAndDates() {
		setUpDevices();
		visitorCheckIn a = start(visitorCheckIn.class);
		a.et_name.setText("孙八");
		a.et_idcard.setText("4403011995");
		a.et_phone.setText("13900000006");
		a.et_relationship.setText("同事");
		a.findViewById(R.id.headright).performClick();
		// A 10-digit ID number fails the format check before any other rule is reached.
		assertEquals("身份证号不符合格式", lastToast());
		a.et_idcard.setText("440301199503031234");
		a.et_phone.setText("1390000");
		a.findViewById(R.id.headright).performClick();
		// A 7-digit phone number fails next, now that the ID is valid.
		assertEquals("电话不符合格式", lastToast());
		a.et_phone.setText("13900000006");
		a.tv_edate.setText("2020-01-01");
		a.findViewById(R.id.headright).performClick();
		// An end date years before the start date is refused.
		assertEquals("居住时间不合理", lastToast());
		// An end date equal to the start date passes the date rule, so the missing photos are
		// reported next.
		a.tv_edate.setText(a.tv_sdate.getText());
		a.findViewById(R.id.headright).performClick();
		assertEquals("请上传图片", lastToast());
		a.et_name.setText("");
		a.findViewById(R.id.headright).performClick();
		// Emptying the name gives the name message even though photos are still missing, so the
		// name is checked before the photos.
		assertEquals("姓名不能为空", lastToast());
		// None of these refusals starts another activity such as the camera.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}
}
