/*
 * Wraps a CountDownTimer whose callbacks read the state and listener fields on each call, so
 * setState and setListener apply from the next tick even while it runs. The timer is built once;
 * calling start again restarts it from total, and cancel stops it without calling
 * onRecordStateChanged.
 */
package com.fw.nmsh.util;

import android.os.CountDownTimer;

/**
 * A countdown of total ms in steps of step ms, tagged with a state that is handed back to the
 * listener on each tick and when it runs out.
 */
public class Countdown {

	public interface Listener {
		void onRecordProgress(int state, long millisUntilFinished);
		void onRecordStateChanged(int state);
	}

	private final CountDownTimer timer;
	private int state;
	private Listener listener;

	public Countdown(long total, long step) {
		timer = new CountDownTimer(total, step) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (listener != null)
					listener.onRecordProgress(state, millisUntilFinished);
			}

			@Override
			public void onFinish() {
				if (listener != null)
					listener.onRecordStateChanged(state);
			}
		};
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void start() {
		timer.start();
	}

	public void cancel() {
		timer.cancel();
	}
}
