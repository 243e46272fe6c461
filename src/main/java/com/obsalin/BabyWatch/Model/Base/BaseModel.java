package com.obsalin.BabyWatch.Model.Base;

import com.alibaba.fastjson.JSON;

public class BaseModel {

    /**
     * The reply's "code" (10000 = success); -1 when the reply is missing, unparsable or has no
     * code.
     */
    public static int getResultCode(String respData) {
        try {
            Integer code = JSON.parseObject(respData).getInteger("code");
            return code == null ? -1 : code;
        } catch (Exception e) {
            return -1;
        }
    }
}
