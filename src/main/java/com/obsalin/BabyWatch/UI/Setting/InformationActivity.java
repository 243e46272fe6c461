/*
 * Shows the information layout under its toolbar title and fills tv_app_version with the version
 * name read through AppManager's config state for this context. Nothing else on the page is set in
 * code.
 */
package com.obsalin.BabyWatch.UI.Setting;

import android.os.Bundle;
import android.widget.TextView;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;

/**
* @brief 信息页面 应用名称和版本
*
*/
public class InformationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information_activity);
        setToolbarTitle(R.string.information);

        TextView tvAppVersion = (TextView) findViewById(R.id.tv_app_version);
        tvAppVersion.setText(AppManager.getInstance().getConfigState().getVersionName(this));
    }
}
