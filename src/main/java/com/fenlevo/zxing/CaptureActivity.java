/*
 * Runs a QR scan. Once the preview surface exists, the shared CameraManager opens the camera onto
 * it and asks for a single preview frame. Each frame is decoded with zxing on a new background
 * thread, and the outcome is posted back to the UI thread. A decoded text finishes the activity
 * with RESULT_OK and the text under the extra "result". A failed decode asks for the next one-shot
 * frame, so only one frame is handled at a time. The camera is released in onPause and opened
 * again in onResume while the surface still exists.
 */
package com.fenlevo.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QR scanner: shows the camera preview, decodes preview frames with zxing until a QR code is read
 * and returns its text as extra "result" (RESULT_OK).
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	SurfaceView surface;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed. onResume opens the camera only when
	 * this is true, because openDriver needs a surface to show the preview on.
	 */
	boolean hasSurface = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		surface = new SurfaceView(this);
		setContentView(surface);
		surface.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasSurface) {
			open(surface.getHolder());
		}
	}

	@Override
	protected void onPause() {
		CameraManager.get().closeDriver();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			open(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	void open(SurfaceHolder holder) {
		try {
			CameraManager.get().openDriver(holder);
			CameraManager.get().requestPreviewFrame(this);
		} catch (Exception e) {
			Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		// The preview size is read here, on the callback, so the decode thread only works with the
		// byte array and this size, never with the Camera.
		final Camera.Size size = camera.getParameters().getPreviewSize();
		new Thread() {
			public void run() {
				final String text = decode(data, size.width, size.height);
				runOnUiThread(new Runnable() {
					public void run() {
						// A decode can finish after the activity has been finished. Returning here
						// stops a second setResult/finish and a new frame request.
						if (isFinishing()) {
							return;
						}
						if (text != null) {
							Intent intent = new Intent();
							intent.putExtra("result", text);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							// A one-shot callback delivers a single frame, so every failed decode
							// must ask again or scanning stops. After onPause the camera is null,
							// and requestPreviewFrame then does nothing.
							CameraManager.get().requestPreviewFrame(CaptureActivity.this);
						}
					}
				});
			}
		}.start();
	}

	/** Reads a QR code from an NV21 preview frame, or returns null. */
	static String decode(byte[] data, int width, int height) {
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
					width, height, false);
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (Exception e) {
			// Every zxing failure, including no code in the frame, becomes null, which
			// onPreviewFrame treats as "try the next frame".
			return null;
		}
	}
}
