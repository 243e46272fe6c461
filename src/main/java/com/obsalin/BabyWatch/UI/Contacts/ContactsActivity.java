/*
 * Lists the current watch's contacts and lets admins open a contact for editing or add a new one.
 * onCreate sets up the list, subscribes to the contacts model's change event, then requests the
 * list. The request callback never touches the adapter; rows are set only in refreshContacts,
 * which runs on each change event and copies the model's current list into the adapter. Both
 * subscriptions are registered under this.toString(), and onDestroy removes them together by that
 * key.
 */
package com.obsalin.BabyWatch.UI.Contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Contacts.ContactsInfo;
import com.obsalin.BabyWatch.Model.WatchManager.WatchInfo;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialogUtil;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewListDecoration;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewOnItemClickListener;
import com.obsalin.BabyWatch.Utility.LocalUIUtil.RequestDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUtil.SubscriptionUtility;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

/**
 * Project：BabyWatch
 * Description：手表通讯录界面
 */
public class ContactsActivity extends BaseActivity {
    private ContactsAdapter contactsAdapter;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_activity);
        setToolbarTitle(R.string.device_contacts);

        RecyclerView rvContacts = (RecyclerView) findViewById(R.id.rv_contacts);
        if (rvContacts != null) {
            rvContacts.setHasFixedSize(true); //设置RecyclerView的子项不会改变RecyclerView的大小
            rvContacts.setLayoutManager(new LinearLayoutManager(this)); //以纵向排列
            //加入分割线
            rvContacts.addItemDecoration(new RecyclerViewListDecoration(this, LinearLayoutManager.VERTICAL));

            // Starts with a null list, so the count is 0 until refreshContacts supplies data.
            contactsAdapter = new ContactsAdapter(null);
            contactsAdapter.setOnItemClickListener(new RecyclerViewOnItemClickListener() {
                @Override
                public void onItemClick(View view, int adapterPosition) {
                    // 管理员才能修改通讯录
                    WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
                    // The position is -1 for a tap while the list lays out again, and such a tap
                    // is ignored.
                    if (adapterPosition != RecyclerView.NO_POSITION && watchInfo != null && watchInfo.isAdmin()) {
                        Intent intent = new Intent(ContactsActivity.this, ContactsSetActivity.class);
                        intent.putExtra("INTENT_KEY_CONTACTS_ID", contactsAdapter.getItem(adapterPosition).getId());
                        // The edit and add paths both start ContactsSetActivity with request code
                        // 3.
                        startActivityForResult(intent, 3);
                    }
                }
            });

            rvContacts.setAdapter(contactsAdapter);
        }
        TextView tvAddContacts = (TextView) findViewById(R.id.tv_add_contacts);
        if (tvAddContacts != null) {
            //管理员才能有权限添加通讯录
            WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
            // The add button is only made visible for an admin; otherwise it keeps the visibility
            // the layout gives it.
            if (watchInfo != null && watchInfo.isAdmin()) {
                tvAddContacts.setVisibility(View.VISIBLE);
            }
        }
        //通讯录更新
        Subscription subscription = AppManager.getInstance().getContactsModel().getContactsInfoListChangedEvent().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer event) {
                refreshContacts();
            }
        });
        // Keying by this.toString() lets onDestroy remove exactly the subscriptions this screen
        // added.
        SubscriptionUtility.add(this.toString(), subscription);
        // The request is sent after subscribing to the change event, so an update caused by the
        // request is not missed.
        requestGetContactsList();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribe before the activity is torn down so no refresh or reply hits a destroyed
        // screen.
        SubscriptionUtility.remove(this.toString());
        // Closes the loading dialog in case the request is still running when the screen goes
        // away.
        LoadingDialogUtil.closeDialog(loadingDialog);
        super.onDestroy();
    }

    public void onClickTvAddContacts(View view) {

        List<ContactsInfo> list = AppManager.getInstance().getContactsModel().getContactsInfoList();
        // Blocks an add that would pass 30 contacts. With 29 contacts, 29 + 1 = 30 is allowed;
        // with 30, 31 > 30 shows the limit message. A null list is treated as room to add.
        if (list != null && list.size() + 1 > 30) { //通讯录不能上于30人
            RequestDialogUtil.showCheck(this, R.string.contacts_number_cannot_above_30);
        } else {
            Intent intent = new Intent(this, ContactsSetActivity.class);
            // The new-contact id goes where the edit path passes a contact id.
            intent.putExtra("INTENT_KEY_CONTACTS_ID", ContactsInfo.CONTACTS_ID_NEW_CONTACTS);
            startActivityForResult(intent, 3);
        }
    }

    /**
     * 刷新通讯录列表
     */
    private void refreshContacts() {
        // The adapter is given the model's list itself. The full redraw is needed because
        // setDataSet does not notify the RecyclerView.
        contactsAdapter.setDataSet(AppManager.getInstance().getContactsModel().getContactsInfoList());
        contactsAdapter.notifyDataSetChanged();
    }

    /**
     * 请求获取通讯录列表
     */
    private void requestGetContactsList() {
        final ResRequest rr = new ResRequest(); //创建请求对象
        Observable<ResManager.Event> signal = AppManager.getInstance().getContactsModel().requestResGetContactsList(rr);
        // Registered under the same key as the change subscription, so onDestroy also drops a
        // request that is still in flight.
        SubscriptionUtility.add(this.toString(), signal.subscribe(new Action1<ResManager.Event>() { //响应
            @Override
            public void call(ResManager.Event event) {
                if (event == ResManager.Event.StateChanged) {
                    if (rr.state == ResRequest.ResRequestState.Getting) { //请求中
                        loadingDialog = LoadingDialogUtil.showDialog(ContactsActivity.this, loadingDialog);
                    } else if (rr.state == ResRequest.ResRequestState.Finish) { //请求完成
                        LoadingDialogUtil.closeDialog(loadingDialog);
                        // Success shows nothing here; only a code other than 10000 shows the
                        // failure dialog with that code.
                        if (rr.finishCode != 10000) {
                            RequestDialogUtil.show(ContactsActivity.this, R.string.get_contacts_fail, rr.finishCode);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() { //异常
            @Override
            public void call(Throwable throwable) {
                LoadingDialogUtil.closeDialog(loadingDialog);
                // On an error the dialog is closed and the failure hint is shown with the fixed
                // code 11.
                RequestDialogUtil.show(ContactsActivity.this, R.string.get_contacts_fail, 11);
            }
        }));
    }
}
