/*
 * Shows a list of strings passed in the launching intent and marks the row at the passed selected
 * position with its end image. When the intent asks for single select, a tap returns the tapped
 * position as the result and closes the page. All inputs come from intent extras, and the result
 * uses the same INTENT_KEY_SELECTED_POSITION key as the input.
 */
package com.obsalin.BabyWatch.UI.Shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewAdapter;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewItem;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewListDecoration;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewOnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用选择界面: 显示传入的列表, 选中项打勾; 单选时点击即返回所选位置
 */
public class SelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_activity);

        final Intent intent = getIntent();
        // Without a title extra the resource id passed is 0.
        setToolbarTitle(intent.getIntExtra("INTENT_KEY_TITLE_RES_ID", 0));

        // This extra is required, since the loop below reads its size.
        ArrayList<String> contentList = intent.getStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST");
        // The default -1 matches no index, so no row is marked when the caller sends no selection.
        int selected = intent.getIntExtra("INTENT_KEY_SELECTED_POSITION", -1);
        List<RecyclerViewItem> list = new ArrayList<>();
        for (int i = 0; i < contentList.size(); i++) {
            RecyclerViewItem item = new RecyclerViewItem();
            item.setTitle(contentList.get(i));
            item.setIsEndImageExists(i == selected);
            list.add(item);
        }

        RecyclerView rvSelect = (RecyclerView) findViewById(R.id.rv_select);
        rvSelect.setLayoutManager(new LinearLayoutManager(this));
        rvSelect.addItemDecoration(new RecyclerViewListDecoration(this, LinearLayoutManager.VERTICAL));
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(this, list, 0, R.layout.select_item);
        adapter.setOnItemClickListener(new RecyclerViewOnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Without the single select flag a tap does nothing; the page only shows the
                // marked item and is left with back.
                if (intent.getBooleanExtra("INTENT_KEY_IS_SINGLE_SELECT", false)) {
                    Intent data = new Intent();
                    data.putExtra("INTENT_KEY_SELECTED_POSITION", position);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        rvSelect.setAdapter(adapter);
    }
}
