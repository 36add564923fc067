package belnerel.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.app;
import belnerel.wc.wjy.R;

/**
 * Full-screen image viewer. Extra "url": an http(s) URL or a local file path. Tap or back closes it.
 */
public class img extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView view = new ImageView(this);
		view.setBackgroundColor(Color.BLACK);
		view.setScaleType(ScaleType.FIT_CENTER);
		setContentView(view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		String url = getIntent().getStringExtra("url");
		if (url != null && url.startsWith("/")) {
			url = "file://" + url;
		}
		app.loadImage(view, url, false);
	}

	void close() {
		finish();
		overridePendingTransition(R.anim.none, R.anim.zoomout);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
