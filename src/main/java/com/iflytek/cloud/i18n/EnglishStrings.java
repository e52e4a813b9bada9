/*
 * Holds the English texts of the SDK's dialogs, status hints and errors as four parallel tables,
 * where a string is found by its position alone. Every index in use must mean the same thing here
 * as in the other locale tables; index 7, for example, is the text SpeechError.TEXT_INVALID_PARAM
 * selects. Entries are therefore replaced in place and never inserted or removed.
 */
package com.iflytek.cloud.i18n;

/**
 * en_US tables, in the same order and of the same lengths as ChineseStrings; LocaleStrings reads
 * them when the locale is Locale.US, and its setters change them at runtime.
 */
public class EnglishStrings {
    /**
     * Entry 0 contains HTML markup rather than plain text. Entries 12 and 13 repeat the same tips,
     * but 13 leaves out the fourth tip and ends with a newline.
     */
    public static String[] NOTICE_TEXTS = {
            "Speech technology by <a href=\"http://help.speech.example/msc/help.html\">Example Tech</a> ",
            "http://help.speech.example/msc/help.html",
            "Got it",
            "Details",
            "Cancel",
            "Done",
            "Settings",
            "More",
            "Speak again",
            "Retry",
            "Play recording",
            "Get the result again",
            "1. Speak at a moderate pace\n2. Keep about 10 cm from the microphone\n3. Use it in a fairly quiet place\n4. You can say several sentences at once",
            "1. Speak at a moderate pace\n2. Keep about 10 cm from the microphone\n3. Use it in a fairly quiet place\n"
    };

    /**
     * Eight short status strings; entry 5 repeats the error-code label that ERROR_LABELS also
     * holds at index 0.
     */
    public static String[] HINT_TEXTS = {
            "Help",
            "Connecting to the server...",
            "Listening",
            "Recognizing",
            "Fetching audio...",
            "Error code",
            "Example Tech speech synthesis",
            "Uploading data"
    };

    /**
     * Slot 0 stays empty because getError and setError skip index 0; messages start at 1.
     */
    public static String[] ERROR_TEXTS = {
            "",
            "No network connection",
            "Network connection timed out",
            "Network connection error",
            "No valid permission set",
            "The result cannot be parsed",
            "Cannot connect to the service, please check the network",
            "Invalid parameter",
            "Unknown error",
            "Failed to start recording",
            "No matching result",
            "You don't seem to have said anything",
            "Unsupported encoding",
            "No valid text",
            "Cannot read or write the file",
            "Audio playback error",
            "Out of memory",
            "Text too long",
            "User verification failed",
            "The network is busy, please wait",
            "Uploaded data is malformed",
            "No valid grammar file found",
            "Local resource not found",
            "Invalid user name",
            "Wrong password",
            "Unauthorized speech application",
            "No browser is installed; install one to view this",
            "Synthesis was interrupted"
    };

    /**
     * Indexed by LABEL_ERROR_CODE_INDEX and LABEL_UNKNOWN_ERROR_INDEX.
     */
    public static String[] ERROR_LABELS = {
            "Error code",
            "Unknown error"
    };
}
