package com.obsalin.BabyWatch.Model.Study;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * One day of a book's study. A placeholder day (no server record) has no answer statistics.
 */
public class StudyProgressInfo implements Serializable {

    private static final long serialVersionUID = -3150268374950215467L;
    private String studyTime;
    private String complete;
    private int book;
    private AnswerStatisticsInfo answerStatisticsInfo;

    public StudyProgressInfo() {
    }

    /**
     * The statistics come from the same object (words, answers, accuracy, timeout).
     */
    public StudyProgressInfo(JSONObject jsonObj) {
        setStudyTime(jsonObj.getString("date"));
        setComplete(jsonObj.getString("complete"));
        answerStatisticsInfo = new AnswerStatisticsInfo(jsonObj);
    }

    /**
     * "yyyy/MM/dd".
     */
    public String getStudyTime() {
        return studyTime;
    }

    public void setStudyTime(String studyTime) {
        this.studyTime = studyTime;
    }

    public String getComplete() {
        return complete;
    }

    public void setComplete(String complete) {
        this.complete = complete;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public AnswerStatisticsInfo getAnswerStatisticsInfo() {
        return answerStatisticsInfo;
    }
}
