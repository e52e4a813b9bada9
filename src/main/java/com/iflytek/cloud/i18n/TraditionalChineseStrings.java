/*
 * Holds the Traditional Chinese texts as four tables that must stay parallel, position for
 * position, to the other locales. A SpeechError index such as TEXT_NO_MATCH (10) selects the same
 * meaning in every language, here 沒有符合的結果. Only the strings may change; their order and counts are
 * shared.
 */
package com.iflytek.cloud.i18n;

/**
 * zh_TW tables, in the same order and of the same lengths as ChineseStrings; LocaleStrings reads
 * them when the locale is Locale.TRADITIONAL_CHINESE, and its setters change them at runtime.
 */
public class TraditionalChineseStrings {
    /**
     * Entry 0 holds HTML markup. Entries 12 and 13 are the same tips, but 13 drops the fourth one
     * and ends in a newline.
     */
    public static String[] NOTICE_TEXTS = {
            "語音核心技術由 <a href=\"http://help.speech.example/msc/help.html\">示例科技</a>提供 ",
            "http://help.speech.example/msc/help.html",
            "知道了",
            "詳細",
            "取消",
            "說完了",
            "設定",
            "更多",
            "重新說話",
            "重試",
            "錄音回放",
            "重新取得結果",
            "1.請保持語速適中\n2.距離麥克風10公分左右\n3.請在相對安靜環境下使用\n4.一次可以說幾句話哦",
            "1.請保持語速適中\n2.距離麥克風10公分左右\n3.請在相對安靜環境下使用\n"
    };

    /**
     * Entry 5 is the same error-code label that ERROR_LABELS holds at index 0.
     */
    public static String[] HINT_TEXTS = {
            "使用說明",
            "正在連接伺服器...",
            "聆聽中",
            "辨識中",
            "正在取得音訊...",
            "錯誤碼",
            "示例科技語音合成",
            "正在上傳資料"
    };

    /**
     * Slot 0 stays empty because getError and setError skip index 0; messages start at 1.
     */
    public static String[] ERROR_TEXTS = {
            "",
            "沒有偵測到網路",
            "網路連線逾時",
            "網路連線發生異常",
            "未設定有效權限",
            "無法解析的結果",
            "無法連接服務,請檢查網路",
            "無效的參數",
            "發生未知錯誤",
            "啟動錄音失敗",
            "沒有符合的結果",
            "您好像沒有說話哦",
            "無法支援的編碼格式",
            "無有效的文字資訊",
            "無法讀寫檔案",
            "播放音訊錯誤",
            "記憶體不足",
            "文字過長",
            "使用者驗證失敗",
            "網路繁忙，請稍候",
            "上傳資料格式不正確",
            "未找到有效的語法檔案",
            "無法找到本機資源",
            "無效的使用者名稱",
            "密碼錯誤",
            "未經授權的語音應用",
            "系統未安裝瀏覽器，請安裝後再查看",
            "合成被打斷"
    };

    /**
     * Indexed by LABEL_ERROR_CODE_INDEX and LABEL_UNKNOWN_ERROR_INDEX.
     */
    public static String[] ERROR_LABELS = {
            "錯誤碼",
            "發生未知錯誤"
    };
}
