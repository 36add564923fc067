/*
 * The activity lives for one capture: onCreate clears the previous photo and launches the camera
 * app with a fixed output file, and onActivityResult reads that file whole into memory, passes the
 * bytes to IdCardEngine.recognise and finishes with what it returns.
 */
package cn.welrirel.android.ncr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;

import cn.welrirel.android.ncr.engine.IdCardEngine;

/**
 * ID-card capture: takes a picture with the camera app, hands it to the recognition engine and
 * returns extras "name" and "idcard" (RESULT_OK), or RESULT_CANCELED when nothing was read.
 */
public class StaticRecFromCamera extends Activity {

	File photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the restore check so a recreated activity still finds the camera's output
		// file.
		photo = new File(Environment.getExternalStorageDirectory(), "ehome/img/idcard.jpg");
		if (savedInstanceState != null) {
			// Recreated while the camera was open: the capture is already running, so it is not
			// launched again.
			return;
		}
		photo.getParentFile().mkdirs();
		// Removing the old photo means exists() later only holds for a fresh capture.
		photo.delete();
		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		try {
			startActivityForResult(it, 1);
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String[] fields = null;
		if (requestCode == 1 && resultCode == RESULT_OK && photo.exists()) {
			try {
				byte[] image = new byte[(int) photo.length()];
				FileInputStream in = new FileInputStream(photo);
				int got = 0, n;
				// read may return fewer bytes than asked, so the loop repeats until the array is
				// full or the stream ends.
				while (got < image.length && (n = in.read(image, got, image.length - got)) > 0) {
					got += n;
				}
				in.close();
				fields = IdCardEngine.recognise(image);
			} catch (Exception e) {
			}
		}
		// The engine's first field is the name, the second the ID number; both must be present.
		if (fields != null && fields.length > 1 && fields[0] != null && fields[1] != null) {
			Intent result = new Intent();
			result.putExtra("name", fields[0]);
			result.putExtra("idcard", fields[1]);
			setResult(RESULT_OK, result);
		} else {
			// The notice appears only when a photo was taken but not read; cancelling the camera
			// closes silently.
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, "未能识别身份证", Toast.LENGTH_SHORT).show();
			}
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
