package belnerel.wc.newhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import belnerel.wc.wjy.R;
import standin.CommunityServer;

/**
 * The start: `mvn -q test -Dtest=StartApp` does the host's part. It starts the stand-in server,
 * launches MainActivity as a launcher would (the Application first, as the manifest names it),
 * points the app's sysinfo2 settings at the stand-in once the first-run set-up has made them,
 * follows the screens MainActivity opens and prints what each one shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	static final int PORT = AppTestBase.HTTP_PORT;

	@Test
	public void start() throws Exception {
		dalvik.system.CloseGuard.setReporter((message, allocationSite) -> { }); // the app leaves its cursors to the collector
		CommunityServer server = CommunityServer.start(PORT);
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName("belnerel.wc.wjy", MainActivity.class.getName());
			MainActivity first = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
			long end = System.currentTimeMillis() + 20000;
			while (!first.isdataLoaded && System.currentTimeMillis() < end) step();
			AppTestBase.pointAtStandIn();
			if (first.viewpager != null) {
				int n = first.viewpager.getAdapter().getCount();
				for (int i = 0; i < n; i++) {
					first.viewpager.setCurrentItem(i, false);
					step();
					System.out.println("[welcome] page " + (i + 1) + "/" + n);
				}
				first.viewpager.getChildAt(first.viewpager.getChildCount() - 1).performClick();
			}
			show(follow(first));
			System.out.println("[start] the app is started again; its data is set up, so it opens main at once");
			shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
			MainActivity again = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
			show(follow(again));
		} finally {
			if (app.udp != null) app.udp.close();
			server.stop();
		}
	}

	static void step() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		Thread.sleep(50);
	}

	static Activity follow(Activity from) throws Exception {
		Intent next = null;
		for (int i = 0; next == null && i < 60; i++) {
			step();
			for (Intent n; (n = shadowOf(from.getApplication()).getNextStartedActivity()) != null; ) {
				if (!n.getComponent().getClassName().equals(from.getClass().getName())) next = n;
			}
		}
		if (next == null) return from;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(cls, next).setup().get();
		for (int i = 0; i < 20; i++) step();
		return a;
	}

	static void show(Activity a) {
		TextView title = a.findViewById(R.id.headtitle);
		System.out.println("[screen] " + a.getClass().getSimpleName() + (title != null ? ", title: " + title.getText() : ""));
		System.out.println("[texts] " + String.join(" | ", AppTestBase.texts(a.getWindow().getDecorView())).replace('\n', ' '));
	}
}
