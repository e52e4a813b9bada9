/*
 * Collects written PCM in memory while a listener is set and, on stop, hands the whole recording
 * to a fresh SessionRunner for one blocking recognition. State changes are synchronized on the
 * instance, and listening is volatile so isListening can read it without the lock. The recording
 * limit is recomputed from the current parameters on each write. Results come back through a
 * ListenerProxy, so on a Looper thread onResult arrives after stop has returned.
 */
package com.iflytek.cloud.speech.impl;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.core.base.BaseModule;
import com.iflytek.cloud.core.session.SessionRunner;
import com.iflytek.cloud.speech.AudioListener;
import com.iflytek.cloud.speech.RecognizerListener;
import com.iflytek.cloud.speech.RecognizerResult;
import com.iflytek.cloud.speech.SpeechConstant;
import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechRecognizer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 语音识别实现。<br>
 * setListener opens a listening session for that listener (onBegin); writeAudio hands it 16-bit
 * little-endian mono PCM at sample_rate (16000 if not set), reporting the volume of each buffer
 * (0-30) to onVolumeChanged; stop (or reaching speech_timeout milliseconds of audio, 60000 if not
 * set) ends the input (onEnd) and the heard audio is recognised: one onResult(result, true), or
 * onError. cancel drops the session without a result.
 */
public class SpeechRecognizerImpl extends SpeechRecognizer {

    private static final int DEFAULT_SAMPLE_RATE = 16000;
    private static final int DEFAULT_SPEECH_TIMEOUT_MS = 60000;

    private RecognizerListener listener;
    private ByteArrayOutputStream audio;
    private volatile boolean listening;

    public SpeechRecognizerImpl(Context context) {
        super(context);
    }

    @Override
    public synchronized void setListener(RecognizerListener listener) {
        // A session still open or still delivering for the previous listener is dropped.
        cancel();
        this.listener = listener;
        if (listener != null) {
            audio = new ByteArrayOutputStream();
            listening = true;
            listener.onBegin();
        }
    }

    @Override
    public synchronized boolean writeAudio(byte[] buffer, int offset, int length) {
        // A bad range is rejected without touching the buffer. A zero length is accepted and
        // reports volume 0.
        if (!listening || buffer == null || offset < 0 || length < 0 || offset + length > buffer.length) {
            return false;
        }
        // With the defaults the limit is 1,920,000 bytes. With 1,919,000 stored and 4,000 offered,
        // room is 1,000, so only 1,000 are kept and the now full buffer triggers stop.
        int room = maxAudioBytes() - audio.size();
        // room can be negative if a parameter has shrunk the limit since the last write; clamping
        // gives take 0 instead of a negative length.
        int take = Math.min(length, Math.max(room, 0));
        audio.write(buffer, offset, take);
        listener.onVolumeChanged(volume(buffer, offset, take));
        if (audio.size() >= maxAudioBytes()) {
            stop();
        }
        return true;
    }

    @Override
    public synchronized void stop() {
        if (!listening) {
            return;
        }
        listening = false;
        RecognizerListener l = listener;
        // The bytes are taken and the buffer dropped before any callback, so a listener that calls
        // writeAudio from onEnd is refused.
        byte[] heard = audio.toByteArray();
        audio = null;
        l.onEnd();
        // A new runner is built per stop, since one SessionRunner serves one call. Storing it in
        // session lets cancel reach it while results are still queued.
        session = new SessionRunner(context, params);
        session.recognize(new BaseModule.ListenerProxy(new ResultAdapter(l)), heard);
    }

    @Override
    public synchronized void cancel() {
        listening = false;
        audio = null;
        super.cancel();
    }

    @Override
    public boolean isListening() {
        return listening;
    }

    /** Bytes of speech_timeout milliseconds of 16-bit mono audio at sample_rate. */
    private int maxAudioBytes() {
        long rate = intParameter(SpeechConstant.SAMPLE_RATE, DEFAULT_SAMPLE_RATE);
        long ms = intParameter(SpeechConstant.SPEECH_TIMEOUT, DEFAULT_SPEECH_TIMEOUT_MS);
        long bytes = rate * 2 * ms / 1000;
        // Clamped so the int cast cannot wrap: 48000 Hz with 60000000 ms would give 5,760,000,000
        // bytes, far past the int range.
        return (int) Math.min(Math.max(bytes, 2), Integer.MAX_VALUE - 8);
    }

    private int intParameter(String key, int defaultValue) {
        String v = getParameter(key);
        if (v != null) {
            try {
                int n = Integer.parseInt(v.trim());
                // Zero, negative and unparsable values all fall back to the default.
                if (n > 0) {
                    return n;
                }
            } catch (NumberFormatException e) {
                // not a number: the default holds
            }
        }
        return defaultValue;
    }

    /** The loudness of 16-bit little-endian samples on a 0-30 scale (3 dB a step above 1). */
    private static int volume(byte[] b, int offset, int length) {
        int samples = length / 2;
        if (samples == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            int lo = b[offset + 2 * i] & 0xff;
            // The high byte is left signed, so the shifted sample keeps its sign; for example,
            // bytes 0x00 then 0xFF give -256.
            int hi = b[offset + 2 * i + 1];
            double s = (hi << 8) | lo;
            sum += s * s;
        }
        double rms = Math.sqrt(sum / samples);
        if (rms <= 1) {
            return 0;
        }
        // An RMS of 1000 is 60 dB, which gives step 20. Full scale, 32767, is about 90.3 dB and
        // rounds to 30, the cap.
        return (int) Math.min(30, Math.round(20 * Math.log10(rms) / 3));
    }

    /** Session answers as RecognizerListener calls. */
    private static class ResultAdapter implements AudioListener {
        private final RecognizerListener listener;

        ResultAdapter(RecognizerListener listener) {
            this.listener = listener;
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }

        @Override
        public void onData(byte[] data) {
            // Every answer is passed on as the last result, because a session delivers at most
            // one.
            listener.onResult(new RecognizerResult(new String(data, StandardCharsets.UTF_8)), true);
        }

        @Override
        public void onError(SpeechError error) {
            listener.onError(error);
        }
    }
}
