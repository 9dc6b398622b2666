/*
 * Alternates, 15 times, a real 20 ms sleep that lets other threads run with a 100 ms advance of
 * the main looper's clock that runs the tasks due by then.
 */
package com.mm999.meiriyifa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

/** Lets the app's background threads finish and runs what they posted to the main thread. */
final class Settle {
	static void settle() {
		for (int i = 0; i < 15; i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
