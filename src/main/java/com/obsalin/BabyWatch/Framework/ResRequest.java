package com.obsalin.BabyWatch.Framework;

import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request and its outcome, filled by ResManager and the models.
 */
public class ResRequest {

    public enum ResRequestMethod { Get, Post }

    public enum ResRequestState { Getting, GettingSuccess, GettingFail, Finish }

    public String requestUrl;
    // The timeout is in milliseconds.
    public long requestTimeout;
    public Map<String, String> requestParams;
    public ResRequestMethod requestMethod = ResRequestMethod.Get;
    public ResRequestState state;
    public int finishCode;
    public String respData;
    public Map<String, Object> respDataClassMap = new HashMap<>();
}
