package com.iflytek.cloud.speech;

import android.content.Context;

import com.iflytek.cloud.speech.impl.SpeechUnderstanderImpl;

/**
 * 语音理解类。
 */
public abstract class SpeechUnderstander extends com.iflytek.cloud.core.base.BaseModule{

    /**
     * Protected: callers obtain instances through getInstance, which leaves creation and caching
     * to SpeechUnderstanderImpl.
     */
    protected SpeechUnderstander(Context context) {
        super(context);
    }

    /**
     * 语义理解单例。
     *
     * @return 语义理解单例。
     */
    public static SpeechUnderstander getInstance(Context context) {
        // Unlike SpeechRecognizer.getInstance, this method takes no lock itself.
        return SpeechUnderstanderImpl.createInstance(context);
    }

    /**
     * 获取语义理解引擎实例。
     *
     * @return 语义理解引擎实例。
     */
    public static SpeechUnderstander peekInstance() {
        // Reads SpeechUnderstanderImpl's current instance instead of calling createInstance.
        return SpeechUnderstanderImpl.currentInstance();
    }

    /**
     * 获取当前音量。
     *
     * @param needListening 查询方式。
     * @return 音量值。
     */
    public abstract int getVolumeLevel(boolean needListening);

    /**
     * 语音理解。
     *
     * @param encoding encoding of text
     * @param listener 回调接口。
     */
    public abstract void understand(String encoding,EvaluatorListener listener);
    /**
     * 文本理解。
     *
     * @param data 文本。
     * @param encoding encoding of text
     * @param listener 回调接口。
     */
    public abstract void understandText(String data, String encoding, SessionListener listener);

    /**
     * 用户自定义配置。key-value参考{@link SpeechConstant}。
     *
     * @param id    key
     * @param value value
     * @return true：set成功；false：set失败。
     */
    @Override
    public boolean setParameter(String id, String value){
        return super.setParameter(id, value);
    }

    /**
     * 获取当前录音的流处理状态。
     *
     * @param needListening 查询方式。
     * @return 当前的录音流处理状态。
     */
    public abstract int getRecordState(boolean needListening);

    @Override
    public boolean destroy() {
        // Adds nothing to BaseModule.destroy; destroyUnderstander and release are separate
        // abstract hooks.
        return super.destroy();
    }

    /**
     * 终止语义理解过程。
     */
    public abstract void stop();

    /**
     * 取消语义理解过程。
     */
    public abstract void cancelUnderstanding();

    /**
     * 销毁语音理解引擎。
     */
    public abstract void destroyUnderstander();

    /**
     * 是否正在语音理解会话。
     *
     * @return true：正在语音理解会话中；false：语音理解会话结束。
     */
    public abstract boolean isListening();

    /**
     * 释放理解过程。
     */
    public abstract void release();
}
