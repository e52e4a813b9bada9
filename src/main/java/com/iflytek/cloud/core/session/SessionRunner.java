/*
 * Carries out one blocking speech call on the caller's thread and turns the engine's outcome into
 * exactly one onData or onError. Every public entry first calls begin, which binds the proxy and
 * marks the runner working. The finally clears working, and isRunning then stays true only while
 * the proxy still has queued callbacks. cancel stops both this runner's reporting and the proxy's
 * delivery.
 */
package com.iflytek.cloud.core.session;

import android.content.Context;

import com.iflytek.cloud.core.base.BaseModule.ListenerProxy;
import com.iflytek.cloud.core.engine.SpeechEngine;
import com.iflytek.cloud.speech.SpeechConstant;
import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechErrorCodes;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 会话执行类。<br>
 * Runs one session with the speech engine on the parameters it was given, and reports through
 * the ListenerProxy: the answer as UTF-8 bytes to onData, or a SpeechError to onError (code
 * SpeechErrorCodes.DEFAULT_ERROR_CODE, description by SpeechError's text index). The input is
 * checked here; the engine does the recognising and understanding. Each runner serves one call.
 */
public class SessionRunner {

    /** The longest text (in UTF-8 bytes) that one understanding takes. */
    private static final int MAX_TEXT_BYTES = 4096;

    /** Recognition parameter (SpeechUnderstanderWrapper sets it): "1" answers with the understanding. */
    private static final String ASR_SCH = "asr_sch";

    /**
     * A private copy taken at construction; nothing here writes to it afterwards.
     */
    private final Map<String, String> params;
    /**
     * Set once by begin; a non-null value also marks the runner as used.
     */
    private volatile ListenerProxy proxy;
    private volatile boolean working;
    private volatile boolean cancelled;

    /**
     * @param context 上下文（the stand-in engine needs none）。
     * @param params 会话参数，copied: later changes of the module's parameters do not reach this session.
     */
    public SessionRunner(Context context, HashMap<String, String> params) {
        // Locks the caller's map, the same monitor BaseModule.setParameter takes, so the copy
        // never sees a half-done change.
        synchronized (params) {
            this.params = new HashMap<String, String>(params);
        }
    }

    /**
     * 文本语义理解。
     * @param proxy 回调。
     * @param text 文本。
     */
    public void understand(ListenerProxy proxy, String text) {
        begin(proxy);
        try {
            // Text made only of whitespace counts as none and is refused before the engine is
            // called.
            if (text == null || text.trim().length() == 0) {
                fail(SpeechError.TEXT_NO_TEXT);
            } else if (text.getBytes(StandardCharsets.UTF_8).length > MAX_TEXT_BYTES) {
                fail(SpeechError.TEXT_TOO_LONG);
            } else {
                answer(SpeechEngine.understand(text));
            }
        } finally {
            // Cleared in finally so an engine exception cannot leave isRunning true forever.
            working = false;
        }
    }

    /**
     * 一次性会话：录音、识别（asr_sch为"1"时并理解）。
     * @param proxy 回调。
     */
    public void start(ListenerProxy proxy) {
        begin(proxy);
        try {
            byte[] audio = SpeechEngine.record(params);
            if (audio == null) {
                fail(SpeechError.TEXT_RECORD_FAILED);
            } else {
                heard(audio);
            }
        } finally {
            working = false;
        }
    }

    /**
     * 识别写入的音频。
     * @param proxy 回调。
     * @param audio 音频数据（16位PCM）。
     */
    public void recognize(ListenerProxy proxy, byte[] audio) {
        begin(proxy);
        try {
            heard(audio);
        } finally {
            working = false;
        }
    }

    /**
     * 上传用户数据。
     * @param proxy 回调。
     * @param ids 数据对应的用户ID。
     * @param data 数据。
     */
    public void upload(ListenerProxy proxy, String ids, byte[] data) {
        begin(proxy);
        try {
            if (ids == null || ids.trim().length() == 0) {
                fail(SpeechError.TEXT_INVALID_PARAM);
            } else if (data == null || data.length == 0) {
                fail(SpeechError.TEXT_BAD_UPLOAD_DATA);
            } else {
                String answer = SpeechEngine.upload(ids.trim(), params.get(SpeechConstant.DATA_TYPE), data);
                if (answer == null) {
                    fail(SpeechError.TEXT_BAD_UPLOAD_DATA);
                } else {
                    answer(answer);
                }
            }
        } finally {
            working = false;
        }
    }

    /**
     * 取消会话。
     */
    public void cancel() {
        cancelled = true;
        ListenerProxy p = proxy;
        if (p != null) {
            p.cancel();
        }
    }

    /**
     * @return true from the start of the call until its last callback is delivered, unless cancelled.
     */
    public boolean isRunning() {
        ListenerProxy p = proxy;
        return !cancelled && (working || (p != null && p.hasPending()));
    }

    private void begin(ListenerProxy proxy) {
        // A second call on the same runner throws, which is why each module call builds a new
        // SessionRunner.
        if (this.proxy != null) {
            throw new IllegalStateException("a SessionRunner runs one session");
        }
        this.proxy = proxy;
        working = true;
    }

    /** What was heard, as the parameters ask for it: understood, JSON, or plain text. */
    private void heard(byte[] audio) {
        // Null and zero-length audio are both reported as no speech without asking the engine.
        if (audio == null || audio.length == 0) {
            fail(SpeechError.TEXT_NO_SPEECH);
            return;
        }
        String words = SpeechEngine.recognize(audio);
        if (words == null) {
            fail(SpeechError.TEXT_NO_MATCH);
        } else if ("1".equals(params.get(ASR_SCH))) {
            answer(SpeechEngine.understand(words));
        } else if ("plain".equals(params.get(SpeechConstant.RESULT_TYPE))) {
            answer(words);
        } else {
            try {
                // Any result_type other than plain, including an unset one, gives a JSON object
                // with ls set to true and the words under text.
                answer(new JSONObject().put("ls", true).put("text", words).toString());
            } catch (JSONException e) {
                fail(SpeechError.TEXT_NO_MATCH);
            }
        }
    }

    private void answer(String text) {
        // After cancel nothing more reaches the proxy, even though the engine call itself has
        // already run to the end.
        if (!cancelled) {
            proxy.onData(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void fail(int textIndex) {
        if (!cancelled) {
            proxy.onError(new SpeechError(SpeechErrorCodes.DEFAULT_ERROR_CODE, textIndex));
        }
    }
}
