/*
 * Binds each ContactsInfo of the given list to a call_monitor_item row showing its name and phone.
 * Rows index straight into the caller's list, so the owner must notify the adapter after changing
 * it.
 */
package com.obsalin.BabyWatch.UI.Call;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.BabyWatch.Model.Contacts.ContactsInfo;
import com.obsalin.BabyWatch.R;

import java.util.List;

/**
 * 监护联系人适配器: 显示有监护权限的联系人 (名字, 号码)
 */
public class CallMonitorAdapter extends RecyclerView.Adapter<CallMonitorAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvPhone;

        ViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tv_item_name);
            tvPhone = (TextView) view.findViewById(R.id.tv_item_phone);
        }
    }

    /**
     * Serves only to get a LayoutInflater.
     */
    private Context context;
    // This is the caller's list, which CallMonitorActivity changes in place.
    private List<ContactsInfo> list;

    public CallMonitorAdapter(Context context, List<ContactsInfo> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.call_monitor_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ContactsInfo contactsInfo = list.get(position);
        holder.tvName.setText(contactsInfo.getName());
        holder.tvPhone.setText(contactsInfo.getPhone());
    }

    @Override
    public int getItemCount() {
        // Read live from the shared list, so it reflects in-place changes once the adapter is
        // notified.
        return list.size();
    }
}
