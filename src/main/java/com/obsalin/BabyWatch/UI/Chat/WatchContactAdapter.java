/*
 * Multi-select RecyclerView adapter for watch contacts. It keeps the selection in two parallel
 * records: isCheckList has one flag per row, and selectList holds the selected row indices in the
 * order they were picked. A row tap toggles both records, and onBindViewHolder reads isCheckList
 * to set each checkbox. getSelectList sorts the indices and maps them back to contacts, so callers
 * get the chosen rows in list order.
 */
package com.obsalin.BabyWatch.UI.Chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.mobile.netroid.toolbox.ImageLoader;
import com.obsalin.BabyWatch.Model.WatchManager.WatchBindInfo;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.CustomView.RoundImageView;
import com.obsalin.BabyWatch.Utility.LocalUtil.Netroid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Project：BabyWatch
 * Description：手表通讯录适配器
 */
public class WatchContactAdapter extends RecyclerView.Adapter<WatchContactAdapter.ViewHolder> {
    private Context context;
    private List<WatchBindInfo> list;
    /**
     * Same length as list; index i is true exactly when i appears in selectList.
     */
    private List<Boolean> isCheckList; //记录是否被点击
    /**
     * Holds row indices, not contacts. A list passed to the constructor is assigned directly, so
     * toggles here also change the caller's list object.
     */
    private List<Integer> selectList; //动态选择的数据

    /**
     * 构造方法
     * @param selectList 原始选择的数据
     */
    public WatchContactAdapter(Context context, List<WatchBindInfo> list, List<Integer> selectList) {
        this.context = context;
        this.list = list;
        // A null argument means nothing is preselected.
        if (selectList == null) {
            this.selectList = new ArrayList<>();
        } else {
            this.selectList = selectList;
        }
        // 初始化
        isCheckList = new ArrayList<>();
        for (WatchBindInfo info : list) {
            isCheckList.add(false);
        }
        // 初始化
        for (Integer i : this.selectList) {
            // Every preselected index must lie in 0 to list.size()-1, or set throws
            // IndexOutOfBoundsException.
            isCheckList.set(i, true);
        }
    }

    /**
     * 获取选定的联系人列表
     */
    public List<WatchBindInfo> getSelectList() {
        // Sorts in place, so a later getSelectPositionList call also sees sorted order. For
        // example, picks made as [3, 0, 2] become [0, 2, 3] and return the contacts at rows 0, 2
        // and 3.
        Collections.sort(selectList); //排序
        List<WatchBindInfo> result = new ArrayList<>();
        for (Integer i : selectList) {
            result.add(list.get(i));
        }
        return result;
    }

    /**
     * 获取选定的联系人的下标列表
     */
    public List<Integer> getSelectPositionList() {
        // Returns the adapter's own list, so it reflects later taps.
        return selectList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        RoundImageView rivContactHeadImage;
        ImageView ivContactType;
        TextView tvContactName;
        TextView tvContactPhone;
        CheckBox cbContactSelect;
        ImageLoader.ImageContainer ivContainer;

        public ViewHolder(View view) {
            super(view);
            rivContactHeadImage = (RoundImageView) view.findViewById(R.id.riv_contact_headimage);
            ivContactType = (ImageView) view.findViewById(R.id.iv_contact_type);
            tvContactName = (TextView) view.findViewById(R.id.tv_contact_name);
            tvContactPhone = (TextView) view.findViewById(R.id.tv_contact_phone);
            cbContactSelect = (CheckBox) view.findViewById(R.id.cb_contact_select);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition gives -1 while the holder is not bound to a row; the
                    // range check drops such taps.
                    int position = getAdapterPosition();
                    if (position >= 0 && position < getItemCount()) {
                        //记录选择状态
                        if (isCheckList.get(position)) {
                            isCheckList.set(position, false);
                            // The index is looked up first because remove with an int argument
                            // removes by index; remove(position) would drop whatever sits at that
                            // slot, not the value position.
                            selectList.remove(selectList.indexOf(position));
                        } else {
                            isCheckList.set(position, true);
                            selectList.add(position);
                        }
                        // Rebinds only this row, so its checkbox is redrawn from isCheckList.
                        notifyItemChanged(position);
                    }
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.group_add_member_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        WatchBindInfo item = list.get(position);
        // A recycled holder may still be loading the previous row's image; cancelling it stops
        // that image from landing in this row.
        if (holder.ivContainer != null) { //注销重用的容器
            holder.ivContainer.cancelRequest();
            holder.ivContainer = null;
        }
        //加载联系人头像
        // Every value is set in both branches, because a recycled holder shows another row's.
        if (!TextUtils.isEmpty(item.getHeadImageUrl())) {
            holder.ivContainer = Netroid.displayImage(item.getHeadImageUrl(), holder.rivContactHeadImage);
        } else {
            holder.rivContactHeadImage.setImageResource(R.drawable.bg_head_placeholder);
        }
        // Type 0 shows the app icon and type 1 shows the watch icon.
        if (item.getType() == 0) {
            holder.ivContactType.setImageResource(R.drawable.group_member_type_app);
        } else if (item.getType() == 1) {
            holder.ivContactType.setImageResource(R.drawable.group_member_type_watch);
        }
        if (!TextUtils.isEmpty(item.getName())) {
            holder.tvContactName.setText(item.getName());
        } else {
            holder.tvContactName.setText("");
        }
        if (!TextUtils.isEmpty(item.getPhone())) {
            holder.tvContactPhone.setText(item.getPhone());
        } else {
            holder.tvContactPhone.setText("");
        }
        // The checkbox only displays the state; toggling happens in the row click handler above.
        holder.cbContactSelect.setChecked(isCheckList.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
