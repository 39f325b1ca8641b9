package app.viewer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job 4, auto log-off: the idle timer warns at half the timeout, then times out. */
class IdleTimerTest {

	@Test
	void warnsThenTimesOutWhenIdle() throws Exception {
		CountDownLatch warned = new CountDownLatch(1);
		CountDownLatch timedOut = new CountDownLatch(1);
		InactivityListener listener = new InactivityListener() {
			public void onActivity(IdleTimer timer) {
			}
			public void onWarning(IdleTimer timer) {
				warned.countDown();
			}
			public void onTimeout(IdleTimer timer) {
				// If this throws, timedOut is never counted down, so the await below fails the
				// test.
				assertTrue(warned.getCount() == 0, "warning comes first");
				timedOut.countDown();
			}
		};
		IdleTimer timer = new IdleTimer();
		// With 1 s, the warning is due at about 0.5 s; the 5 s await leaves a margin.
		timer.setTimeoutSeconds(1);
		timer.addListener(listener);
		timer.start();
		try {
			assertTrue(timedOut.await(5, TimeUnit.SECONDS));
		} finally {
			// Stopped in finally so the timer does not outlive a failed test.
			timer.stop();
		}
	}
}
