/*
 * Shows the system head images from AppConstUI.SYSTEM_HEADIMAGE_URL in a four-column grid and
 * marks the one whose URL came in the intent. A tap returns the tapped URL under
 * "INTENT_KEY_HEAD_IMAGE_URL" with RESULT_OK and closes the screen. Both protected hooks, reading
 * the current selection and handling a tap, can be overridden by a subclass to change where the
 * selection comes from or what a tap does.
 */
package com.obsalin.BabyWatch.UI.User;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsalin.BabyWatch.Framework.AppConst.AppConstUI;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.CustomView.RoundImageView;
import com.obsalin.BabyWatch.Utility.LocalUtil.Netroid;

/**
 * 选择系统头像界面, 点击头像后把它的 URL 返回给调用者
 */
public class UserSelectHeadImageActivity extends BaseActivity {

    /**
     * Read once in onCreate. It is null when the caller passed no extra, and then no item is
     * marked.
     */
    private String selectedUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_select_head_image_activity);
        setToolbarTitle(R.string.head_image);

        selectedUrl = getSelectedHeadImageUrl();

        RecyclerView rvHeadImage = (RecyclerView) findViewById(R.id.rv_head_image);
        rvHeadImage.setLayoutManager(new GridLayoutManager(this, 4));
        rvHeadImage.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.head_image_item, parent, false);
                // The listener asks getAdapterPosition at click time instead of capturing a
                // position now, because a recycled holder later shows other rows.
                final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
                };
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onHeadImageClick(AppConstUI.SYSTEM_HEADIMAGE_URL[holder.getAdapterPosition()]);
                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                String url = AppConstUI.SYSTEM_HEADIMAGE_URL[position];
                Netroid.displayImage(url, (RoundImageView) holder.itemView.findViewById(R.id.riv_head_image));
                // Set on every bind, including to false, so a recycled view doesn't keep a
                // previous row's mark.
                holder.itemView.setSelected(url.equals(selectedUrl));
            }

            @Override
            public int getItemCount() {
                return AppConstUI.SYSTEM_HEADIMAGE_URL.length;
            }
        });
    }

    /**
     * 当前选中的头像 URL
     */
    protected String getSelectedHeadImageUrl() {
        return getIntent().getStringExtra("INTENT_KEY_HEAD_IMAGE_URL");
    }

    /**
     * 点击头像: 返回选中的 URL
     */
    protected void onHeadImageClick(String url) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_KEY_HEAD_IMAGE_URL", url);
        setResult(RESULT_OK, intent);
        finish();
    }
}
