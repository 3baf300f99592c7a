/*
 * getNoiseLevel() starts one recording thread, and stop() only clears the flag, so the thread ends
 * after its current sleep and read and then stops and releases the recorder. The flag and listener
 * are volatile because the worker thread reads them while the caller changes them.
 */
package com.obnotix.gpscsy.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Sound level in decibels from the microphone's samples, read by AudioRecord on a background
 * thread one interval after another (the first after one interval, so a listener set just after
 * the start hears it): 10·log10 of the mean square amplitude of each buffer; a silent buffer has no level.
 */
public class DecibelInAudioRecordUtil {
    private static final int SAMPLE_RATE_IN_HZ = 8000;
    private static final long READ_INTERVAL_MS = 100;
    private final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    private volatile boolean isGetVoiceRun;
    private volatile Listener listener;

    public interface Listener {
        void onDecibel(double decibel);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @SuppressLint("MissingPermission")
    public void getNoiseLevel(Context context) {
        // A call while a run is active returns at once without creating a second recorder.
        if (isGetVoiceRun) {
            return;
        }
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        isGetVoiceRun = true;
        new Thread(() -> {
            audioRecord.startRecording();
            short[] buffer = new short[bufferSize];
            while (isGetVoiceRun) {
                try {
                    Thread.sleep(READ_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop, and the recorder is still stopped and released
                    // below.
                    break;
                }
                int read = audioRecord.read(buffer, 0, bufferSize);
                if (read > 0) {
                    long sum = 0;
                    for (int i = 0; i < read; i++) {
                        sum += buffer[i] * buffer[i];
                    }
                    // e.g. every sample at 100 gives mean square 10000 and 40 dB; each square is
                    // at most 32768², so the long sum does not overflow.
                    double decibel = 10 * Math.log10(sum / (double) read);
                    // Read once into a local so a listener cleared meanwhile is not called after
                    // the null check.
                    Listener l = listener;
                    if (l != null && sum > 0) l.onDecibel(decibel);
                }
            }
            audioRecord.stop();
            audioRecord.release();
        }).start();
    }

    public void stop() {
        isGetVoiceRun = false;
    }
}
