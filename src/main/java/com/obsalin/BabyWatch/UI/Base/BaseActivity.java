/*
 * Base screen that applies the stored language before inflation, registers itself with
 * ActivityCollector for its lifetime, and offers toolbar helpers shared by the screens' layouts.
 * After the subclass has set up its views, onPostCreate matches the confirm text's visibility to
 * the confirm icon.
 */
package com.obsalin.BabyWatch.UI.Base;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Shared.ActivityCollector;
import com.obsalin.BabyWatch.Utility.LocalUtil.SharedPreferenceUtil;

import java.util.Locale;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language goes in before super.onCreate so that every string of the screen follows it.
        applyLanguage(SharedPreferenceUtil.getString("language", "zh"));
        super.onCreate(savedInstanceState);
        // Added here and removed in onDestroy, so each screen stays listed until it is destroyed.
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's confirm word shows with the confirm button, which screens show in onCreate.
        View ivConfirm = findViewById(R.id.iv_toolbar_confirm);
        // Layouts without the confirm icon skip this; a layout with the icon must also have
        // tv_toolbar_confirm.
        if (ivConfirm != null) {
            findViewById(R.id.tv_toolbar_confirm).setVisibility(ivConfirm.getVisibility());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }

    public void setToolbarTitle(int resId) {
        ((TextView) findViewById(R.id.tv_toolbar_title)).setText(resId);
    }

    public void setToolbarTitle(String title) {
        ((TextView) findViewById(R.id.tv_toolbar_title)).setText(title);
    }

    /**
     * The View parameter fits an onClick handler; it is ignored.
     */
    public void onClickIvToolbarBack(View v) {
        onBackPressed();
    }

    /**
     * Stores the language ("zh" or "en") and applies it; screens started afterwards use it.
     */
    public void switchLanguage(String lang) {
        SharedPreferenceUtil.commitString("language", lang);
        applyLanguage(lang);
    }

    private void applyLanguage(String lang) {
        // Any value other than "en", including the default "zh", maps to Simplified Chinese.
        Locale locale = "en".equals(lang) ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        updateLocale(getResources(), locale);
        // The application context's resources are updated too, so strings loaded through it follow
        // the same language.
        updateLocale(getApplicationContext().getResources(), locale);
    }

    private static void updateLocale(Resources resources, Locale locale) {
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
