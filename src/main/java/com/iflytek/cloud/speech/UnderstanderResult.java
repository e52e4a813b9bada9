/*
 * Immutable holder of one semantic answer string. Nothing here parses or checks the JSON, so
 * getResultString returns exactly what was passed in.
 */
package com.iflytek.cloud.speech;

/**
 * 语义理解结果类。<br>
 * One understanding result: the JSON text of the semantic answer ("rc" 0 when the text was
 * understood, with "service", "operation", "semantic" slots and an "answer"; "rc" 4 when not).
 */
public class UnderstanderResult {

    private final String resultString;

    public UnderstanderResult(String resultString) {
        this.resultString = resultString;
    }

    /**
     * 获取语义结果。
     * @return 结果的JSON字符串。
     */
    public String getResultString() {
        return resultString;
    }
}
