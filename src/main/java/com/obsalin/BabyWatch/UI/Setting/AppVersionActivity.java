/*
 * Version screen that shows the installed version name, the last update time and the latest server
 * version, and downloads and installs a newer APK on request. onCreate asks the server for fresh
 * version info. initView fills the views from stored values now and again on each
 * appVersionInfoChangeEvent, which also refreshes the appVersionInfo the update button reads. The
 * download runs on a worker thread and reports back on the main thread through handlerUpdate.
 * installAPK opens the system installer only when the file's signatures match this app's.
 */
package com.obsalin.BabyWatch.UI.Setting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obsalin.BabyWatch.Framework.AppConst.AppConst;
import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Shared.AppVersionInfo;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Shared.ConfirmDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUIUtil.RequestDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUtil.SubscriptionUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

/**
* @brief 软件版本
*
*/
public class AppVersionActivity extends BaseActivity {
    /**
     * Kept between calls because LoadingDialogUtil.showDialog takes the previous instance and
     * returns the one to keep.
     */
    private LoadingDialog loadingDialog;    /**< 加载对话框*/
    private ProgressDialog pBar;    /**< 进度对话框*/
    /**
     * Bound before initView and before the change-event subscription, since both write into them.
     */
    private TextView tvCurrentVersion, tvLatestVersion, tvUpdateTime;   /**< 版本，更新时间TextView*/
    private Handler handlerUpdate = new Handler();  /**< 更新Handler*/
    /**
     * Refreshed by each initView call, and null until version info has been stored.
     */
    private AppVersionInfo appVersionInfo;  /**< 版本信息实体*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_version_activity);
        setToolbarTitle(R.string.app_version);
        // The request starts before the views are bound. Its callbacks only touch dialogs, not
        // these TextViews.
        requestGetVersion();

        tvCurrentVersion = (TextView)findViewById(R.id.tv_current_version);
        tvLatestVersion = (TextView)findViewById(R.id.tv_latest_version);
        tvUpdateTime = (TextView)findViewById(R.id.tv_update_time);
        // Fills the screen from whatever is stored now, before the server replies.
        initView();

        Subscription subscription = AppManager.getInstance().getConfigState().appVersionInfoChangeEvent.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                initView();
            }
        });
        SubscriptionUtility.add(toString(), subscription);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SubscriptionUtility.remove(toString());
    }

    /**
     * @brief 点击更新版本
     * @param view 点击View
     */
    public void onClickBtnUpdateVersion(View view) {
        // A download starts only for a strictly higher remote code. For example, remote 12 against
        // installed 11 downloads, while 11 against 11 or no info shows "no new version".
        if (appVersionInfo != null && appVersionInfo.getVersionCode() > AppManager.getInstance().getConfigState().getVersionCode(this)) {
            downLoadAPKFile();
        } else {
            ConfirmDialog.Builder confirmDialogBuilder = new ConfirmDialog.Builder(this).setTitle(R.string.hint).setMessage(R.string.no_new_version);
            // A single button that only closes the hint.
            confirmDialogBuilder.setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * @brief 初始化控件
     */
    private void initView() {
        appVersionInfo = AppManager.getInstance().getConfigState().getAppVersionInfo();
        // Each view is filled only when its value is non-empty, so otherwise the layout's own text
        // stays.
        if (!TextUtils.isEmpty(AppManager.getInstance().getConfigState().getVersionName(this))) {
            tvCurrentVersion.setText(AppManager.getInstance().getConfigState().getVersionName(this));
        }
        if (!TextUtils.isEmpty(AppManager.getInstance().getConfigState().getLastUpdateTime(this))) {
            // The time string is put into the update_time resource with String.format.
            String updateTime = String.format(getString(R.string.update_time), AppManager.getInstance().getConfigState().getLastUpdateTime(this));
            tvUpdateTime.setText(updateTime);
        }
        if (appVersionInfo != null && !TextUtils.isEmpty(appVersionInfo.getVersionName())) {
            tvLatestVersion.setText(appVersionInfo.getVersionName());
        }
    }

    /**
     * @brief 请求获取版本
     */
    private void requestGetVersion() {
        ResRequest rr = new ResRequest();
        Observable<ResManager.Event> signal = AppManager.getInstance().getConfigState().requestResGetVersion(rr);
        // Kept under toString() so that onDestroy ends it and no reply reaches a closed screen.
        SubscriptionUtility.add(toString(), signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event == ResManager.Event.StateChanged) {
                    // The Getting state shows the loading dialog, and Finish closes it.
                    if (rr.state == ResRequest.ResRequestState.Getting) {
                        loadingDialog = LoadingDialogUtil.showDialog(AppVersionActivity.this, loadingDialog);
                    } else if (rr.state == ResRequest.ResRequestState.Finish) {
                        LoadingDialogUtil.closeDialog(loadingDialog);

                        // Only an error code shows a dialog. On success the views refresh through
                        // the change event, not here.
                        if (rr.finishCode != 10000) {    // 返回错误
                            RequestDialogUtil.show(AppVersionActivity.this, R.string.get_version_info_fail, rr.finishCode);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LoadingDialogUtil.closeDialog(loadingDialog);
                // A thrown failure is reported with the fixed code 11 instead of a server code.
                RequestDialogUtil.show(AppVersionActivity.this, R.string.get_version_info_fail, 11);
            }
        }));
    }

    /**
     * @brief 下载APK文件
     */
    private void downLoadAPKFile() {
        pBar = new ProgressDialog(this);
        pBar.setTitle(getString(R.string.downloading));
        pBar.setMessage(getString(R.string.please_wait));
        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A touch outside the dialog does not close it during the download.
        pBar.setCanceledOnTouchOutside(false);
        pBar.show();

        // Network and file work run off the main thread, and results reach the UI only through the
        // posting helpers.
        new Thread(){
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                File file = null;
                try{
                    // Without mounted external storage the download fails before connecting.
                    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                        URL url = new URL(appVersionInfo.getUrl());    //url地址
                        conn =(HttpURLConnection) url.openConnection();
                        conn.connect();
                        conn.getContentLength();   //文件大小
                        is = conn.getInputStream();
                        File apkFileDic = new File(AppConst.APK_PATH);
                        if (!apkFileDic.exists()) {
                            // If the directory cannot be created, the download fails. The early
                            // return still runs finally.
                            if (!apkFileDic.mkdirs()) {
                                failDownload();
                                return;
                            }
                        }

                        // The name here is package name plus version name with no ".apk" suffix,
                        // for example "com.a2.0", unlike the startup screen. installAPK must
                        // rebuild the same name.
                        file = new File(apkFileDic, appVersionInfo.getPackageName() + appVersionInfo.getVersionName());
                        // An existing file is reused without downloading, and installAPK still
                        // checks its signatures.
                        if (!file.exists()) {
                            fos = new FileOutputStream(file);
                            int count = 0;
                            byte buf[] = new byte[1024];
                            // Data is read in 1 KB chunks until read returns -1. A return of 0 is
                            // also treated as the end.
                            do{
                                int numread = is.read(buf);

                                count+=numread;
                                if(numread <= 0){
                                    finishDownload();        //下载完成
                                    break;
                                }
                                fos.write(buf,0,numread);
                            }while(true);
                        } else {
                            finishDownload();
                        }
                    } else {
                        failDownload();
                    }
                }catch(IOException e){
                    e.printStackTrace();
                    // A partly written file would be taken for a whole one at the next try.
                    if (fos != null) {
                        // Only a file this run opened is deleted.
                        file.delete();
                    }
                    failDownload();
                } finally {
                    // Streams close on every path, and an error while closing is only printed.
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

            }
        }.start();
    }

