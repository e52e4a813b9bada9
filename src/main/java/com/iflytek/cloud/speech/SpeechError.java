/*
 * Pairs a numeric error code with a position in the locale error tables rather than with fixed
 * text. The same error object therefore reads in whichever language LocaleStrings has selected at
 * the moment it is printed.
 */
package com.iflytek.cloud.speech;

import com.iflytek.cloud.i18n.LocaleStrings;

/**
 * 错误信息类。<br>
 * An error of a session: its code ({@link SpeechErrorCodes}) and which text of
 * LocaleStrings.getError describes it; the description is read in the current UI language each
 * time it is asked for.
 */
public class SpeechError {

    /*
     * Indexes of LocaleStrings.getError (the order of ChineseStrings.ERROR_TEXTS) that the
     * sessions report.
     */
    /** 无效的参数 */
    public static final int TEXT_INVALID_PARAM = 7;
    /** 启动录音失败 */
    public static final int TEXT_RECORD_FAILED = 9;
    /** 没有匹配的结果 */
    public static final int TEXT_NO_MATCH = 10;
    /** 您好像没有说话哦 */
    public static final int TEXT_NO_SPEECH = 11;
    /** 无法支持的编码格式 */
    public static final int TEXT_BAD_ENCODING = 12;
    /** 无有效的文本信息 */
    public static final int TEXT_NO_TEXT = 13;
    /** 文本过长 */
    public static final int TEXT_TOO_LONG = 17;
    /** 上传数据格式不正确 */
    public static final int TEXT_BAD_UPLOAD_DATA = 20;

    private final int errorCode;
    /**
     * Not range-checked here. It must be one of the positions shared by all the error tables, as
     * the constants above are.
     */
    private final int textIndex;

    /**
     * @param errorCode 错误码。
     * @param textIndex 错误描述在LocaleStrings.getError中的下标。
     */
    public SpeechError(int errorCode, int textIndex) {
        this.errorCode = errorCode;
        this.textIndex = textIndex;
    }

    /**
     * 获取错误码。
     * @return 错误码。
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 获取当前语言下的错误描述。
     * @return 错误描述。
     */
    public String getErrorDescription() {
        // Looked up afresh on every call, so a locale switch between creating the error and
        // showing it changes the text.
        return LocaleStrings.getError(textIndex);
    }

    /**
     * The description followed by the localized "error code" label and the code, for example
     * "您好像没有说话哦.(错误码:10001)".
     */
    @Override
    public String toString() {
        return getErrorDescription() + ".(" + LocaleStrings.getErrorLabel(LocaleStrings.LABEL_ERROR_CODE_INDEX)
                + ":" + errorCode + ")";
    }
}
