/*
 * Shows the signed-in user's account page: a head image and a list of rows built from the current
 * user info and, when a watch is selected, that watch's relation. Tapping a row opens an edit
 * screen, or asks for confirmation and then clears the cache or logs out. Two rx events (user info
 * changed, watch list changed) both call refresh, which rebuilds the rows and re-binds the click
 * listener. Both subscriptions are stored under this.toString() and removed under the same key in
 * onDestroy. Row positions shift by one depending on whether a current watch exists, so the
 * listener is always chosen to match the list just built.
 */
package com.obsalin.BabyWatch.UI.User;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.duowan.mobile.netroid.toolbox.ImageLoader;
import com.obsalin.BabyWatch.Framework.AppConst.AppConst;
import com.obsalin.BabyWatch.Framework.AppConst.AppConstUI;
import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.User.UserInfo;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.CustomView.RoundImageView;
import com.obsalin.BabyWatch.UI.Shared.ActivityCollector;
import com.obsalin.BabyWatch.UI.Shared.ConfirmDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialogUtil;
import com.obsalin.BabyWatch.UI.Shared.ModifyHeadImageActivity;
import com.obsalin.BabyWatch.UI.Shared.ModifyNicknameActivity;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewAdapter;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewItem;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewListDecoration;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewOnItemClickListener;
import com.obsalin.BabyWatch.Utility.LocalUtil.Netroid;
import com.obsalin.BabyWatch.Utility.LocalUtil.SubscriptionUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

public class UserInfoActivity extends BaseActivity {

    /**
     * Bound in onCreate after setContentView; initUserInfo loads the image into it, so it must be
     * assigned before initUserInfo first runs.
     */
    private RoundImageView rivHeadImage = null;

    /**
     * initUserInfo empties and refills this same list object rather than assigning a new one, and
     * refresh then calls notifyDataSetChanged on the adapter built from it.
     */
    private List<RecyclerViewItem> userInfoList = new ArrayList<>();
    private RecyclerViewAdapter adapter = new RecyclerViewAdapter(this, userInfoList, 0, R.layout.user_info_item);

    /**
     * Handle of the latest head-image load from Netroid.displayImage; initUserInfo cancels it
     * before starting another one.
     */
    private ImageLoader.ImageContainer ivContainer = null;

    /**
     * Passed into LoadingDialogUtil.showDialog and replaced by what it returns, so the Getting and
     * Finish callbacks of one logout work on the same dialog.
     */
    private LoadingDialog loadingDialog = null;

