/*
 * Plain holder of the logged-in user's id, name, phone, token and head image, with one getter and
 * one setter per field and no checks.
 */
package com.obsalin.BabyWatch.Model.User;

/**
 * The logged-in user. Every field starts as "", so a missing value never reads as null.
 */
public class UserInfo {

    private String id = "";
    private String name = "";
    private String phone = "";
    /**
     * ResManager sends this as the token parameter of each request whenever it is neither null nor
     * empty.
     */
    private String token = "";
    private String headImage = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getToken() {
        return token;
    }

    /**
     * null is accepted and replaces the empty default.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getHeadImage() {
        return headImage;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }
}
