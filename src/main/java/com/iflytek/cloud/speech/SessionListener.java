package com.iflytek.cloud.speech;

/**
 * 文本处理监听器。
 */
public interface SessionListener {

    /**
     * 音量变化回调。
     *
     * @param volume -音量大小。
     */
    void onVolumeChanged(int volume);

    /**
     * 文本处理的错误回调。
     *
     * @param data
     *            -数据。
     * @param error
     *            -错误信息。
     */
    void onTextError(String data,SpeechError error);
}
