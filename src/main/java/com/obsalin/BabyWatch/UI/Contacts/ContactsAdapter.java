/*
 * RecyclerView adapter showing each contact's name, number and three authority icons, plus an end
 * image shown only when the current watch's user is an admin. The list may be null, and
 * getItemCount treats that as empty. Row clicks are passed to a listener set by the owner,
 * together with the adapter position. setDataSet swaps the list without notifying, so the caller
 * must call notifyDataSetChanged afterwards, as ContactsActivity does.
 */
package com.obsalin.BabyWatch.UI.Contacts;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Model.Contacts.ContactsInfo;
import com.obsalin.BabyWatch.Model.WatchManager.WatchInfo;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewOnItemClickListener;

import java.util.List;

/**
 * Project：BabyWatch
 * Description：通讯录适配器
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {
    /**
     * 内部类: ViewHolder
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvNumber;
        ImageView ivAuthorityNormal;
        ImageView ivAuthorityEmergency;
        ImageView ivAuthorityMonitor;
        ImageView ivEndImage;

        public ViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tv_item_name);
            tvNumber = (TextView) view.findViewById(R.id.tv_item_number);
            ivAuthorityNormal = (ImageView) view.findViewById(R.id.iv_item_normal);
            ivAuthorityEmergency = (ImageView) view.findViewById(R.id.iv_item_emergency);
            ivAuthorityMonitor = (ImageView) view.findViewById(R.id.iv_item_monitor);
            ivEndImage = (ImageView) view.findViewById(R.id.iv_item_end_image);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // The position can be RecyclerView.NO_POSITION (-1) during a relayout, so
                        // the listener has to check it before using it.
                        onItemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }

    private RecyclerViewOnItemClickListener onItemClickListener;
    private List<ContactsInfo> list;

    /**
     * 构造方法
     */
    public ContactsAdapter(List<ContactsInfo> list) {
        // The list is held by reference, not copied.
        this.list = list;
    }

    public void setOnItemClickListener(RecyclerViewOnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setDataSet(List<ContactsInfo> list) {
        // Does not notify the RecyclerView; the caller must trigger a redraw.
        this.list = list;
    }

    public ContactsInfo getItem(int adapterPosition) {
        // Returns null for a null or empty list; a position outside a non-empty list still throws
        // from get.
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(adapterPosition);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ContactsInfo contactsInfo = list.get(position);
        // Every view is set in both branches because holders are reused and would otherwise show
        // another contact's values.
        if (contactsInfo.getName() != null) {
            holder.tvName.setText(contactsInfo.getName());
        } else {
            holder.tvName.setText("");
        }
        if (contactsInfo.getPhone() != null) {
            holder.tvNumber.setText(contactsInfo.getPhone());
        } else {
            holder.tvNumber.setText("");
        }
        if (contactsInfo.isHaveAuthorityNormal()) {
            holder.ivAuthorityNormal.setVisibility(View.VISIBLE);
        } else {
            holder.ivAuthorityNormal.setVisibility(View.GONE);
        }
        if (contactsInfo.isHaveAuthorityEmergency()) {
            holder.ivAuthorityEmergency.setVisibility(View.VISIBLE);
        } else {
            holder.ivAuthorityEmergency.setVisibility(View.GONE);
        }
        if (contactsInfo.isHaveAuthorityMonitor()) {
            holder.ivAuthorityMonitor.setVisibility(View.VISIBLE);
        } else {
            holder.ivAuthorityMonitor.setVisibility(View.GONE);
        }
        // Looked up on every bind, so rows bound after the current watch changes use the new admin
        // state.
        WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
        if (watchInfo != null && watchInfo.isAdmin()) {
            holder.ivEndImage.setVisibility(View.VISIBLE);
        } else {
            holder.ivEndImage.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Reporting 0 for a null list means the RecyclerView never binds a row, so
        // onBindViewHolder never calls get on null.
        return list == null ? 0 : list.size();
    }
}
