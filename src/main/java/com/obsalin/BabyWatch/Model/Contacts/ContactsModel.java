/*
 * Caches each watch's contact list in memory and keeps it in step with the server through three
 * requests: fetch, save and delete. Each request method fills a ResRequest, passes it to the
 * ResManager, and attaches a doOnNext handler that reacts to StateChanged events by reading
 * rr.state. On success it checks the result code, and for code 10000 rebuilds that watch's list in
 * the cache. Success and failure both leave rr in Finish with rr.finishCode telling the outcome.
 * Every cache write goes through setContactsInfoList, which emits on contactsInfoListChangedEvent
 * so subscribers can reload.
 */
package com.obsalin.BabyWatch.Model.Contacts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Base.BaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class ContactsModel extends BaseModel {

    /**
     * Maps a watch id to its contact list; reads hand out new lists, so callers never hold the
     * stored list itself.
     */
    private HashMap<String, List<ContactsInfo>> contactsInfoHashMap = new HashMap<>();

    /**
     * Emits 0 after each cache replacement; as a PublishSubject it delivers only events that occur
     * after a subscriber joins.
     */
    private PublishSubject<Integer> contactsInfoListChangedEvent = PublishSubject.create();

    /**
     * Replaces the whole list for the watch and then notifies, so listeners see the new list when
     * they call the getters.
     */
    private void setContactsInfoList(final String watchId, final List<ContactsInfo> contactsInfoList) {
        contactsInfoHashMap.put(watchId, contactsInfoList);
        contactsInfoListChangedEvent.onNext(0);
    }

    /**
     * Reads the current watch at call time; returns a new list, empty when nothing is cached,
     * whose elements are still the cached objects.
     */
    public List<ContactsInfo> getContactsInfoList() {
        List<ContactsInfo> resultList = new ArrayList<>();
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        List<ContactsInfo> list = contactsInfoHashMap.get(watchId);
        if (list != null) {
            resultList.addAll(list);
        }
        return resultList;
    }

    public List<ContactsInfo> getContactsInfoList(final String watchId) {
        List<ContactsInfo> resultList = new ArrayList<>();
        List<ContactsInfo> list = contactsInfoHashMap.get(watchId);
        if (list != null) {
            resultList.addAll(list);
        }
        return resultList;
    }

    /**
     * The sentinel id yields a fresh default contact; otherwise returns a copy of the matching
     * contact from the current watch, or null if none matches.
     */
    public ContactsInfo getContactsInfo(final String contactsId) {
        if (ContactsInfo.CONTACTS_ID_NEW_CONTACTS.equals(contactsId)) {
            return new ContactsInfo();
        }

        final List<ContactsInfo> contactsInfoList = getContactsInfoList();
        for (final ContactsInfo contactsInfo : contactsInfoList) {
            if (contactsInfo.getId().equals(contactsId)) {
                return new ContactsInfo(contactsInfo);
            }
        }
        return null;
    }

    public PublishSubject<Integer> getContactsInfoListChangedEvent() {
        return contactsInfoListChangedEvent;
    }

    /**
     * The watch id is captured when the request starts, so the result is stored under that watch
     * even if the current watch changes before the reply.
     */
    public Observable<ResManager.Event> requestResGetContactsList(final ResRequest rr) {
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        rr.requestUrl = "https://api.example/watch/getcontacts";
        // Timeout in milliseconds, the same 35 seconds for all three requests.
        rr.requestTimeout = 35000L;
        rr.requestParams = new HashMap<>();
        rr.requestParams.put("watchid", watchId);
        rr.requestMethod = ResRequest.ResRequestMethod.Get;
        Observable<ResManager.Event> o = AppManager.getInstance().getResManager().request(rr);
        o = o.doOnNext(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                // Other event kinds pass through doOnNext untouched; only state changes are
                // handled.
                if (event != ResManager.Event.StateChanged) {
                    return;
                }

                if (rr.state == ResRequest.ResRequestState.GettingSuccess) {
                    // Result code comes from BaseModel.getResultCode; only 10000 updates the
                    // cache.
                    rr.finishCode = getResultCode(rr.respData);
                    if (rr.finishCode == 10000) {
                        JSONObject jsonObj = JSON.parseObject(rr.respData);
                        List<ContactsInfo> contactsInfoList = new ArrayList<>();
                        // A missing or empty "list" caches an empty list, replacing any earlier
                        // one for the watch.
                        JSONArray jsonArray = jsonObj.getJSONArray("list");
                        if (jsonArray != null && !jsonArray.isEmpty()) {
                            for (int idx = 0; idx < jsonArray.size(); ++idx) {
                                JSONObject jsonObject = jsonArray.getJSONObject(idx);
                                ContactsInfo contactsInfo = new ContactsInfo(jsonObject);
                                contactsInfoList.add(contactsInfo);
                            }
                        }
                        setContactsInfoList(watchId, contactsInfoList);
                    }
                    // Finish is set whatever the code, so callers read the outcome from
                    // finishCode, not from state.
                    rr.state = ResRequest.ResRequestState.Finish;
                } else if (rr.state == ResRequest.ResRequestState.GettingFail) {
                    // A failed transfer is recorded as finishCode 12 and the cache is left as it
                    // was.
                    rr.finishCode = 12;
                    rr.state = ResRequest.ResRequestState.Finish;
                }
            }
        });
        return o;
    }

    public Observable<ResManager.Event> requestResSaveContacts(final ResRequest rr, final ContactsInfo contactsInfo) {
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        rr.requestUrl = "https://api.example/watch/savecontacts";
        rr.requestTimeout = 35000L;
        rr.requestParams = new HashMap<>();
        rr.requestParams.put("id", contactsInfo.getId());
        rr.requestParams.put("watchid", watchId);
        rr.requestParams.put("phone", contactsInfo.getPhone());
        rr.requestParams.put("name", contactsInfo.getName());
        rr.requestParams.put("short_num", contactsInfo.getShortNumber());
        // Flags are sent as the string from getType, e.g. "1,2" for emergency plus normal.
        rr.requestParams.put("type", contactsInfo.getType());
        rr.requestMethod = ResRequest.ResRequestMethod.Post;
        Observable<ResManager.Event> o = AppManager.getInstance().getResManager().request(rr);
        o = o.doOnNext(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event != ResManager.Event.StateChanged) {
                    return;
                }

                if (rr.state == ResRequest.ResRequestState.GettingSuccess) {
                    rr.finishCode = getResultCode(rr.respData);
                    if (rr.finishCode == 10000) {
                        JSONObject jsonObj = JSON.parseObject(rr.respData);
                        String contactsId = jsonObj.getString("contactid");
                        // Works on a copy of the cached list, then stores that copy back in place
                        // of the old one.
                        List<ContactsInfo> contactsInfoList = getContactsInfoList(watchId);
                        // A new contact gets the server's "contactid", written into the caller's
                        // object, and is appended at the end.
                        if (contactsInfo.getId().equals(ContactsInfo.CONTACTS_ID_NEW_CONTACTS)) {
                            contactsInfo.setId(contactsId);
                            contactsInfoList.add(contactsInfo);
                        } else {
                            // The loop has no break, so if ids repeat the last match is replaced;
                            // with no match the list is stored unchanged and the change event
                            // still fires.
                            int index = -1;
                            for (ContactsInfo ci : contactsInfoList) {
                                if (ci.getId().equals(contactsId)) {
                                    index = contactsInfoList.indexOf(ci);
                                }
                            }
                            if (index != -1) {
                                contactsInfo.setId(contactsId);
                                contactsInfoList.set(index, contactsInfo);
                            }
                        }
                        setContactsInfoList(watchId, contactsInfoList);
                    }
                    rr.state = ResRequest.ResRequestState.Finish;
                } else if (rr.state == ResRequest.ResRequestState.GettingFail) {
                    rr.finishCode = 12;
                    rr.state = ResRequest.ResRequestState.Finish;
                }
            }
        });
        return o;
    }

    public Observable<ResManager.Event> requestResDeleteContacts(final ResRequest rr, final String contactsId) {
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        rr.requestUrl = "https://api.example/watch/delcontacts";
        rr.requestTimeout = 35000L;
        rr.requestParams = new HashMap<>();
        rr.requestParams.put("watchid", watchId);
        rr.requestParams.put("contactid", contactsId);
        rr.requestMethod = ResRequest.ResRequestMethod.Post;
        Observable<ResManager.Event> o = AppManager.getInstance().getResManager().request(rr);
        o = o.doOnNext(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event != ResManager.Event.StateChanged) {
                    return;
                }

                if (rr.state == ResRequest.ResRequestState.GettingSuccess) {
                    rr.finishCode = getResultCode(rr.respData);
                    if (rr.finishCode == 10000) {
                        // Removes only the first contact with the id and notifies only when
                        // something was removed; an unknown id leaves the cache and subscribers
                        // untouched.
                        List<ContactsInfo> contactsInfoList = getContactsInfoList(watchId);
                        int index = -1;
                        for (ContactsInfo ci : contactsInfoList) {
                            if (ci.getId().equals(contactsId)) {
                                index = contactsInfoList.indexOf(ci);
                                break;
                            }
                        }
                        if (index >= 0 && index < contactsInfoList.size()) {
                            contactsInfoList.remove(index);
                            setContactsInfoList(watchId, contactsInfoList);
                        }
                    }
                    rr.state = ResRequest.ResRequestState.Finish;
                } else if (rr.state == ResRequest.ResRequestState.GettingFail) {
                    rr.finishCode = 12;
                    rr.state = ResRequest.ResRequestState.Finish;
                }
            }
        });
        return o;
    }

}
