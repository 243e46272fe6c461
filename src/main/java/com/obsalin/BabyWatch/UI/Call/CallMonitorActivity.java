/*
 * Lists the contacts of the current watch that have monitoring authority and lets the user ask the
 * watch to call them back for monitoring. The list is rebuilt whenever the contacts model reports
 * a change, and a fresh contacts list is requested when the screen opens. Starting a call looks up
 * the current user's own phone among those contacts. It then sends the call-to-monitor request
 * with the contact's short number if it has one, or otherwise the full phone. Both requests show a
 * loading dialog while in the Getting state and close it on Finish or on an error. A finishCode of
 * 10000 counts as success.
 */
package com.obsalin.BabyWatch.UI.Call;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Contacts.ContactsInfo;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Shared.ConfirmDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUIUtil.RequestDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUtil.SubscriptionUtility;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

public class CallMonitorActivity extends BaseActivity {

    /**
     * This single list instance is handed to the adapter; refreshUserList clears and refills it in
     * place, so the adapter always shows its current contents.
     */
    private List<ContactsInfo> monitorContactsList = new ArrayList<>();
    private CallMonitorAdapter adapter;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_monitor_activity);
        setToolbarTitle(R.string.monitor);

        RecyclerView rvMonitor = (RecyclerView) findViewById(R.id.rv_monitor);
        // The adapter must exist before refreshUserList runs, because that method calls
        // notifyDataSetChanged on it.
        adapter = new CallMonitorAdapter(CallMonitorActivity.this, monitorContactsList);
        if (rvMonitor != null) {
            rvMonitor.setHasFixedSize(true);
            rvMonitor.setLayoutManager(new LinearLayoutManager(CallMonitorActivity.this));
            rvMonitor.setAdapter(adapter);
        }

        // All subscriptions of this screen are stored under the same key, this.toString(), so a
        // single remove in onDestroy covers the change listener and both kinds of request.
        Subscription sub = AppManager.getInstance().getContactsModel().getContactsInfoListChangedEvent().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer event) {
                refreshUserList();
            }
        });
        SubscriptionUtility.add(this.toString(), sub);

        // The list is first filled from the contacts already held by the model, then a fresh list
        // is requested from the server.
        refreshUserList();
        requestGetContactsList();
    }

    @Override
    protected void onDestroy() {
        // This also ends the requests still running, so no reply reaches a destroyed screen.
        SubscriptionUtility.remove(this.toString());
        LoadingDialogUtil.closeDialog(loadingDialog);
        super.onDestroy();
    }

    public void onClickBtnStartMonitor(View view) {
        String userPhone = AppManager.getInstance().getUserModel().getCurrentUserInfo().getPhone();
        String callPhone = null;
        // 在有监护权限的联系人中查找自己的信息
        for (ContactsInfo contactsInfo : monitorContactsList) {
            // The user is matched by full phone number, and the loop stops at the first match. If
            // the matched contact has an empty short number, the full phone is used.
            if (contactsInfo.getPhone().equals(userPhone)) {
                // 优先使用短号呼出
                if (!TextUtils.isEmpty(contactsInfo.getShortNumber())) {
                    callPhone = contactsInfo.getShortNumber();
                } else {
                    callPhone = contactsInfo.getPhone();
                }
                break;
            }
        }

        // callPhone stays null only when the user is not among the contacts with monitoring
        // authority, including when that list is empty.
        if (callPhone == null) {
            new ConfirmDialog.Builder(CallMonitorActivity.this)
                    .setTitle(R.string.hint)
                    .setMessage(R.string.call_monitor_no_auth)
                    .setNegativeButton(R.string.got_it,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .show();
        } else {
            requestResSetCallToMonitor(callPhone);
        }
    }

    /**
     * 刷新用户列表
     */
    private void refreshUserList() {
        List<ContactsInfo> contactsInfoList = AppManager.getInstance().getContactsModel().getContactsInfoList();
        // 筛选出有监护权限的联系人
        monitorContactsList.clear();
        // A null or empty contacts list leaves monitorContactsList empty; the adapter is still
        // notified, so stale rows disappear.
        if (contactsInfoList != null && !contactsInfoList.isEmpty()) {
            for (ContactsInfo contactsInfo : contactsInfoList) {
                if (contactsInfo.isHaveAuthorityMonitor()) {
                    monitorContactsList.add(contactsInfo);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 请求 更新通讯录 方法
     */
    private void requestGetContactsList() {
        final ResRequest rr = new ResRequest();
        Observable<ResManager.Event> signal = AppManager.getInstance().getContactsModel().requestResGetContactsList(rr);
        SubscriptionUtility.add(this.toString(), signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event == ResManager.Event.StateChanged) {
                    if (rr.state == ResRequest.ResRequestState.Getting) {
                        // The dialog returned is kept in the field so that the Finish branch, the
                        // error branch and onDestroy all close the same instance.
                        loadingDialog = LoadingDialogUtil.showDialog(CallMonitorActivity.this, loadingDialog);
                    } else if (rr.state == ResRequest.ResRequestState.Finish) {
                        LoadingDialogUtil.closeDialog(loadingDialog);
                        // Only a failure code is reported; success needs no message because the
                        // refreshed list arrives through the contacts model.
                        if (rr.finishCode != 10000) {
                            RequestDialogUtil.show(CallMonitorActivity.this, R.string.get_contacts_fail, rr.finishCode);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LoadingDialogUtil.closeDialog(loadingDialog);
                // An error in the stream itself is reported with code 11, separate from any
                // finishCode the request sets.
                RequestDialogUtil.show(CallMonitorActivity.this, R.string.get_contacts_fail, 11);
            }
        }));
    }

    /**
     * Sends the call-to-monitor request for the given number and reports the outcome. On success
     * the dialog names the number that was sent, which is the short number when one was chosen.
     */
    private void requestResSetCallToMonitor(final String phone) {
        final ResRequest rr = new ResRequest();
        Observable<ResManager.Event> signal = AppManager.getInstance().getCallModel().requestResSetCallToMonitor(rr, phone);
        SubscriptionUtility.add(this.toString(), signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event == ResManager.Event.StateChanged) {
                    if (rr.state == ResRequest.ResRequestState.Getting) {
                        loadingDialog = LoadingDialogUtil.showDialog(CallMonitorActivity.this, loadingDialog);
                    } else if (rr.state == ResRequest.ResRequestState.Finish) {
                        LoadingDialogUtil.closeDialog(loadingDialog);
                        if (rr.finishCode == 10000) {
                            // 监护成功
                            String message = phone + getString(R.string.call_monitor_success);
                            new ConfirmDialog.Builder(CallMonitorActivity.this)
                                    .setTitle(R.string.hint)
                                    .setMessage(message)
                                    .setNegativeButton(R.string.got_it,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .show();
                        } else {
                            // Any finishCode other than 10000, including a code produced by a
                            // failed request, is shown through RequestDialogUtil.
                            RequestDialogUtil.show(CallMonitorActivity.this, R.string.call_monitor_fail, rr.finishCode);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LoadingDialogUtil.closeDialog(loadingDialog);
                RequestDialogUtil.show(CallMonitorActivity.this, R.string.call_monitor_fail, 11);
            }
        }));
    }

}
