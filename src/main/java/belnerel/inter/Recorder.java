package belnerel.inter;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;

import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;

/**
 * The background auto-recording switch (sysinfo recordauto). While recordauto is 1 and nobody
 * paused it, the microphone is recorded into ehome/record/ on external storage, one file per
 * ten minutes. stop() pauses (calls, the "Secret" page), resume() continues, and the heartbeat's
 * isRecording() starts the next file when the previous one ended.
 */
public class Recorder {

	static final int MAX_MS = 10 * 60 * 1000;
	private static MediaRecorder recorder;
	private static boolean paused = false;

	public static synchronized boolean isRecording() {
		if (recorder == null && !paused && Pub.getData().sysInfo.recordauto == 1) {
			start();
		}
		return recorder != null;
	}

	public static synchronized void stop() {
		paused = true;
		release();
	}

	public static synchronized void resume() {
		paused = false;
		if (recorder == null && Pub.getData().sysInfo.recordauto == 1) {
			start();
		}
	}

	private static void start() {
		File dir = new File(Environment.getExternalStorageDirectory(), "ehome/record");
		dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + ".amr");
		MediaRecorder r = new MediaRecorder();
		try {
			r.setAudioSource(MediaRecorder.AudioSource.MIC);
			r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			r.setOutputFile(file.getAbsolutePath());
			r.setMaxDuration(MAX_MS);
			r.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						synchronized (Recorder.class) {
							if (recorder == mr) {
								release();
							}
						}
					}
				}
			});
			r.prepare();
			r.start();
			recorder = r;
			app.log("Recorder:" + file);
		} catch (Exception e) {
			app.log("Recorder failed:" + e);
			r.release();
		}
	}

	private static void release() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
			}
			recorder.release();
			recorder = null;
		}
	}
}
