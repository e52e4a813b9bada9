/*
 * Exposes semantic understanding over a private speech recognizer, forwarding parameters, audio
 * and control calls to that engine and adapting recognizer callbacks into UnderstanderListener
 * calls. One wrapper is kept in a static field; it is created on the first getInstance and cleared
 * only when release succeeds.
 */
package com.iflytek.cloud.speech;

import android.content.Context;

import com.iflytek.cloud.speech.impl.SpeechRecognizerImpl;

/**
 * 基于识别引擎的语义理解封装，识别结果以语义结果形式回调。
 */
public class SpeechUnderstanderWrapper {
    protected static SpeechUnderstanderWrapper instance = null;
    private SpeechRecognizerImpl engine = null;

    protected SpeechUnderstanderWrapper(Context context) {
        this.engine = new SpeechRecognizerImpl(context);
        // These presets ask the engine for semantic JSON results; setParameter can later change
        // them on the same engine.
        this.engine.setParameter("asr_sch", "1");
        this.engine.setParameter("nlp_version", "2.0");
        this.engine.setParameter("result_type", "json");
    }

    public static SpeechUnderstanderWrapper peekInstance() {
        return instance;
    }

    /**
     * Synchronized so that concurrent first calls create only one wrapper; the context passed on
     * later calls is ignored.
     */
    public static synchronized SpeechUnderstanderWrapper getInstance(Context context) {
        if (instance == null)
            instance = new SpeechUnderstanderWrapper(context);
        return instance;
    }

    public String getParam(String key) {
        return this.engine.getParameter(key);
    }

    public boolean setParameter(String key, String value) {
        return this.engine.setParameter(key, value);
    }

    public boolean writeAudio(byte[] buffer, int offset, int length)
    {
        return this.engine.writeAudio(buffer, offset, length);
    }

    public void setListener(UnderstanderListener listener) {
        // A null listener is accepted, since the adapter checks it before every forward; each call
        // installs a new adapter on the engine.
        ListenerAdapter adapter = new ListenerAdapter(listener);
        this.engine.setListener(adapter);
    }

    public boolean isListening() {
        return this.engine.isListening();
    }

    public void stop() {
        this.engine.stop();
    }

    public void destroy() {
        // Only cancels the engine's current session; the wrapper stays registered, and release is
        // what destroys the engine.
        this.engine.cancel();
    }

    public boolean release() {
        boolean destroyed = this.engine.destroy();
        // When destroy reports false the static instance is kept, so getInstance keeps returning
        // this wrapper.
        if (destroyed)
            instance = null;
        return destroyed;
    }

    private class ListenerAdapter implements RecognizerListener {
        private final UnderstanderListener listener;

        public ListenerAdapter(UnderstanderListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBegin() {
            if (this.listener != null)
                this.listener.onBegin();
        }

        @Override
        public void onVolumeChanged(int volume) {
            if (this.listener != null)
                this.listener.onVolumeChanged(volume);
        }

        @Override
        public void onResult(RecognizerResult result, boolean isLast) {
            // isLast is not forwarded, so each partial recognizer result reaches the listener as
            // its own UnderstanderResult built from the raw result string.
            if (this.listener != null)
                this.listener.onResult(new UnderstanderResult(result.getResultString()));
        }

        @Override
        public void onError(SpeechError error) {
            if ((this.listener != null) && (error != null))
                this.listener.onError(error);
        }

        @Override
        public void onEnd() {
            if (this.listener != null)
                this.listener.onEnd();
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, String obj) {
            if (this.listener != null)
                this.listener.onEvent(eventType, arg1, arg2, obj);
        }
    }
}
