/*
 * Runs a text-only understanding session on one shared instance. understand opens a session for an
 * EvaluatorListener, and each understandText starts a new SessionRunner. Before an answer is
 * reported it is checked, under the instance lock, against three things: the session is still
 * open, its listener is unchanged, and the text is the latest one. That check lets a newer text, a
 * new session or a cancel silently discard answers still queued in a ListenerProxy.
 */
package com.iflytek.cloud.speech.impl;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.core.base.BaseModule;
import com.iflytek.cloud.core.session.SessionRunner;
import com.iflytek.cloud.speech.AudioListener;
import com.iflytek.cloud.speech.EvaluatorListener;
import com.iflytek.cloud.speech.SessionListener;
import com.iflytek.cloud.speech.SpeechConstant;
import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechErrorCodes;
import com.iflytek.cloud.speech.SpeechUnderstander;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 语义理解实现。<br>
 * understand(encoding, listener) opens an understanding session (onBegin). Its input is what
 * understandText hands it (this stand-in engine has no microphone): the text is understood and
 * the session answers onProgress(0, 0, text length), onResult(1, 0, 0, semantic JSON), onEnd, and
 * closes. A text that cannot be taken (not encodable in the encoding, empty, too long) is reported
 * to that call's SessionListener.onTextError and the session stays open for another. stop closes
 * a session that got no text with onError(no speech); cancelUnderstanding closes it with onCancel.
 */
public class SpeechUnderstanderImpl extends SpeechUnderstander {

    private static SpeechUnderstanderImpl instance = null;

    private EvaluatorListener listener;
    private String encoding;
    private volatile boolean listening;
    private boolean textPending;
    private boolean stopRequested;
    private int textCount;

    private SpeechUnderstanderImpl(Context context) {
        super(context);
        // Defaults set through the ordinary parameter map, so a caller's later setParameter
        // overrides them.
        setParameter(SpeechConstant.NLP_VERSION, "2.0");
        setParameter(SpeechConstant.RESULT_TYPE, "json");
    }

    /**
     * The shared instance, made on the first call; later calls return it until it is destroyed.
     */
    public static synchronized SpeechUnderstanderImpl createInstance(Context context) {
        if (instance == null) {
            instance = new SpeechUnderstanderImpl(context);
        }
        return instance;
    }

    /**
     * @return the shared instance, or null before createInstance and after destroy.
     */
    public static SpeechUnderstanderImpl currentInstance() {
        return instance;
    }

    @Override
    public int getVolumeLevel(boolean needListening) {
        // Handed text has no loudness, and this engine records nothing.
        return 0;
    }

    @Override
    public synchronized void understand(String encoding, EvaluatorListener listener) {
        // An open session is closed first, so its listener gets onCancel before the new listener
        // gets onBegin.
        if (listening) {
            cancelUnderstanding();
        }
        // With a null listener the old session is still cancelled, but no new one opens.
        if (listener == null) {
            return;
        }
        this.listener = listener;
        this.encoding = encoding;
        this.listening = true;
        this.textPending = false;
        this.stopRequested = false;
        listener.onBegin();
    }

