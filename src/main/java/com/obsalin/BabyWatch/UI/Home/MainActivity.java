/*
 * The top list shows the bound watches with the current one highlighted, and the bottom list opens
 * feature screens. The watch rows are rebuilt from WatchManagerModel on start, after the list
 * request finishes and on each change event. Tapping a row writes the current watch id, which
 * fires that event. A loading dialog covers the request, and failures show a dialog with the
 * request's code.
 */
package com.obsalin.BabyWatch.UI.Home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.WatchManager.WatchInfo;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Call.CallMonitorActivity;
import com.obsalin.BabyWatch.UI.Contacts.ContactsActivity;
import com.obsalin.BabyWatch.UI.Map.TrackActivity;
import com.obsalin.BabyWatch.UI.Setting.AppSetActivity;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialogUtil;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewAdapter;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewItem;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewListDecoration;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewOnItemClickListener;
import com.obsalin.BabyWatch.UI.Study.StudyProgressActivity;
import com.obsalin.BabyWatch.UI.User.UserInfoActivity;
import com.obsalin.BabyWatch.Utility.LocalUIUtil.RequestDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUtil.SubscriptionUtility;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

/**
 * 首页: 绑定的手表列表 (点击切换当前手表) 和功能菜单
 */
public class MainActivity extends BaseActivity {