    /**
     * Order matters: the layout must be set before findViewById, and initUserInfo fills the rows
     * before initRecyclerView attaches the adapter. Only then are the two refresh subscriptions
     * made.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_activity);

        this.setToolbarTitle(R.string.my_account);

        rivHeadImage = (RoundImageView)findViewById(R.id.riv_headimage);

        initUserInfo();

        // 初始化 RecyclerView
        initRecyclerView();

        // 用户信息改变事件
        Subscription subscription = AppManager.getInstance().getUserModel().currentUserInfoChangedEvent.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer event) {
                refresh();
            }
        });
        // The key is this.toString(); onDestroy removes with the same string, so the two calls
        // here and the one there must keep using the same key.
        SubscriptionUtility.add(this.toString(), subscription);

        // 当宝贝添加、删除、修改信息时的事件
        subscription = AppManager.getInstance().getWatchManagerModel().getWatchInfoListChangedEvent().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer event) {
                refresh();
            }
        });
        SubscriptionUtility.add(this.toString(), subscription);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Uses the same this.toString() key as the two add calls in onCreate.
        SubscriptionUtility.remove(this.toString());
    }

    /**
     * Rebuilds everything shown on the page from the current models: head image, row list and
     * click listener. refresh calls it on each event, so it must stay repeatable.
     */
    private void initUserInfo(){
        // 显示用户头像 昵称
        UserInfo userInfo = AppManager.getInstance().getUserModel().getCurrentUserInfo();

        // A load still pending from an earlier call is cancelled first, so only the newest request
        // targets rivHeadImage.
        if(ivContainer != null){
            ivContainer.cancelRequest();
            ivContainer = null;
        }
        // A null or empty head image URL falls back to the first entry of SYSTEM_HEADIMAGE_URL.
        if(!TextUtils.isEmpty(userInfo.getHeadImage())){

            ivContainer =  Netroid.displayImage(userInfo.getHeadImage(), rivHeadImage);

        }else{

            ivContainer = Netroid.displayImage(AppConstUI.SYSTEM_HEADIMAGE_URL[0], rivHeadImage);

        }

        // Decides both whether the relation row exists and which of the two click listeners below
        // is installed.
        boolean isShowRelation = false;

        if (AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo() != null) {
            isShowRelation = true;
        }

        // 初始化用户信息
        userInfoList.clear();
        {   //昵称
            RecyclerViewItem item = new RecyclerViewItem();
            item.setIconResId(R.drawable.userinfo_nickname_icon);
            item.setTitle(getString(R.string.nickname));
            item.setContent(userInfo.getName());
            // Rows that open another screen get the end image; the clear-cache and logout rows,
            // which open a confirm dialog instead, set it to false.
            item.setIsEndImageExists(true);
            userInfoList.add(item);
        }
        if (isShowRelation) { // 关系
            RecyclerViewItem item = new RecyclerViewItem();
            item.setIconResId(R.drawable.userinfo_relation_icon);
            item.setTitle(getString(R.string.relation_with_child));
            // Safe to dereference here only because isShowRelation was set from a non-null
            // getCurrentWatchInfo a few lines above.
            item.setContent(AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo().getRelation());
            item.setIsEndImageExists(true);
            userInfoList.add(item);
        }
        {   // 修改手机
            RecyclerViewItem item = new RecyclerViewItem();
            item.setIconResId(R.drawable.userinfo_editphone_icon);
            item.setTitle(getString(R.string.edit_phone));
            item.setContent(userInfo.getPhone());
            item.setIsEndImageExists(true);
            userInfoList.add(item);
        }
        {   // 修改密码
            RecyclerViewItem item = new RecyclerViewItem();
            item.setIconResId(R.drawable.userinfo_editpassword_icon);
            item.setTitle(getString(R.string.edit_password));
            item.setIsEndImageExists(true);
            userInfoList.add(item);
        }
        {   // 清除缓存
            RecyclerViewItem item = new RecyclerViewItem();
            item.setIconResId(R.drawable.userinfo_clearcache_icon);
            item.setTitle(getString(R.string.clear_cache));
            item.setIsEndImageExists(false);
            userInfoList.add(item);
        }
        {   // 退出登录
            RecyclerViewItem item = new RecyclerViewItem();
            item.setIconResId(R.drawable.userinfo_logout_icon);
            item.setTitle(getString(R.string.logout));
            item.setIsEndImageExists(false);
            userInfoList.add(item);
        }

        // Positions with a watch: 0 nickname, 1 relation, 2 phone, 3 password, 4 clear cache, 5
        // logout. Without one, every row after nickname moves up by one; for example, clear cache
        // is position 4 here and 3 in the else branch. Any change to the row order above must be
        // copied into both switches.
        if (isShowRelation) {
            adapter.setOnItemClickListener(new RecyclerViewOnItemClickListener() {
                @Override
                public void onItemClick(View v,int position) {
                    switch (position) {
                        case 0:
                            Intent intentModifyNickname = new Intent(UserInfoActivity.this, ModifyNicknameActivity.class);
                            startActivity(intentModifyNickname);
                            break;
                        case 1:
                            Intent intentRelationWithChild = new Intent(UserInfoActivity.this, UserRelationWithChildActivity.class);
                            // Passes 1 under INTENT_KEY_RELATION_TYPE to the relation screen.
                            intentRelationWithChild.putExtra("INTENT_KEY_RELATION_TYPE", 1);
                            startActivity(intentRelationWithChild);
                            break;
                        case 2:
                            Intent intentModifyPhone = new Intent(UserInfoActivity.this, UserModifyPhoneActivity.class);
                            startActivity(intentModifyPhone);
                            break;
                        case 3:
                            Intent intentModifyPassword = new Intent(UserInfoActivity.this, UserModifyPasswordActivity.class);
                            startActivity(intentModifyPassword);
                            break;
                        case 4:
                            // The cache is cleared only from the positive button; the negative
                            // button just dismisses the dialog.
                            new ConfirmDialog.Builder(UserInfoActivity.this)
                                    .setTitle(R.string.hint)
                                    .setMessage(R.string.confirm_clear_cache)
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            clearCache();
                                        }
                                    })
                                    .show();
                            break;
                        case 5:
                            // Logout runs only after the positive button is pressed; requestLogout
                            // then handles the dialog and the navigation.
                            new ConfirmDialog.Builder(UserInfoActivity.this)
                                    .setTitle(R.string.hint)
                                    .setMessage(R.string.confrim_logout)
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            requestLogout();
                                        }
                                    })
                                    .show();
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            // Same actions as the branch above, with no relation case, so each later case number
            // is one lower.
            adapter.setOnItemClickListener(new RecyclerViewOnItemClickListener() {
                @Override
                public void onItemClick(View v,int position){
                    switch (position) {
                        case 0:
                            Intent intentModifyNickname = new Intent(UserInfoActivity.this, ModifyNicknameActivity.class);
                            startActivity(intentModifyNickname);
                            break;
                        case 1:
                            Intent intentModifyPhone = new Intent(UserInfoActivity.this, UserModifyPhoneActivity.class);
                            startActivity(intentModifyPhone);
                            break;
                        case 2:
                            Intent intentModifyPassword = new Intent(UserInfoActivity.this, UserModifyPasswordActivity.class);
                            startActivity(intentModifyPassword);
                            break;
                        case 3:
                            new ConfirmDialog.Builder(UserInfoActivity.this)
                                    .setTitle(R.string.hint)
                                    .setMessage(R.string.confirm_clear_cache)
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            clearCache();
                                        }
                                    })
                                    .show();
                            break;
                        case 4:
                            new ConfirmDialog.Builder(UserInfoActivity.this)
                                    .setTitle(R.string.hint)
                                    .setMessage(R.string.confrim_logout)
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            requestLogout();
                                        }
                                    })
                                    .show();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }
    /**
     * Shared by both event subscriptions. It rebuilds the rows and the listener, then tells the
     * adapter the whole data set changed, since row count and order may both differ.
     */
    private void refresh(){
        initUserInfo();
        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Vertical linear list with a divider decoration, bound to the adapter created at field
     * initialisation.
     */
    private void initRecyclerView() {
        RecyclerView rvUserInfo = (RecyclerView) findViewById(R.id.rv_user_info);
        rvUserInfo.setLayoutManager(new LinearLayoutManager(this));
        rvUserInfo.addItemDecoration(new RecyclerViewListDecoration(this, LinearLayoutManager.VERTICAL));
        rvUserInfo.setAdapter(adapter);
    }

    /**
     * Has the public void (View) shape that an android:onClick attribute needs; nothing in this
     * class calls it. Passes 0 under INTENT_KEY_MODIFY_TYPE.
     */
    public void onClickLlHeadImage(View view) { // 头像
        Intent intentHeadImage = new Intent(this, ModifyHeadImageActivity.class);
        intentHeadImage.putExtra("INTENT_KEY_MODIFY_TYPE", 0);
        startActivity(intentHeadImage);
    }

    /**
     * Deletes the direct children of the Temp folder under SD_PATH, then empties the chat message,
     * group unread count and message info tables. It shows no result to the user.
     */
    private void clearCache(){
        File chatMsgFile = new File(AppConst.SD_PATH + "/obsalin/BabyWatch/Temp");
        // listFiles returns null when the path is missing or not a directory, so the null check
        // skips the loop in that case.
        File[] files = chatMsgFile.listFiles();
        if( files != null){
            for(File file : files){
                // The return value of delete is ignored. Because File.delete does not remove a
                // directory that still has contents, non-empty subfolders stay.
                file.delete();
            }
        }

        AppManager.getInstance().getDataBase().deleteAllChatMsg();
        AppManager.getInstance().getDataBase().deleteAllGroupUnreadCount();
        AppManager.getInstance().getDataBase().deleteAllMsgInfo();
    }

    /**
     * Drives the UI from rr.state on each StateChanged event: Getting shows the loading dialog,
     * and Finish closes it, clears the activity stack and opens the login screen. Finish does not
     * look at rr.finishCode, and the error callback does the same steps, so every outcome ends at
     * the login screen.
     */
    private void requestLogout() {
        ResRequest rr = new ResRequest();
        Observable<ResManager.Event> signal = AppManager.getInstance().getUserModel().requestResLogout(rr);

        signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event == ResManager.Event.StateChanged) {
                    if (rr.state == ResRequest.ResRequestState.Getting) {
                        loadingDialog = LoadingDialogUtil.showDialog(UserInfoActivity.this, loadingDialog);
                    } else if (rr.state == ResRequest.ResRequestState.Finish) {

                        LoadingDialogUtil.closeDialog(loadingDialog);

                        // Clears the collected activities first, then starts the login screen.
                        ActivityCollector.removeAll();
                        startActivity(new Intent(UserInfoActivity.this, UserLoginActivity.class));
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Closes whatever dialog is current, then takes the same route to the login screen
                // as the Finish case.
                LoadingDialogUtil.closeDialog(loadingDialog);
                ActivityCollector.removeAll();
                startActivity(new Intent(UserInfoActivity.this, UserLoginActivity.class));
            }
        });
    }
}
