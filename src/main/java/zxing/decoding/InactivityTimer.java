/*
 * Finishes the given activity once 5 minutes pass without an onActivity() call; the countdown
 * starts in the constructor.
 */
package zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 一段时间没有扫描时关闭扫描页面。
 */
public final class InactivityTimer {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finisher;

	public InactivityTimer(final Activity activity) {
		finisher = new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		};
		onActivity();
	}

	/** 描述：有扫描时重新计时 */
	public void onActivity() {
		// Removing first leaves a single pending finisher and restarts the full delay.
		handler.removeCallbacks(finisher);
		handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
	}

	public void shutdown() {
		// Without this call, the finisher still runs after the screen has closed.
		handler.removeCallbacks(finisher);
	}
}
