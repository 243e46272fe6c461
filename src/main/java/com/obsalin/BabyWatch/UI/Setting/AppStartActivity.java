/*
 * Startup screen that checks the server for a newer version, offers an update, and then routes to
 * the login or main screen and closes itself. requestVersionInfo runs 200 ms after onCreate. An
 * error code or a thrown failure from that request goes straight to checkToken. checkUpdate runs
 * whenever appVersionInfoChangeEvent fires, and compares the stored remote version code with the
 * installed one. A chosen download runs on a worker thread and posts its outcome back through
 * handlerUpdate. installAPK passes the file to the system installer only when its signatures match
 * this app's.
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

import com.obsalin.BabyWatch.Framework.AppConst.AppConst;
import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Shared.AppVersionInfo;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Home.MainActivity;
import com.obsalin.BabyWatch.UI.Shared.ConfirmDialog;
import com.obsalin.BabyWatch.UI.User.UserLoginActivity;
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
* @brief 软件启动界面 检测软件更新，自动登录
*
*/
public class AppStartActivity extends BaseActivity{
    /**
     * Created anew for each download, and cancelled on the main thread by failDownload or
     * finishDownload.
     */
    private ProgressDialog pBar;    /**< 进度对话框*/
    /**
     * Created with the activity and so tied to the main thread's looper. The download thread posts
     * through it to reach the UI.
     */
    private Handler handlerUpdate = new Handler();  /**< 更新Handler*/
    /**
     * Set by checkUpdate and read later by the download thread and installAPK, so checkUpdate must
     * have run before any download starts.
     */
    private AppVersionInfo appVersionInfo;  /**< 版本更新信息*/
    /**
     * Becomes true only once the user picks "update now". After that, coming back from the
     * installer resumes this screen and onResume continues to login or main.
     */
    private boolean hasCheckedUpdate = false;   /**< 已检查过软件更新*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_start_activity);

        // The version request runs on the main thread 200 ms from now. Its reply can only reach
        // checkUpdate through the change-event subscription made below.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestVersionInfo();
            }
        }, 200);

        // The Integer in the event is ignored. Each event re-reads the stored version info from
        // scratch.
        Subscription subscription = AppManager.getInstance().getConfigState().appVersionInfoChangeEvent.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                checkUpdate();
            }
        });
        // Stored under this instance's toString() key, together with the request subscription, so
        // the single remove in onDestroy ends both.
        SubscriptionUtility.add(toString(), subscription);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SubscriptionUtility.remove(toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // At the first launch resume the flag is false, so routing waits for the version check
        // instead of running at once.
        if (hasCheckedUpdate) {
            checkToken();
        }
    }

    /**
     * @brief 检查更新
     */
    private void checkUpdate() {
        // With no version info at all, startup goes straight on to routing.
        appVersionInfo = AppManager.getInstance().getConfigState().getAppVersionInfo();
        if (appVersionInfo == null) {
            checkToken();
        } else if ( appVersionInfo.getVersionCode() > AppManager.getInstance().getConfigState().getVersionCode(this)) {
            String newVersionName = getString(R.string.latest_version) + appVersionInfo.getVersionName();
            ConfirmDialog.Builder confirmDialogBuilder = new ConfirmDialog.Builder(this).setTitle(R.string.new_version_available).setMessage(newVersionName);
            confirmDialogBuilder.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Choosing "later" continues routing, and checkToken then finishes this
                    // screen.
                    checkToken();
                }
            }).setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    downLoadAPKFile();
                    // Set right after the worker thread starts, before the download has finished.
                    hasCheckedUpdate = true;
                }
            }).show();
        } else {
            checkToken();
        }
    }

    /**
     * @brief 检查Token
     */
    private void checkToken() {
        // An empty or null token sends the user to login, and any other token sends them to the
        // main screen.
        String token = AppManager.getInstance().getUserModel().getCurrentUserInfo().getToken();
        if (TextUtils.isEmpty(token)) {
            Intent intentLogin = new Intent(this, UserLoginActivity.class);
            startActivity(intentLogin);
        } else {
            Intent intentMain = new Intent(this, MainActivity.class);
            startActivity(intentMain);
        }

        // This screen is finished on both paths, so Back from the next screen does not come back
        // here.
        finish();
    }

    /**
     * @brief 下载APK文件
     */
    private void downLoadAPKFile() {
        // A new dialog replaces any earlier one held in the field.
        pBar = new ProgressDialog(this);
        pBar.setTitle(getString(R.string.downloading));
        pBar.setMessage(getString(R.string.please_wait));
        // A spinner is used because no percentage is ever reported.
        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pBar.show();

        // Network and file work run off the main thread. Every outcome reaches the UI only through
        // finishDownload or failDownload.
        new Thread(){
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                File apkFile = null;
                try{
                    // Without mounted external storage the download fails before any connection is
                    // made.
                    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                        URL url = new URL(appVersionInfo.getUrl());    //url地址
                        conn =(HttpURLConnection)url.openConnection();
                        conn.connect();
                        conn.getContentLength();   //文件大小
                        is = conn.getInputStream();
                        // If the directory cannot be created, the download fails. The return still
                        // passes through finally, which closes the stream and disconnects.
                        File apkFileDic = new File(AppConst.APK_PATH);
                        if(!apkFileDic.exists()){
                            if (!apkFileDic.mkdirs()) {
                                failDownload();
                                return;
                            }
                        }
                        // The file name is package name plus version name plus ".apk", for example
                        // "com.a" and "2.0" give "com.a2.0.apk". installAPK rebuilds this exact
                        // name, so the two must change together.
                        apkFile = new File(apkFileDic, appVersionInfo.getPackageName() + appVersionInfo.getVersionName() + ".apk");
                        // A file that already exists is reused without downloading. installAPK
                        // still checks its signatures.
                        if (!apkFile.exists()) {
                            fos = new FileOutputStream(apkFile);
                            int count = 0;
                            byte buf[] = new byte[1024];
                            // Data is read in 1 KB chunks until read returns -1 at the end of the
                            // stream. A return of 0 is also treated as the end.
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
                    // Any IOException lands here, including a malformed URL and a dropped
                    // connection.
                    e.printStackTrace();
                    // A partly written file would be taken for a whole one at the next try.
                    if (fos != null) {
                        // fos is non-null only when this run created the file, so a file that
                        // existed before is not deleted.
                        apkFile.delete();
                    }
                    failDownload();
                } finally {
                    // Streams are closed on every path, including the early return. An error while
                    // closing is only printed.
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
        // Startup goes on without the update, as after "update later".
        handlerUpdate.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread. The dialog is cancelled before checkToken finishes the
                // screen.
                pBar.cancel();
                checkToken();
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
                // The success path also hops to the main thread before closing the dialog and
                // starting the installer.
                pBar.cancel();
                installAPK();        // 下载完成后安装APK文件
            }
        });
    }

    /**
     * @brief 安装APK文件
     */
    private void installAPK() {
        // Rebuilds the same path the download wrote to.
        File apkFile = new File(AppConst.APK_PATH, appVersionInfo.getPackageName() + appVersionInfo.getVersionName() + ".apk");
        // A file that fails the check is deleted so the next attempt downloads it again rather
        // than reusing it, and startup continues without the update.
        if (!hasMatchingSignature(apkFile)) {
            apkFile.delete();
            checkToken();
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
        // getPackageArchiveInfo returns null for a file it cannot parse. That case, and a missing
        // or empty signature list, counts as no match.
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Both sides are compared as sets, so order is ignored. For example, installed {A}
            // against archive {A} matches, while archive {A, B} does not.
            return new HashSet<>(Arrays.asList(installedInfo.signatures)).equals(new HashSet<>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package cannot be found, the check fails.
            return false;
        }
    }

    /**
     * @brief 获取版本信息
     */
    private void requestVersionInfo() {
        // The request fills rr in place, and the callback reads rr's state and finishCode. A
        // finish code of 10000 does nothing here, because routing then waits for the change event.
        ResRequest rr = new ResRequest();
        Observable<ResManager.Event> signal = AppManager.getInstance().getConfigState().requestResGetVersion(rr);
        // Kept under toString() so that onDestroy ends it and a late reply opens no screen.
        SubscriptionUtility.add(toString(), signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {
                if (event == ResManager.Event.StateChanged) {
                    if (rr.state == ResRequest.ResRequestState.Finish) {
                        if (rr.finishCode != 10000) {    // 返回错误
                            checkToken();
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // A thrown failure skips the update check and continues straight to login or main.
                checkToken();
            }
        }));
    }
}
