/*
 * Shows the about screen, where each public handler taking a View opens one of five other settings
 * screens. Each handler starts its screen with a plain explicit Intent and no extras. This screen
 * is not finished, so Back returns to it.
 */
package com.obsalin.BabyWatch.UI.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;

/**
* @brief 关于页面
*
*/
public class AboutActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        setToolbarTitle(R.string.about);
    }

    /**
     * @brief 点击信息内容，进入信息页面
     * @param view 点击View
     */
    public void onClickLlInformation(View view) {
        // No extras are added, so InformationActivity gets nothing from this screen beyond the
        // launch itself.
        Intent intentInformation = new Intent(this, InformationActivity.class);
        startActivity(intentInformation);
    }

    /**
     * @brief 点击反馈，进入反馈页面
     * @param view 点击View
     */
    public void onClickLlFeedBack(View view) {
        Intent intentFeedback = new Intent(this, FeedBackActivity.class);
        startActivity(intentFeedback);
    }

    /**
     * @brief 点击软件版本，进入版本信息页面
     * @param view 点击View
     */
    public void onClickLlAppVersion(View view) {
        Intent intentAppVersion = new Intent(this, AppVersionActivity.class);
        startActivity(intentAppVersion);
    }

    /**
     * @brief 点击帮助，进入帮助页面
     * @param view 点击view
     */
    public void onClickLlHelp(View view) {
        Intent intentHelp = new Intent(this, HelpActivity.class);
        startActivity(intentHelp);
    }

    /**
     * @brief 点击隐私政策，进入隐私政策页面
     * @param view 点击view
     */
    public void onClickTvPrivacyPolicy(View view) {
        // The privacy policy screen is started with a plain Intent like the others, so it has no
        // data from this page to rely on.
        Intent intentPrivacyPolicy = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intentPrivacyPolicy);
    }
}
