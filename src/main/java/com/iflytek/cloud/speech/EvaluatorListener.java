package com.iflytek.cloud.speech;

/**
 * 语音理解过程回调接口。
 */
public interface EvaluatorListener{
    /**
     * 开始回调。
     */
    void onBegin();

    /**
     * 结束回调。
     */
    void onEnd();

    /**
     * 取消回调。
     */
    void onCancel();

    /**
     * 错误回调。
     * @param error  -错误描述
     */
    void onError(SpeechError error);

    /**
     * 进度回调。
     * @param volume -音量大小
     */
    void onProgress(int volume, int begin_pos, int end_pos);
    
    /**
     * 结果回调。
     * @param info -结果数据
     */
    void onResult(int isLast, int arg0, int arg1, String info);
}
