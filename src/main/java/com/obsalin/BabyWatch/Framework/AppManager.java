/*
 * Builds, once at process start, a single object that owns the HTTP layer, the SQLite helper and
 * one instance of each model, and hands them out through getInstance(). ResManager and the models
 * reach one another only through this object, so they all see the same current user, current watch
 * and caches. Nothing is created lazily: every getter returns the field set during init. Before
 * init, getInstance() returns null and any call on it fails.
 */
package com.obsalin.BabyWatch.Framework;

import android.content.Context;

import com.obsalin.BabyWatch.Model.Call.CallModel;
import com.obsalin.BabyWatch.Model.Chat.ChatModel;
import com.obsalin.BabyWatch.Model.Contacts.ContactsModel;
import com.obsalin.BabyWatch.Model.Map.MapModel;
import com.obsalin.BabyWatch.Model.Shared.ConfigState;
import com.obsalin.BabyWatch.Model.Study.StudyModel;
import com.obsalin.BabyWatch.Model.User.UserModel;
import com.obsalin.BabyWatch.Model.WatchManager.WatchManagerModel;
import com.obsalin.BabyWatch.Model.WatchSkin.WatchSkinModel;

/**
 * The single holder of the network layer, the database and every model.
 */
public class AppManager {

    private static AppManager instance;

    private ResManager resManager;
    private DataBase dataBase;
    private UserModel userModel;
    private WatchManagerModel watchManagerModel;
    private ContactsModel contactsModel;
    private CallModel callModel;
    private ChatModel chatModel;
    private MapModel mapModel;
    private ConfigState configState;
    private StudyModel studyModel;
    private WatchSkinModel watchSkinModel;

    /**
     * The instance is set first: the models reach each other (and ResManager reaches the user
     * model) through getInstance() while they are being built.
     */
    public static void init(Context context) {
        // Because the instance is assigned before anything is built, a constructor that calls
        // getInstance() gets this half-filled object, and fields not yet set read as null; a model
        // must not use a later model from its constructor.
        instance = new AppManager();
        // ResManager is built first because every model's requests go through it.
        instance.resManager = new ResManager();
        // SQLiteOpenHelper only keeps the context here; the file is opened, and created if needed,
        // on first use.
        instance.dataBase = new DataBase(context);
        instance.userModel = new UserModel();
        instance.watchManagerModel = new WatchManagerModel();
        instance.contactsModel = new ContactsModel();
        instance.callModel = new CallModel();
        instance.chatModel = new ChatModel();
        instance.mapModel = new MapModel();
        instance.configState = new ConfigState();
        instance.studyModel = new StudyModel();
        // Its constructor starts the watch config requests.
        instance.watchSkinModel = new WatchSkinModel(context);
    }

    /**
     * Null until BabyWatchApplication.onCreate has run init(); a second init() would replace every
     * model with a fresh one.
     */
    public static AppManager getInstance() {
        return instance;
    }

    public ResManager getResManager() {
        return resManager;
    }

    public DataBase getDataBase() {
        return dataBase;
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public WatchManagerModel getWatchManagerModel() {
        return watchManagerModel;
    }

    public ContactsModel getContactsModel() {
        return contactsModel;
    }

    public CallModel getCallModel() {
        return callModel;
    }

    public ChatModel getChatModel() {
        return chatModel;
    }

    public MapModel getMapModel() {
        return mapModel;
    }

    public ConfigState getConfigState() {
        return configState;
    }

    public StudyModel getStudyModel() {
        return studyModel;
    }

    public WatchSkinModel getWatchSkinModel() {
        return watchSkinModel;
    }
}
