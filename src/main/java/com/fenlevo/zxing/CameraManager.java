package com.fenlevo.zxing;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Owns the one open camera of the QR scanner: opens it onto a preview surface, hands out preview
 * frames and releases it. LightControl borrows the same camera for the torch.
 */
public class CameraManager {

	private static CameraManager cameraManager;
	private Camera camera;

	public static synchronized CameraManager get() {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
		return cameraManager;
	}

	public Camera getCamera() {
		return camera;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
		}
		camera.setPreviewDisplay(holder);
		camera.setDisplayOrientation(90);
		Camera.Parameters p = camera.getParameters();
		if (p.getSupportedFocusModes() != null
				&& p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(p);
		}
		camera.startPreview();
	}

	public void requestPreviewFrame(Camera.PreviewCallback callback) {
		if (camera != null) {
			camera.setOneShotPreviewCallback(callback);
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