    /**
     * Owned here and handed to watchAdapter, so refreshWatchList refills this same list instead of
     * replacing it.
     */
    private List<RecyclerViewItem> watchList = new ArrayList<>();
    private RecyclerViewAdapter watchAdapter;
    /**
     * Kept between the show and close calls of LoadingDialogUtil.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity's onCreate applies the language first, so strings loaded below follow it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        setToolbarTitle(R.string.app_name);

        // The list shows the bound watches.
        RecyclerView rvWatchList = (RecyclerView) findViewById(R.id.rv_watch_list);
        rvWatchList.setLayoutManager(new LinearLayoutManager(this));
        rvWatchList.addItemDecoration(new RecyclerViewListDecoration(this, LinearLayoutManager.VERTICAL));
        watchAdapter = new RecyclerViewAdapter(this, watchList, 0, R.layout.user_info_item);
        watchAdapter.setOnItemClickListener(new RecyclerViewOnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The tapped watch becomes the current watch.
                WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getWatchInfoList().get(position);
                // Positions match the model list because refreshWatchList builds rows in its
                // order. Setting the id emits the model's change event, whose subscriber below
                // redraws the highlight; nothing here updates the rows directly.
                AppManager.getInstance().getWatchManagerModel().setCurrentWatchId(watchInfo.getId());
            }
        });
        rvWatchList.setAdapter(watchAdapter);

        // The menu is static and set up once.
        initMenu();

        // The screen refreshes when the watch list or the current watch changes.
        Subscription subscription = AppManager.getInstance().getWatchManagerModel().getWatchInfoListChangedEvent().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer event) {
                refreshWatchList();
            }
        });
        // Keyed by this screen's toString, the same key onDestroy removes.
        SubscriptionUtility.add(this.toString(), subscription);

        // Shows whatever the model already holds before the request returns, which may be an empty
        // list on first start.
        refreshWatchList();
        requestGetWatchList();
    }

    @Override
    protected void onDestroy() {
        // Drops the subscription added in onCreate under the same key.
        SubscriptionUtility.remove(this.toString());
        super.onDestroy();
    }

    private void initMenu() {
        List<RecyclerViewItem> menuList = new ArrayList<>();
        // The order of these titles must match the position cases in the click switch below: 0
        // contacts, 1 monitor, 2 track, 3 book, 4 account, 5 settings.
        String[] titles = {
                getString(R.string.device_contacts),
                getString(R.string.monitor),
                getString(R.string.track),
                String.format(getString(R.string.book_number), 1),
                getString(R.string.my_account),
                getString(R.string.apps_setting)
        };
        for (String title : titles) {
            RecyclerViewItem item = new RecyclerViewItem();
            item.setTitle(title);
            item.setIsEndImageExists(true);
            menuList.add(item);
        }

        RecyclerView rvMainMenu = (RecyclerView) findViewById(R.id.rv_main_menu);
        rvMainMenu.setLayoutManager(new LinearLayoutManager(this));
        rvMainMenu.addItemDecoration(new RecyclerViewListDecoration(this, LinearLayoutManager.VERTICAL));
        RecyclerViewAdapter menuAdapter = new RecyclerViewAdapter(this, menuList, 0, R.layout.user_info_item);
        menuAdapter.setOnItemClickListener(new RecyclerViewOnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Intent intent = null;
                switch (position) {
                    case 0:
                        intent = new Intent(MainActivity.this, ContactsActivity.class);
                        break;
                    case 1:
                        intent = new Intent(MainActivity.this, CallMonitorActivity.class);
                        break;
                    case 2:
                        intent = new Intent(MainActivity.this, TrackActivity.class);
                        break;
                    case 3:
                        intent = new Intent(MainActivity.this, StudyProgressActivity.class);
                        // The extra 1 matches the book number 1 formatted into the menu title.
                        intent.putExtra("INTENT_KEY_STUDY_BOOK", 1);
                        break;
                    case 4:
                        intent = new Intent(MainActivity.this, UserInfoActivity.class);
                        break;
                    case 5:
                        intent = new Intent(MainActivity.this, AppSetActivity.class);
                        break;
                    // Any other position opens nothing because intent stays null.
                    default:
                        break;
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
        rvMainMenu.setAdapter(menuAdapter);
    }

    private void refreshWatchList() {
        List<WatchInfo> watchInfoList = AppManager.getInstance().getWatchManagerModel().getWatchInfoList();
        String currentWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        // Stays -1 when the current id matches no watch, for example "" with nothing chosen, so -1
        // goes to setSelectedPosition.
        int selected = -1;
        watchList.clear();
        if (watchInfoList != null) {
            for (WatchInfo watchInfo : watchInfoList) {
                RecyclerViewItem item = new RecyclerViewItem();
                item.setTitle(watchInfo.getName());
                item.setContent(watchInfo.getRelation());
                if (currentWatchId.equals(watchInfo.getId())) {
                    // Read before the add, the size is this row's index: the third watch gets 2.
                    selected = watchList.size();
                }
                watchList.add(item);
            }
        }
        // setSelectedPosition also notifies the adapter.
        watchAdapter.setSelectedPosition(selected);
    }

    private void requestGetWatchList() {
        final ResRequest rr = new ResRequest();
        Observable<ResManager.Event> signal = AppManager.getInstance().getWatchManagerModel().requestResGetWatchList(rr);
        signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                // Other event kinds are ignored; only state changes drive the dialog.
                if (event == ResManager.Event.StateChanged) {
                    if (rr.state == ResRequest.ResRequestState.Getting) {
                        // The previous dialog is passed in and the returned one kept, so close can
                        // find it later.
                        loadingDialog = LoadingDialogUtil.showDialog(MainActivity.this, loadingDialog);
                    } else if (rr.state == ResRequest.ResRequestState.Finish) {
                        LoadingDialogUtil.closeDialog(loadingDialog);
                        // 10000 is the success code; any other finishCode goes into the failure
                        // dialog.
                        if (rr.finishCode == 10000) {
                            refreshWatchList();
                        } else {
                            RequestDialogUtil.show(MainActivity.this, R.string.get_watch_list_fail, rr.finishCode);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // The dialog is closed here too, since a failing stream may never reach Finish.
                LoadingDialogUtil.closeDialog(loadingDialog);
                // The error path has no finishCode to show, so it reports 11 instead.
                RequestDialogUtil.show(MainActivity.this, R.string.get_watch_list_fail, 11);
            }
        });
    }
}
