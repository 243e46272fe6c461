/*
 * Parses one watch entry from the list reply and offers a copy constructor, so callers can edit
 * the relation on a copy and hand it back to the model.
 */
package com.obsalin.BabyWatch.Model.WatchManager;

import com.alibaba.fastjson.JSONObject;

/**
 * A watch bound to the current user, with the user's relation to the child.
 */
public class WatchInfo {

    private String id;
    private String name;
    private String productType;
    private boolean isAdmin;
    private String relation;

    public WatchInfo(JSONObject jsonObj) {
        id = jsonObj.getString("watchid");
        name = jsonObj.getString("name");
        productType = jsonObj.getString("product");
        // Only the value 1 means admin; 0, other numbers or a missing key give false.
        isAdmin = jsonObj.getIntValue("isadmin") == 1;
        relation = jsonObj.getString("relation");
    }

    public WatchInfo(WatchInfo watchInfo) {
        // The fields are strings and a boolean, so setRelation on the copy leaves the source's
        // relation unchanged.
        id = watchInfo.getId();
        name = watchInfo.getName();
        productType = watchInfo.getProductType();
        isAdmin = watchInfo.isAdmin();
        relation = watchInfo.getRelation();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProductType() {
        return productType;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }
}
