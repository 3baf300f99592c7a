/*
 * Runs DecibelInAudioRecordUtil against a ShadowAudioRecord source that returns a constant
 * amplitude. It checks that the reported level matches the expected decibels and that no levels
 * follow stop. Levels go into a blocking queue, so the test can wait up to five seconds for the
 * first one.
 */
package com.obnotix.gpscsy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class DecibelInAudioRecordUtilTest {

    @After
    public void tearDown() {
        // Clears the source provider so the constant-amplitude source set in the test does not
        // reach later tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void levelFromSamplesUntilStopped() throws Exception {
        // A constant amplitude of 1000 is 10·log10(1000²) = 60 dB.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
        BlockingQueue<Double> levels = new LinkedBlockingQueue<>();
        DecibelInAudioRecordUtil util = new DecibelInAudioRecordUtil();
        // Safe before any start, as an activity's onDestroy calls it.
        util.stop();
        util.getNoiseLevel(RuntimeEnvironment.getApplication());
        util.setListener(levels::add);

        Double level = levels.poll(5, TimeUnit.SECONDS);
        assertEquals(60.0, level, 0.001);
        util.stop();
        // The first pause lets any level already in flight arrive before the queue is cleared.
        // After the second pause, the queue must still be empty.
        Thread.sleep(300);
        levels.clear();
        Thread.sleep(300);
        assertTrue(levels.isEmpty());
    }
}
