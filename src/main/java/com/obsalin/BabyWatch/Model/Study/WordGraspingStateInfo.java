/*
 * Parses one book's word-mastery entry into read-only counts and detail texts; the book number is
 * not kept here but serves as StudyModel's map key.
 */
package com.obsalin.BabyWatch.Model.Study;

import com.alibaba.fastjson.JSONObject;

/**
 * Word mastery of one book: words in total, recited and grasped, with detail texts.
 */
public class WordGraspingStateInfo {

    private int wordCount;
    private int reciteCount;
    private String reciteDetail;
    private int graspingCount;
    private String graspingDetail;

    public WordGraspingStateInfo(JSONObject jsonObj) {
        // Missing counts read as 0 and missing detail texts as null; the counts are not checked
        // against each other.
        wordCount = jsonObj.getIntValue("wordcount");
        reciteCount = jsonObj.getIntValue("recitecount");
        reciteDetail = jsonObj.getString("recitedetail");
        graspingCount = jsonObj.getIntValue("graspingcount");
        graspingDetail = jsonObj.getString("graspingdetail");
    }

    public int getWordCount() {
        return wordCount;
    }

    public int getReciteCount() {
        return reciteCount;
    }

    public String getReciteDetail() {
        return reciteDetail;
    }

    public int getGraspingCount() {
        return graspingCount;
    }

    public String getGraspingDetail() {
        return graspingDetail;
    }
}
