package ej.easyjoy.easysender;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ej.easyjoy.data.PassData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The wait behind a sent item's "timeout": three more tries, then the callback; removal stops it. */
@RunWith(RobolectricTestRunner.class)
public class TimeCheckManagerTest {

    @Test
    public void anUnansweredItemTimesOutAfterThreeRetriesAndARemovedOneNever() throws Exception {
        PassData waiting = new PassData();
        waiting.id = "waiting";
        PassData answered = new PassData();
        answered.id = "answered";
        CountDownLatch timedOut = new CountDownLatch(1);
        CountDownLatch removedTimedOut = new CountDownLatch(1);

        long start = System.currentTimeMillis();
        TimeCheckManager.getInstance().setTimeCheck(waiting, timedOut::countDown, 100);
        TimeCheckManager.getInstance().setTimeCheck(answered, removedTimedOut::countDown, 100);
        Thread.sleep(150);
        TimeCheckManager.getInstance().removeTimeCheck(answered); // answered during the first retry

        assertTrue(timedOut.await(5, TimeUnit.SECONDS));
        // the first wait and three retries of 100 ms each
        assertTrue(System.currentTimeMillis() - start >= 400);
        assertFalse(removedTimedOut.await(500, TimeUnit.MILLISECONDS));
    }
}
