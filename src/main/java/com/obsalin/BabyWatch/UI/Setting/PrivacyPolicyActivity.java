/*
 * Shows the privacy policy layout under its toolbar title; the page has no logic beyond setting
 * its content view.
 */
package com.obsalin.BabyWatch.UI.Setting;

import android.os.Bundle;

import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;

/**
* @brief 隐私政策页面
*
*/
public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_activity);
        setToolbarTitle(R.string.privacy_policy);
    }
}
