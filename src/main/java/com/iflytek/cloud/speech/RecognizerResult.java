/*
 * Immutable holder of one recognition answer, built by SpeechRecognizerImpl from the UTF-8 bytes
 * the session delivered and handed on to onResult.
 */
package com.iflytek.cloud.speech;

/**
 * 识别结果类。<br>
 * One recognition result as the session delivered it: JSON when result_type is "json" (with
 * asr_sch "1", the understanding of what was heard), the heard text when it is "plain".
 */
public class RecognizerResult {

    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    /**
     * 获取识别结果。
     * @return 结果字符串。
     */
    public String getResultString() {
        return resultString;
    }
}
