/*
 * Holds one watch contact with its phone, name, short number and three permission flags. The flags
 * map to the digits 1, 2 and 3: the JSON constructor reads them from a "type" string and getType
 * writes them back as a comma-separated list, which ContactsModel sends when saving. The
 * no-argument constructor gives the defaults for a contact not yet saved.
 */
package com.obsalin.BabyWatch.Model.Contacts;

import com.alibaba.fastjson.JSONObject;

public class ContactsInfo {

    /**
     * Sentinel id for an unsaved contact; ContactsModel returns a fresh default for it and, on
     * save, swaps it for the server's id.
     */
    public static final String CONTACTS_ID_NEW_CONTACTS = "-1";

    private String id;
    private String phone;
    private String name;
    private String shortNumber;
    private boolean isHaveAuthorityEmergency;
    private boolean isHaveAuthorityNormal;
    private boolean isHaveAuthorityMonitor;

    /**
     * Defaults for a new contact: sentinel id, empty text fields, and only the normal permission
     * on.
     */
    public ContactsInfo() {
        setId(CONTACTS_ID_NEW_CONTACTS);
        setPhone("");
        setName("");
        setShortNumber("");
        setIsHaveAuthorityEmergency(false);
        setIsHaveAuthorityNormal(true);
        setIsHaveAuthorityMonitor(false);
    }

    /**
     * "type" must be present, since contains is called on it. Each flag is a substring test, so
     * "1,3" turns emergency and monitor on and leaves normal off.
     */
    public ContactsInfo(JSONObject jsonObj) {
        setId(jsonObj.getString("id"));
        setPhone(jsonObj.getString("phone"));
        setName(jsonObj.getString("name"));
        setShortNumber(jsonObj.getString("short_num"));
        String type = jsonObj.getString("type");
        setIsHaveAuthorityEmergency(type.contains("1"));
        setIsHaveAuthorityNormal(type.contains("2"));
        setIsHaveAuthorityMonitor(type.contains("3"));
    }

    /**
     * Copy used so edits to a contact do not reach the cached list until saved.
     */
    public ContactsInfo(ContactsInfo contactsInfo) {
        setId(contactsInfo.getId());
        setPhone(contactsInfo.getPhone());
        setName(contactsInfo.getName());
        setShortNumber(contactsInfo.getShortNumber());
        setIsHaveAuthorityEmergency(contactsInfo.isHaveAuthorityEmergency());
        setIsHaveAuthorityNormal(contactsInfo.isHaveAuthorityNormal());
        setIsHaveAuthorityMonitor(contactsInfo.isHaveAuthorityMonitor());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortNumber() {
        return this.shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public boolean isHaveAuthorityEmergency() {
        return this.isHaveAuthorityEmergency;
    }

    public void setIsHaveAuthorityEmergency(boolean isHaveAuthorityEmergency) {
        this.isHaveAuthorityEmergency = isHaveAuthorityEmergency;
    }

    public boolean isHaveAuthorityNormal() {
        return this.isHaveAuthorityNormal;
    }

    public void setIsHaveAuthorityNormal(boolean isHaveAuthorityNormal) {
        this.isHaveAuthorityNormal = isHaveAuthorityNormal;
    }


    public boolean isHaveAuthorityMonitor() {
        return this.isHaveAuthorityMonitor;
    }

    public void setIsHaveAuthorityMonitor(boolean isHaveAuthorityMonitor) {
        this.isHaveAuthorityMonitor = isHaveAuthorityMonitor;
    }

    /**
     * Builds the flag string in fixed order 1, 2, 3 with commas only between entries: emergency
     * plus monitor gives "1,3", no flags gives "".
     */
    public String getType() {
        String type = "";
        if (isHaveAuthorityEmergency()) {
            type = type.concat("1");
        }
        if (isHaveAuthorityNormal()) {
            if (!type.equals("")) {
                type = type.concat(",");
            }
            type = type.concat("2");
        }
        if (isHaveAuthorityMonitor()) {
            if (!type.equals("")) {
                type = type.concat(",");
            }
            type = type.concat("3");
        }
        return type;
    }
}
