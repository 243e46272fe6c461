/*
 * Parses one day's answer statistics from a study record and keeps them as a Serializable value
 * alongside StudyProgressInfo.
 */
package com.obsalin.BabyWatch.Model.Study;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * One day's answer statistics: word and answer counts, accuracy text such as "85%" and time spent
 * in seconds.
 */
public class AnswerStatisticsInfo implements Serializable {

    /**
     * A fixed id lets serialized copies be read back as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 4411023698417561307L;
    private int wordCount;
    private int answerCount;
    private String accuracy;
    private int timeout;

    public AnswerStatisticsInfo(JSONObject jsonObj) {
        // JSON keys differ from field names (words, answers, accuracy, timeout); missing numbers
        // read as 0 and a missing accuracy as null.
        wordCount = jsonObj.getIntValue("words");
        answerCount = jsonObj.getIntValue("answers");
        accuracy = jsonObj.getString("accuracy");
        timeout = jsonObj.getIntValue("timeout");
    }

    public int getWordCount() {
        return wordCount;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public int getTimeout() {
        return timeout;
    }
}