    @Override
    public synchronized void understandText(final String data, String encoding, final SessionListener textListener) {
        if (!listening) {
            // No session to take the text.
            textError(textListener, data, SpeechError.TEXT_INVALID_PARAM);
            return;
        }
        // The call's own encoding wins, then the one given to understand, then UTF-8.
        String charsetName = encoding != null ? encoding : (this.encoding != null ? this.encoding : "utf-8");
        Charset charset;
        try {
            // Charset.forName throws IllegalArgumentException subclasses for both malformed and
            // unsupported names, so one catch covers both.
            charset = Charset.forName(charsetName);
        } catch (IllegalArgumentException e) {
            textError(textListener, data, SpeechError.TEXT_BAD_ENCODING);
            return;
        }
        // Null text skips this check and reaches the session, which refuses it as no text.
        if (data != null && !charset.newEncoder().canEncode(data)) {
            textError(textListener, data, SpeechError.TEXT_BAD_ENCODING);
            return;
        }
        // A text still being answered is replaced by this one.
        if (session != null) {
            session.cancel();
        }
        // The counter is never reset, so a number identifies one text across all sessions, and
        // only the newest may report.
        final int number = ++textCount;
        // Captured now so that an answer for a session that has since been replaced is recognised
        // and dropped.
        final EvaluatorListener sessionListener = listener;
        textPending = true;
        session = new SessionRunner(context, params);
        // The runner works on this thread. Without a Looper the answer re-enters answered or
        // refused inside this call, which the reentrant monitor allows.
        session.understand(new BaseModule.ListenerProxy(new AudioListener() {
            @Override
            public void onEvent(int eventType, Bundle params) {
            }

            @Override
            public void onData(byte[] result) {
                answered(number, sessionListener, data, new String(result, StandardCharsets.UTF_8));
            }

            @Override
            public void onError(SpeechError error) {
                refused(number, sessionListener, data, textListener, error);
            }
        }), data);
    }

    @Override
    public int getRecordState(boolean needListening) {
        // Nothing is ever recorded.
        return 0;
    }

    @Override
    public synchronized void stop() {
        if (!listening) {
            return;
        }
        // While a text is in flight, stop only marks the session. The answer then closes it, or a
        // refusal closes it with that error.
        if (textPending) {
            // The text being answered ends the session.
            stopRequested = true;
            return;
        }
        // Taken before close, which clears the field.
        EvaluatorListener l = listener;
        close();
        l.onError(new SpeechError(SpeechErrorCodes.DEFAULT_ERROR_CODE, SpeechError.TEXT_NO_SPEECH));
    }

    @Override
    public synchronized void cancelUnderstanding() {
        // Cancels the runner even when no session is open, so a queued answer is dropped either
        // way.
        super.cancel();
        if (listening) {
            EvaluatorListener l = listener;
            close();
            l.onCancel();
        }
    }

    @Override
    public void destroyUnderstander() {
        destroy();
    }

    @Override
    public synchronized boolean isListening() {
        return listening;
    }

    /**
     * Ends the session without telling its listener.
     */
    @Override
    public synchronized void release() {
        super.cancel();
        close();
    }

    @Override
    protected boolean onDestroy() {
        // release cancels and closes without callbacks. The singleton is cleared only if it still
        // points here, so createInstance can then build a new one.
        release();
        synchronized (SpeechUnderstanderImpl.class) {
            if (instance == this) {
                instance = null;
            }
        }
        return true;
    }

    private synchronized void answered(int number, EvaluatorListener l, String text, String result) {
        if (!listening || listener != l || number != textCount) {
            return;
        }
        // Closed before the callbacks so that a listener may call understand again from onEnd.
        close();
        // The length counts chars, not encoded bytes.
        l.onProgress(0, 0, text.length());
        l.onResult(1, 0, 0, result);
        l.onEnd();
    }

    private synchronized void refused(int number, EvaluatorListener l, String text, SessionListener textListener,
                                      SpeechError error) {
        if (!listening || listener != l || number != textCount) {
            return;
        }
        textPending = false;
        if (textListener != null) {
            textListener.onTextError(text, error);
        }
        // Without a pending stop the session stays open, and only the text listener hears of the
        // refusal.
        if (stopRequested) {
            close();
            l.onError(error);
        }
    }

    private void close() {
        listening = false;
        textPending = false;
        stopRequested = false;
        // encoding and textCount are left as they are; the next understand replaces the encoding.
        listener = null;
    }

    private static void textError(SessionListener l, String data, int textIndex) {
        if (l != null) {
            l.onTextError(data, new SpeechError(SpeechErrorCodes.DEFAULT_ERROR_CODE, textIndex));
        }
    }
}
