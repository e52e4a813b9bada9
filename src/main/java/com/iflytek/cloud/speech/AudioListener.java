package com.iflytek.cloud.speech;

import android.os.Bundle;

/**
 * 会话回调Listener。在OneShotSession、UploadSession和UnderstandSession中会传入。
 */
public interface AudioListener {
    
     /**
     * 事件回调。
      * @param eventType 事件id．
      * @param params 事件附带的信息
     */
    void onEvent(int eventType, Bundle params);

    /**
     * 数据回调。
     */
    void onData(byte[] data);
    /**
     * 错误回调。错误码：{@link SpeechError#getErrorCode()}。
     * @param error 错误信息．
     */
    void onError(SpeechError error);
}
