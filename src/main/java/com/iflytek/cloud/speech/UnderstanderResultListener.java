package com.iflytek.cloud.speech;

/**
 * 文本语义理解的回调接口。<br>
 * 回调的相关信息为：<br>
 * 理解过程出错 onError<br>
 * 理解结果回调 onResult<br>
 */
public interface UnderstanderResultListener{

	/**
	 * 理解过程错误回调。
	 * @param error -理解过程发生的错误。
	 */
	void onError(SpeechError error);

    /**
     * 理解结果回调。
     * @param result -文本理解的结果。
     */
    void onResult(UnderstanderResult result);

}