    /**
     * @brief 下载失败
     */
    private void failDownload() {
        handlerUpdate.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread. The spinner closes and a download-failed message is
                // shown, and the user stays on this screen.
                pBar.cancel();
                RequestDialogUtil.showCheck(AppVersionActivity.this, R.string.download_fail);
            }
        });
    }

    /**
     * @brief 下载完成
     */
    private void finishDownload() {
        handlerUpdate.post(new Runnable() {
            @Override
            public void run() {
                // The success path also hops to the main thread before starting the installer.
                pBar.cancel();
                installAPK();        // 下载完成后安装APK文件
            }
        });
    }

    /**
     * @brief 安装APK文件
     */
    private void installAPK() {
        // Rebuilds the exact path the download wrote.
        File apkFile = new File(AppConst.APK_PATH, appVersionInfo.getPackageName() + appVersionInfo.getVersionName());
        // A file that fails the check is deleted and nothing more is shown, so the next tap
        // downloads it again.
        if (!hasMatchingSignature(apkFile)) {
            apkFile.delete();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK starts the installer in a task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * @brief 校验APK文件签名与当前应用签名一致
     * @param apkFile APK文件
     */
    private boolean hasMatchingSignature(File apkFile) {
        PackageManager packageManager = getPackageManager();
        // A file that cannot be parsed, or has no signatures, counts as no match.
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // The comparison is by set, so order is ignored. For example, {A} against {A} matches,
            // while {A} against {A, B} does not.
            return new HashSet<>(Arrays.asList(installedInfo.signatures)).equals(new HashSet<>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
