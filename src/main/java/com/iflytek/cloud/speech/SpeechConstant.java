/*
 * String keys for the parameters that modules accept through setParameter and getParameter,
 * grouped for synthesis, recognition, recording, internal and session use. Only the key names are
 * fixed here; the values each key takes and how it is applied are decided by the modules that read
 * them. UnderstandSession uses NLP_VERSION and RESULT_TYPE to preset "2.0" and "json".
 * SpeechUnderstanderWrapper sets the same two keys as literals, along with an "asr_sch" key that
 * has no constant here. Changing a value here would stop it matching those literal keys.
 */
package com.iflytek.cloud.speech;

/**
 * 参数合集类。
 */
public class SpeechConstant{
	
	/**
	 * Private so the class serves only as a namespace of constants and cannot be instantiated from
	 * outside.
	 */
	private SpeechConstant(){}

	// fields , TTS 
	/**合成音量。
	 */
	public static final String VOLUME = "volume";
	/**背景音乐。
	 */
	public static final String BACKGROUND_SOUND = "background_sound";
	/**播放的音频流类型。
	 */
	public static final String STREAM_TYPE = "stream_type";
	/**合成音频的播放速度。
	 */
	public static final String SPEED = "speed";
	/**合成音频的音调。
	 */
	public static final String PITCH = "pitch";
	
	/**播放合成音频时是否请求音频焦点。 */
	public static final String REQUEST_AUDIO_FOCUS = "request_audio_focus";
	
	
	//合成音频保存路径
	public static final String TTS_AUDIO_PATH = "tts_audio_path";
	
	//合成发音人
	public static final String VOICE_NAME = "voice_name";
	
	
	// fields , ASR
	/**输出结果的类型
	 */
	public static final String RESULT_TYPE = "result_type";
	
	/**听写结果是否带标点。
	 */
	public static final String ASR_PTT= "asr_ptt";

	/**返回的nbest候选结果数
	 */
	public static final String ASR_NBEST = "asr_nbest";
	/**返回的wbest候选结果数
	 */
	public static final String ASR_WBEST = "asr_wbest";

	/**语义能力版本。
	 */
	public static final String NLP_VERSION = "nlp_version";

	/**用户切换领域
	 */
	public static final String SCN = "scn";

	/**设置搜索区域
	 */
	public static final String SEARCH_AREA = "search_area";
	
	// fields , setting
	/**设置录音保存路径。
	 */
	public static final String ASR_AUDIO_PATH = "asr_audio_path";
		

	// fields , Recorder
	/**音频采样率。
	 */
	public static final String SAMPLE_RATE = "sample_rate";

	/**音频格式。
	 */
	public static final String AUDIO_FORMAT = "audio_format";
	
	/**音频来源。
	 */
	public static final String AUDIO_SOURCE = "audio_source";
	
	/**录音时前端点超时时长。
	 */
	public static final String VAD_BOS = "vad_bos";
	

	/**录音时后端点超时时长。
	 */
	public static final String VAD_EOS = "vad_eos";

	/**音频采集会话超时时长。 
	 */
	public static final String SPEECH_TIMEOUT = "speech_timeout";

	// field , Internal
	/**本地参数
	 */
	public static final String PARAMS = "params";
	
	/**语音应用appid。 
	 */
	public static final String APP_ID = "appid";
	/**网络连接超时时长。
	 * */
	public static final String TIMEOUT = "timeout";
	/**wap代理
	 */
	public static final String WAP_PROXY = "wap_proxy";

	/**合成缓冲时间
	 */
	public static final String TTS_BUFFER_TIME = "tts_buffer_time";
	/**识别语种
	 */
	public static final String LANGUAGE = "language";
	/**识别口音
	 */
	public static final String ACCENT = "accent";
	/**识别领域
	 */
	public static final String DOMAIN = "domain";
	
	/**在线语法
	 */
	public static final String CLOUD_GRAMMAR = "cloud_grammar";

	// field , Session
	/**业务主题
	 */
	public static final String SUBJECT = "subject";
	/**上传数据类型
	 */
	public static final String DATA_TYPE = "data_type";
	
}
