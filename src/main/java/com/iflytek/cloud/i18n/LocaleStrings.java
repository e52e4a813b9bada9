/*
 * Resolves UI strings for the active language by choosing one of three parallel table classes and
 * indexing into it. One static locale, Locale.CHINA by default, is shared by all callers and read
 * on every call, so text fetched before setLocale keeps its old language. Getters check bounds
 * against the chosen table and fall back instead of throwing. Setters overwrite that table's
 * shared entry in place.
 */
package com.iflytek.cloud.i18n;

import android.text.TextUtils;

import java.util.Locale;

public class LocaleStrings {
    /**
     * 提示信息String数组下标。
     */
    public static final int TECH_NOTICE_INDEX = 0;//技术说明
    public static final int HELP_URL_INDEX = 1; //帮助链接
    public static final int KNOWN_INDEX = 2; //"知道了"
    public static final int DETAIL_INDEX = 3; //"详细"
    public static final int CANCEL_INDEX = 4; //"取消"
    public static final int DONE_INDEX = 5; //"说完了"
    public static final int SETTINGS_INDEX = 6; //"设置"
    public static final int MORE_INDEX = 7; //"更多"
    public static final int SPEAK_AGAIN_INDEX = 8; //"重新说话"
    public static final int RETRY_INDEX = 9; //"重试"
    public static final int PLAYBACK_INDEX = 10;  //"录音回放"
    public static final int REFETCH_INDEX = 11; //"重新获取结果"
    public static final int HINT_LONG_INDEX = 12; //"长提示"
    public static final int HINT_SHORT_INDEX = 13; //"短提示"

    /*
     * 各个界面标题和Label的文字描述下标。
     */
    public static final int HELP_TITLE_INDEX = 0; //使用帮助
    /**
     * These hint indexes overlap numerically with the notice indexes above, so each constant must
     * go to its own getter: getHint(1) is the connecting text, while getNotice(1) is the help
     * link.
     */
    public static final int CONNECTING_INDEX = 1; //正在连接服务...
    public static final int LISTENING_INDEX = 2; //"倾听中"
    public static final int RECOGNIZING_INDEX = 3; //"识别中"
    public static final int FETCHING_AUDIO_INDEX = 4; //"正在获取音频..."
    public static final int ERROR_CODE_TITLE_INDEX = 5; //"错误码"
    public static final int TTS_TITLE_INDEX = 6; //语音合成
    public static final int UPLOADING_INDEX = 7; //"上传数据中"

    /**
     *  Label Strings数组下标。
     */
    public static final int LABEL_ERROR_CODE_INDEX = 0;
    /**
     * Read through getErrorLabel; getError also uses LABEL_UNKNOWN_ERROR_INDEX as its fallback.
     */
    public static final int LABEL_UNKNOWN_ERROR_INDEX = 1;

    /**
     * Because setLocale admits only three values, the getters' two checks plus the Chinese default
     * cover every reachable state.
     */
    private static Locale currentLocale = Locale.CHINA;

    private LocaleStrings(){}

    /**
     * @return 当前语言。
     */
    public static String getLocale(){
        // Returns the Locale string form, for example "zh_CN" by default or "en_US" after
        // setLocale(Locale.US).
        return currentLocale.toString();
    }

    /**
     * 获取当前语言下的提示文字。
     * @param index 提示信息String数组下标，及提示信息的ID。
     * @return 提示文字。
     */
    public static String getHint(int index){
        String[] texts = ChineseStrings.HINT_TEXTS;
        if(currentLocale.equals(Locale.US)){
            texts = EnglishStrings.HINT_TEXTS;
        } else if(currentLocale.equals(Locale.TRADITIONAL_CHINESE)){
            texts = TraditionalChineseStrings.HINT_TEXTS;
        }

        // Bounds are checked against whichever table was chosen, so an index past the end, such as
        // 8 against the eight Chinese hints, yields an empty string rather than an exception.
        return (index >= 0 && index < texts.length) ? texts[index] : "";
    }

    /**
     * 设置当前语言下提示文字的值。
     * @param index 提示信息String数组下标，及提示信息的ID。
     * @param text 修改后的提示信息的值。
     */
    public static void setHint(int index, String text){
        String[] texts = ChineseStrings.HINT_TEXTS;
        if(currentLocale.equals(Locale.US)){
            texts = EnglishStrings.HINT_TEXTS;
        } else if(currentLocale.equals(Locale.TRADITIONAL_CHINESE)){
            texts = TraditionalChineseStrings.HINT_TEXTS;
        }

        if(index >= 0 && index < texts.length){
            // The write lasts for the life of the process and reaches every later getHint in this
            // language only; out-of-range indexes are silently ignored.
            texts[index] = text;
        }
    }

