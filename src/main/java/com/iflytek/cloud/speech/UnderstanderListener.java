package com.iflytek.cloud.speech;

/**
 * 语义理解结果回调接口。<br>
 * Callback interface for understand results.
 */
public interface UnderstanderListener {
    /**
     * 开始录音回调。
     */
    void onBegin();

    /**
     * 停止录音回调。
     */
    void onEnd();

    /**
     * 音量变化回调。
     * @param volume
     *            -音量大小
     */
    void onVolumeChanged(int volume);

    /**
     * 语义理解结果回调。
     *
     * @param result
     *            -语义结果
     */
    void onResult(UnderstanderResult result);

    /**
     * 错误回调。 错误码：{@link SpeechError#getErrorCode()}。
     *
     * @param error
     *            -错误信息。
     */
    void onError(SpeechError error);

    /**
     * 扩展事件回调。
     *
     * @param eventType
     *            -事件ID。
     * @param arg0
     *            -保留字段。
     * @param arg1
     *            -保留字段。
     * @param extraObj
     *            -扩展数据。
     */
    void onEvent(int eventType,int arg0,int arg1,String extraObj);
}
