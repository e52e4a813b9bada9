package com.iflytek.cloud.speech;

import android.content.Context;

import com.iflytek.cloud.speech.impl.SpeechRecognizerImpl;

/**
 * 语音识别类。
 */
public abstract class SpeechRecognizer extends com.iflytek.cloud.core.base.BaseModule{

	/**
	 * 识别器单例。
	 */
	private static SpeechRecognizer instance = null;
	
	protected SpeechRecognizer(Context context) {
		super(context);
	}

	/**
	 * 识别器单例。
	 *
	 * @return 识别实例。
	 */
	public static synchronized SpeechRecognizer getInstance(Context context) {
		// Created lazily under the class lock. The context is used only on the first call; later
		// calls return the existing instance.
		if (instance == null) {
			instance = new SpeechRecognizerImpl(context);
		}
		return instance;
	}

	/**
	 * 引擎实例。
	 * @return 引擎实例，未创建时为null。
	 */
	public static SpeechRecognizer peekInstance() {
		// Unsynchronized read; null until getInstance runs, and again after onDestroy clears it.
		return instance;
	}

	@Override
	public String getParameter(String key) {
		return super.getParameter(key);
	}
	
	/**
	 * 设置识别监听器。
	 * @param listener 监听器。
	 */
	public abstract void setListener(RecognizerListener listener);

	@Override
	public boolean setParameter(String key, String value) {
		return super.setParameter(key, value);
	}
	
	/**
	 * 写入音频数据。
	 *
	 * @param buffer 音频数据。
	 * @param arg2   偏移。
	 * @param arg3   buffer的有效字节数。
	 * @return true：写入数据成功；false：写入数据失败。
	 */
	public abstract boolean writeAudio(byte[]buffer,int arg2,int arg3);

	@Override
	public void cancel() {
		super.cancel();
	}

	@Override
	public boolean destroy() {
		return super.destroy();
	}

	/**
	 * 销毁时清除单例。
	 */
	@Override
	protected boolean onDestroy() {
		// Clearing the singleton lets the next getInstance build a fresh SpeechRecognizerImpl.
		synchronized (SpeechRecognizer.class) {
			if (instance == this) {
				instance = null;
			}
		}
		return true;
	}
	
    /**
     * 停止录音和识别。
     */
    public abstract void stop();
    
    /**
     * 获取当前的音量值。
     * @param needListening 未使用。
     * @return 始终返回0。
     */
    public int getVolumeLevel(boolean needListening) {
        // Always 0, whatever the argument.
        return 0;
    }
    
    /**
     * 获取当前录音的流处理状态。
     * @param needListening 未使用。
     * @return 始终返回0。
     */
    public int getRecordState(boolean needListening) {
        return 0;
    }

    /** 是否正在识别。
     * @return true：正在识别；false：没有识别。
     */
    public abstract boolean isListening();
}