    /**
     * 设置UI的语言环境
     * @param locale 语言环境。当前支持en_US(美国英文)，zh_CN(中国简体中文)，zh_TW(中国繁体中文)。
     */
    public static void setLocale(Locale locale){
        // Null or unsupported locales, such as Locale.UK or the language-only Locale.CHINESE, are
        // ignored and the previous locale stays.
        if(locale != null && (locale.equals(Locale.US) || locale.equals(Locale.CHINA) || locale.equals(Locale.TRADITIONAL_CHINESE))){
            currentLocale = locale;
        }
    }

    /**
     * 校验语言设置是否正确，返回指定的校验结果。
     * @param locale 指定的语言。
     * @return true：正在使用指定语言；false：没有使用该语言。
     */
    public static boolean isCurrentLocale(String locale){
        locale = locale == null? "" : locale.trim();
        // An exact case-insensitive match wins; otherwise both sides must count as Chinese. With
        // zh_CN active, "zh" and null return true, while with zh_TW active "zh" returns false.
        return currentLocale.toString().equalsIgnoreCase(locale) ? true : isChineseLocale(locale) && isChineseLocale(currentLocale.toString());
    }

    /**
     * 获取当前语言下提示说明文字。
     * @param index 提示说明文字的ID。
     * @return 提示说明文字。
     */
    public static String getNotice(int index){
        String[] notices = ChineseStrings.NOTICE_TEXTS;
        if(currentLocale.equals(Locale.US)){
            notices = EnglishStrings.NOTICE_TEXTS;
        } else if(currentLocale.equals(Locale.TRADITIONAL_CHINESE)){
            notices = TraditionalChineseStrings.NOTICE_TEXTS;
        }

        return (index >= 0 && index < notices.length) ? notices[index] : "";
    }

    /**
     * 设置当前语言下提示说明文字的值。
     * @param index 提示说明文字的ID。
     * @param text 提示说明文字。
     */
    public static void setNotice(int index, String text){
        String[] notices = ChineseStrings.NOTICE_TEXTS;
        if(currentLocale.equals(Locale.US)){
            notices = EnglishStrings.NOTICE_TEXTS;
        } else if(currentLocale.equals(Locale.TRADITIONAL_CHINESE)){
            notices = TraditionalChineseStrings.NOTICE_TEXTS;
        }

        if(index >= 0 && index < notices.length){
            notices[index] = text;
        }
    }

    private static boolean isChineseLocale(String locale){
        // An empty string counts as Chinese, alongside "zh_CN" and "zh" in any case; "zh_TW" does
        // not.
        return TextUtils.isEmpty(locale) || Locale.CHINA.toString().equalsIgnoreCase(locale) || Locale.CHINESE.toString().equalsIgnoreCase(locale);
    }

    /**
     * 获取当前语言下的错误描述文字。
     * @param index 错误描述文字的ID。
     * @return 提示的错误描述文字。
     */
    public static String getError(int index){
        String[] errors = ChineseStrings.ERROR_TEXTS;
        if(currentLocale.equals(Locale.US)){
            errors = EnglishStrings.ERROR_TEXTS;
        } else if(currentLocale.equals(Locale.TRADITIONAL_CHINESE)){
            errors = TraditionalChineseStrings.ERROR_TEXTS;
        }

        // Index 0 and any out-of-range index fall back to the current language's unknown-error
        // label instead of an empty string; for example, getError(28) with the 28 Chinese entries
        // returns that label.
        return (index > 0 && index < errors.length) ? errors[index] : getErrorLabel(LABEL_UNKNOWN_ERROR_INDEX);
    }

    /**
     * 设置当前语言下错误描述文字的值。
     * @param index 错误描述文字的ID。
     * @param text 错误描述文字。
     */
    public static void setError(int index, String text){
        String[] errors = ChineseStrings.ERROR_TEXTS;
        if(currentLocale.equals(Locale.US)){
            errors = EnglishStrings.ERROR_TEXTS;
        } else if(currentLocale.equals(Locale.TRADITIONAL_CHINESE)){
            errors = TraditionalChineseStrings.ERROR_TEXTS;
        }

        if(index > 0 && index < errors.length){
            errors[index] = text;
        }
    }

    /**
     * 获取当前语言下的标签名称。
     * @param index 标签名称的ID。
     * @return 当前语言下的标签名称。
     */
    public static String getErrorLabel(int index) {
        String[] labels = ChineseStrings.ERROR_LABELS;
        if (currentLocale.equals(Locale.US)) {
            labels = EnglishStrings.ERROR_LABELS;
        } else if (currentLocale.equals(Locale.TRADITIONAL_CHINESE)) {
            labels = TraditionalChineseStrings.ERROR_LABELS;
        }

        // Unlike getError, an out-of-range label index yields an empty string.
        return (index >= 0 && index < labels.length) ? labels[index] : "";
    }
}
