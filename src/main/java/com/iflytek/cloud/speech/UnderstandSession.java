/*
 * Runs text semantic understanding on a SessionRunner and hands the results back as
 * UnderstanderResult objects. The constructor presets NLP version "2.0" and JSON results through
 * setParameter. The understand method then builds a fresh runner from the inherited context and
 * params, wrapping the caller's listener in a ResultAdapter and then a ListenerProxy. The adapter
 * decodes each reply as UTF-8 text, forwards non-null errors and ignores events.
 */
package com.iflytek.cloud.speech;

import android.content.Context;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;

/** 文本语义理解会话类。<br>
 * Session class for text understanding
 */
public class UnderstandSession extends com.iflytek.cloud.core.base.BaseModule{

    public UnderstandSession(Context context) {
        super(context);
        // Callers can override these presets with setParameter before calling understand.
        setParameter(SpeechConstant.NLP_VERSION, "2.0");
        setParameter(SpeechConstant.RESULT_TYPE, "json");
    }

    /**
     * 获取用户自定义参数。
     * @param key
     *           实例参数id。
     * @return 参数值。
     */
    @Override
    public String getParameter(String key) {
        return super.getParameter(key);
    }

    /**
     * 自定义配置，key参考{@link SpeechConstant}。
     * @param key
     *           参数id。
     * @param value
     *           参数值。
     * @return true：设置成功；false：设置失败。
     */
    @Override
    public boolean setParameter(String key, String value) {
        return super.setParameter(key, value);
    }

    /**
     * 文本理解。
     * @param text
     *          文本理解的文本。
     * @param listener
     *           语义理解回调接口。
     */
    public void understand(String text, UnderstanderResultListener listener) {
        ResultAdapter adapter = new ResultAdapter(listener);
        // Each call stores a new runner in the inherited session field, replacing the previous
        // one.
        session = new com.iflytek.cloud.core.session.SessionRunner(context, params);
        ((com.iflytek.cloud.core.session.SessionRunner) session).understand(new com.iflytek.cloud.core.base.BaseModule.ListenerProxy(adapter), text);
    }

    /**
     * 取消语义理解过程，结束本次会话。
     */
    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     * 销毁语义理解引擎。
     */
    @Override
    public boolean destroy() {
        return super.destroy();
    }

    /**
     * 返回语义理解会话的当前状态。
     */
    public boolean isReady() {
        return super.isActive();
    }

    private class ResultAdapter implements AudioListener {
        private UnderstanderResultListener listener;

        public ResultAdapter(UnderstanderResultListener listener2) {
            this.listener = listener2;
        }

        @Override
        public void onError(SpeechError error) {
            if (this.listener != null && error != null)
                this.listener.onError(error);
        }

        @Override
        public void onData(byte[] data) {
            // Replies arrive as raw bytes and null data is skipped; a charset failure is only
            // printed, so the listener then receives no result for that reply.
            if (data != null)
            {
                try {
                    UnderstanderResult result = new UnderstanderResult(new String(data, "utf-8"));
                    listener.onResult(result);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Session events are dropped; only results and errors reach the
         * UnderstanderResultListener.
         */
        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
