/*
 * Holds the logged-in user in memory and mirrors it to preferences as JSON, so the constructor can
 * restore it after a restart. Each request method packs its form fields into a map and posts it
 * under the user path. Login and SMS login share one callback that replaces the whole user, while
 * the modify calls patch a single field once the server accepts it. Every local change goes
 * through saveCurrentUserInfo, which writes first and then emits, so subscribers reading the
 * getter see the new values.
 */
package com.obsalin.BabyWatch.Model.User;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Base.BaseModel;
import com.obsalin.BabyWatch.Utility.LocalUtil.SharedPreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * The current user, kept as JSON under "current_user" so the saved token survives a restart.
 * Every change to it emits on currentUserInfoChangedEvent.
 */
public class UserModel extends BaseModel {

    /**
     * Emits 0 after each save, a value that carries nothing, so subscribers re-read
     * getCurrentUserInfo. Being a PublishSubject, it does not replay, so a late subscriber misses
     * earlier changes.
     */
    public PublishSubject<Integer> currentUserInfoChangedEvent = PublishSubject.create();

    /**
     * Loaded once by the constructor, swapped whole by a login reply and otherwise edited in place
     * by the modify and logout calls.
     */
    private UserInfo currentUserInfo;

    /**
     * Stores the user and token of a login or SMS login reply.
     */
    private final Action1<JSONObject> saveLoginUser = new Action1<JSONObject>() {
        @Override
        public void call(JSONObject jsonObj) {
            // The reply keeps the token at the top level beside the "user" object, not inside it.
            JSONObject user = jsonObj.getJSONObject("user");
            // A fresh object rather than edits to the old one, so no value of a previous user
            // carries over beyond the five fields set here.
            UserInfo userInfo = new UserInfo();
            userInfo.setId(user.getString("id"));
            userInfo.setName(user.getString("name"));
            userInfo.setPhone(user.getString("phone"));
            userInfo.setHeadImage(user.getString("headimage"));
            userInfo.setToken(jsonObj.getString("token"));
            currentUserInfo = userInfo;
            saveCurrentUserInfo();
        }
    };

    public UserModel() {
        String json = SharedPreferenceUtil.getString("current_user", "");
        // The stored JSON is what saveCurrentUserInfo wrote; a first run finds "" and starts from
        // a blank user.
        currentUserInfo = TextUtils.isEmpty(json) ? new UserInfo() : JSON.parseObject(json, UserInfo.class);
    }

    /**
     * Never null. The token is "" while nobody is logged in.
     */
    public UserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    private void saveCurrentUserInfo() {
        SharedPreferenceUtil.commitString("current_user", JSON.toJSONString(currentUserInfo));
        currentUserInfoChangedEvent.onNext(0);
    }

    private Observable<ResManager.Event> request(ResRequest rr, String path, Map<String, String> params, Action1<JSONObject> onSuccess) {
        // Every user call is a POST to the user base URL plus path; onSuccess is null for calls
        // that store nothing locally.
        return request(rr, "https://api.example/user/" + path, ResRequest.ResRequestMethod.Post, params, onSuccess);
    }

    /**
     * password comes 3DES-encrypted (key A) from the caller.
     */
    public Observable<ResManager.Event> requestResLogin(final ResRequest rr, String phone, String password, String did, String factoryType) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("did", did);
        params.put("factory", factoryType);
        // Passing saveLoginUser makes the reply's user and token the current user.
        return request(rr, "login", params, saveLoginUser);
    }

    /**
     * Stores nothing: the screen goes back to login with phone and password filled in.
     */
    public Observable<ResManager.Event> requestResRegist(final ResRequest rr, String phone, String pwd, String userName,
                                                         String headImageUrl, String smsCode) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", pwd);
        params.put("name", userName);
        params.put("headimage", headImageUrl);
        params.put("smscode", smsCode);
        return request(rr, "regist", params, null);
    }

    /**
     * phone comes 3DES-encrypted from the caller; type "1" register, "2" modify phone, "4" SMS
     * login.
     */
    public Observable<ResManager.Event> requestResGetMsmCode(final ResRequest rr, String phone, String type) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("type", type);
        // No callback: the code only gets sent, and nothing is kept here.
        return request(rr, "getsmscode", params, null);
    }

    public Observable<ResManager.Event> requestResSmsCodeLogin(final ResRequest rr, String phone, String smsCode, String did) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("smscode", smsCode);
        params.put("did", did);
        // Same callback as password login, so both replies must have the same shape.
        return request(rr, "smslogin", params, saveLoginUser);
    }

    /**
     * password comes 3DES-encrypted (key B) from the caller.
     */
    public Observable<ResManager.Event> requestResResetPwd(final ResRequest rr, String phone, String smsCode, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("smscode", smsCode);
        params.put("password", password);
        return request(rr, "resetpwd", params, null);
    }

    /**
     * The token is forgotten once Finish is reached, whatever the answer. The phone stays for the
     * next login.
     */
    public Observable<ResManager.Event> requestResLogout(final ResRequest rr) {
        return request(rr, "logout", new HashMap<String, String>(), null).doOnNext(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                // Blanking only the token keeps id, name and head image as well, so
                // getCurrentUserInfo is still never null.
                if (rr.state == ResRequest.ResRequestState.Finish) {
                    currentUserInfo.setToken("");
                    saveCurrentUserInfo();
                }
            }
        });
    }

    public Observable<ResManager.Event> requestResModifyNickname(final ResRequest rr, final String name) {
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        return request(rr, "modifyname", params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObj) {
                // The local name is the value that was sent, not one read from the reply, and it
                // changes only in the success callback.
                currentUserInfo.setName(name);
                saveCurrentUserInfo();
            }
        });
    }

    public Observable<ResManager.Event> requestResModifyHeadImage(final ResRequest rr, final String headImageUrl) {
        Map<String, String> params = new HashMap<>();
        params.put("headimage", headImageUrl);
        return request(rr, "modifyheadimage", params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObj) {
                // As with the nickname, the sent URL is stored once the server accepts it.
                currentUserInfo.setHeadImage(headImageUrl);
                saveCurrentUserInfo();
            }
        });
    }

    /**
     * phone is sent plain.
     */
    public Observable<ResManager.Event> requestResModifyPhone(final ResRequest rr, final String phone, String smsCode) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("smscode", smsCode);
        return request(rr, "modifyphone", params, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObj) {
                // The plain phone sent here is what gets stored, so later reads of getPhone give
                // the new number.
                currentUserInfo.setPhone(phone);
                saveCurrentUserInfo();
            }
        });
    }

    /**
     * Both passwords are sent as given (the protocol wants them 3DES-encrypted with key A).
     * Nothing changes locally.
     */
    public Observable<ResManager.Event> requestResModifyPassword(final ResRequest rr, String oldPassword, String newPassword) {
        Map<String, String> params = new HashMap<>();
        params.put("oldpassword", oldPassword);
        params.put("newpassword", newPassword);
        return request(rr, "modifypwd", params, null);
    }
}
