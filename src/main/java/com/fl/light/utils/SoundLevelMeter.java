package com.fl.light.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Music mode's microphone meter. On its own thread it reads the microphone level and posts it to
 * the handler as "db" (level in dB) and "-db" (change since the last reading). Start it only once
 * RECORD_AUDIO is granted.
 */
public class SoundLevelMeter implements Runnable {
    public static final int SAMPLE_RATE = 8000;
    // Pause between readings, so the lights get about ten colour frames a second.
    public static final long INTERVAL_MS = 100;

    public final Handler handler;
    // The reading thread; stop() clears it and that thread ends after its current reading.
    public volatile Thread thread;

    public SoundLevelMeter(Handler target) {
        handler = target;
    }

    public void start() {
        if (thread != null) return;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        thread = null;
    }

    @Override
    public void run() {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        short[] buffer = new short[size];
        double lastDb = Double.NaN;
        record.startRecording();
        while (thread == Thread.currentThread()) {
            int read = record.read(buffer, 0, buffer.length);
            if (read > 0) {
                double sum = 0;
                for (int i = 0; i < read; i++) {
                    sum += buffer[i] * buffer[i];
                }
                // Mean power in dB; silence reads 0.
                double db = 10 * Math.log10(Math.max(sum / read, 1));
                Bundle data = new Bundle();
                data.putDouble("db", db);
                data.putDouble("-db", Double.isNaN(lastDb) ? 0 : db - lastDb);
                lastDb = db;
                Message msg = handler.obtainMessage();
                msg.setData(data);
                handler.sendMessage(msg);
            }
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        record.stop();
        record.release();
    }
}
