/*
 * Records a voice message while the button is held, through the AmrRecorder given to
 * setAudioRecord. A press checks the microphone permission, records to SendVoice.amr under the
 * app's TestRecord directory and keeps the press time. Release stops the recorder and passes path
 * and held seconds to the OnFinishListener; a cancelled gesture stops it without calling the
 * listener. startTime stays -1 unless a start succeeded, so an up without one does nothing.
 */
package com.fw.nmsh.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import java.io.File;

/**
 * Push-to-talk button: records while held, then hands the file and the seconds held to the
 * OnFinishListener.
 */
public class RecordButton extends Button {

	public interface OnFinishListener {
		void onFinish(String path, float seconds);
	}

	private AmrRecorder recorder;
	private OnFinishListener finishListener;
	private String path;
	private long startTime = -1; // event time of the press, -1 while not recording

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAudioRecord(AmrRecorder recorder) {
		this.recorder = recorder;
	}

	public void setOnFinish(OnFinishListener listener) {
		finishListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startRecording(event.getEventTime());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (startTime < 0)
				break;
			recorder.stop();
			// Both event times come from the same clock in ms, so a press at 1000 and a release at
			// 3500 give 2.5 s.
			float seconds = (event.getEventTime() - startTime) / 1000f;
			startTime = -1;
			if (event.getActionMasked() == MotionEvent.ACTION_UP && finishListener != null)
				finishListener.onFinish(path, seconds);
			break;
		}
		return super.onTouchEvent(event);
	}

	private void startRecording(long time) {
		if (recorder == null)
			return;
		Context context = getContext();
		if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// ask for the microphone; the next press records
			if (context instanceof Activity)
				((Activity) context).requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0);
			return;
		}
		File dir = new File(context.getFilesDir(), "TestRecord");
		// mkdirs leaves an existing directory alone; if it cannot be made, recorder.start returns
		// false and startTime stays -1.
		dir.mkdirs();
		path = new File(dir, "SendVoice.amr").getAbsolutePath();
		if (recorder.start(path))
			startTime = time;
	}
}
