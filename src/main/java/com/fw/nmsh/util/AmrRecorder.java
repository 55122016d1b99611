/*
 * Wraps one MediaRecorder at a time. start first stops and releases any earlier recorder, and stop
 * releases it and clears the field, so both calls may be repeated in any order.
 */
package com.fw.nmsh.util;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records the microphone to an AMR-NB file.
 */
public class AmrRecorder {

	private MediaRecorder recorder;

	/**
	 * Starts recording to path; false when the microphone cannot be opened.
	 */
	public boolean start(String path) {
		stop();
		recorder = new MediaRecorder();
		try {
			// Source, format, encoder and file must be set in this order before prepare; on any
			// failure the half-built recorder is released so the microphone is let go.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(path);
			recorder.prepare();
			recorder.start();
			return true;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
			return false;
		}
	}

	public void stop() {
		if (recorder == null)
			return;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop right after start fails and leaves no usable file
			e.printStackTrace();
		}
		recorder.release();
		recorder = null;
	}
}
