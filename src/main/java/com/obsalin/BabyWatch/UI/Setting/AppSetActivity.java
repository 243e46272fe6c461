/*
 * Settings hub that opens the offline map and about screens and runs a language picker in
 * SelectActivity for a result. initData builds a two-entry list and a preselected index from the
 * stored "language" preference. onActivityResult compares the returned index with that
 * preselection. On a change it switches the language, removes the activities tracked by
 * ActivityCollector and starts MainActivity afresh. Position 0 means "zh" and position 1 means
 * "en", both in the list and in the result.
 */
package com.obsalin.BabyWatch.UI.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Home.MainActivity;
import com.obsalin.BabyWatch.UI.Map.OffLineMapActivity;
import com.obsalin.BabyWatch.UI.Shared.ActivityCollector;
import com.obsalin.BabyWatch.UI.Shared.SelectActivity;
import com.obsalin.BabyWatch.Utility.LocalUtil.SharedPreferenceUtil;

import java.util.ArrayList;

/**
* @brief App设置页面
*
*/
public class AppSetActivity extends BaseActivity {
    /**
     * Entry order matters: the picker returns a position into this list, and onActivityResult maps
     * 0 to Chinese and 1 to English.
     */
    private ArrayList<String> selectableLanguageList;   /**< 可选择的语言列表 */
    /**
     * Position the picker starts on, and the value a returned choice is compared against to decide
     * whether anything changed.
     */
    private int defaultIndex;   /**< 默认选中项索引 */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_set_activity);
        setToolbarTitle(R.string.apps_setting);
        initData();
    }

    /**
     * @brief 初始化数据
     */
    private void initData() {
        selectableLanguageList = new ArrayList<>();
        selectableLanguageList.add(getString(R.string.zh_rcn));
        selectableLanguageList.add(getString(R.string.en));
        // The default "zh" makes a missing preference count as Chinese. Any stored value other
        // than "zh", not only "en", gives index 1.
        if (SharedPreferenceUtil.getString("language", "zh").equals("zh")) {
            defaultIndex = 0;
        } else {
            defaultIndex = 1;
        }
    }

    /**
     * @brief 点击离线地图，进入离线地图页面
     * @param view 点击View
     */
    public void onClickLlOffLineMap(View view) {
        Intent intentOfflineMap = new Intent(this, OffLineMapActivity.class);
        startActivity(intentOfflineMap);
    }

    /**
     * @brief 点击选择语言，进入语言页面
     * @param view 点击View
     */
    public void onClickLlChooseLanguage(View view) {
        Intent intent = new Intent(this, SelectActivity.class);
        // SelectActivity must read these extras under the same string keys. The title is passed as
        // a resource id, not as text.
        intent.putExtra("INTENT_KEY_TITLE_RES_ID", R.string.choose_language);
        intent.putExtra("INTENT_KEY_IS_SINGLE_SELECT", true);
        intent.putStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST", selectableLanguageList);
        intent.putExtra("INTENT_KEY_SELECTED_POSITION", defaultIndex);
        // Request code 0 is the value onActivityResult checks before acting on the reply.
        startActivityForResult(intent, 0);
    }

    /**
     * @brief 点击关于，进入关于页面
     * @param view 点击View
     */
    public void onClickLlAbout(View view) {
        Intent intentAbout = new Intent(this, AboutActivity.class);
        startActivity(intentAbout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, missing data or another request code falls through and nothing
        // changes.
        if (resultCode == RESULT_OK && data != null && requestCode == 0) {
            // If the extra is absent, the index reads as 0, which is the Chinese entry.
            int selectIndex = data.getIntExtra("INTENT_KEY_SELECTED_POSITION", 0);
            // Picking the language already in use does nothing. For example, a stored "en" gives
            // defaultIndex 1, and picking 0 then calls switchLanguage("zh").
            if (selectIndex != defaultIndex) {
                switch (selectIndex) {
                    case 0:
                        switchLanguage("zh");
                        break;
                    case 1:
                        switchLanguage("en");
                        break;
                }
                // The tracked activities are removed before MainActivity starts, so the main
                // screen is rebuilt after the switch. An index other than 0 or 1 switches nothing
                // but still reaches this restart.
                ActivityCollector.removeAll();
                Intent intentMain = new Intent(this, MainActivity.class);
                startActivity(intentMain);
            }
        }
    }
}
