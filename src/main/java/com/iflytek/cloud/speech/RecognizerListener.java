package com.iflytek.cloud.speech;

/**
 * 识别回调接口。 开发者可通过该接口获得语音识别状态通知，并获取识别结果。
 */
public interface RecognizerListener {
	/**
	 * 开始录音回调。
	 */
	void onBegin();
	
	/**
	 * 停止录音回调。
	 */
	void onEnd();
	
	/**
	 * 音量变化回调。 在录音过程中，回调音频的音量。
	 * 
	 * @param volume -音量大小
	 */
	void onVolumeChanged(int volume);
	
	/**
	 * 识别结果回调。
	 * 
	 * @param results -听写结果
	 * @param isLast  -是否为最后一条结果
	 */
	void onResult(RecognizerResult results, boolean isLast);
	
	/**
	 * 错误回调。 错误码：{@link SpeechError#getErrorCode()}。
	 * 
	 * @param error -错误信息。
	 */
	void onError(SpeechError error);
	
	/**
	 * 扩展事件回调。
	 * 
	 * @param eventType -事件类型
	 * @param arg1      -保留字段
	 * @param arg2      -保留字段
	 * @param obj       -扩展数据
	 */
	void onEvent(int eventType, int arg1, int arg2, String obj);
}
