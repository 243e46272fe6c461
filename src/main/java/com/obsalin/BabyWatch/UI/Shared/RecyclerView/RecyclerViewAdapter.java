/*
 * Binds a shared list of RecyclerViewItem rows into one item layout. All rows use one view type. A
 * single selected position is drawn through the row view's selected state. Clicks are forwarded,
 * with the adapter position, to one optional listener. The list is held by reference, so a caller
 * that changes it must call a notify method afterwards.
 */
package com.obsalin.BabyWatch.UI.Shared.RecyclerView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.BabyWatch.R;

import java.util.List;

/**
 * A list of RecyclerViewItem rows in the given item layout. A row layout may hold any of
 * iv_item_icon, tv_item_title, tv_item_content and iv_item_end_image; only those present are bound.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    private List<RecyclerViewItem> list;
    /**
     * Returned for every position, so all rows share one view type and one holder layout.
     */
    private int viewType;
    private int itemLayoutResId;
    /**
     * -1 matches no adapter position, so no row is selected until setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    private RecyclerViewOnItemClickListener onItemClickListener;

    // Only stores: it may run in a field initializer, before the activity has a base context.
    // Rows are inflated with the parent's context.
    public RecyclerViewAdapter(Context context, List<RecyclerViewItem> list, int viewType, int itemLayoutResId) {
        this.list = list;
        this.viewType = viewType;
        this.itemLayoutResId = itemLayoutResId;
    }

    public void setOnItemClickListener(RecyclerViewOnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    // A position of -1 selects nothing.
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // A full refresh redraws both the old and the new selected rows, at the cost of rebinding
        // every visible row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Attaching is left to RecyclerView (attachToRoot false), while the parent still supplies
        // the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutResId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RecyclerViewItem item = list.get(position);

        holder.itemView.setSelected(position == selectedPosition);

        if (holder.ivIcon != null) {
            // An icon id of 0, the default of an unset RecyclerViewItem, hides the icon with GONE
            // so the other views take its space.
            if (item.getIconResId() == 0) {
                holder.ivIcon.setVisibility(View.GONE);
            } else {
                holder.ivIcon.setVisibility(View.VISIBLE);
                holder.ivIcon.setImageResource(item.getIconResId());
            }
        }
        if (holder.tvTitle != null) {
            holder.tvTitle.setText(item.getTitle());
        }
        if (holder.tvContent != null) {
            holder.tvContent.setText(item.getContent());
        }
        if (holder.ivEndImage != null) {
            holder.ivEndImage.setVisibility(item.isEndImageExists() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the four optional views once per holder. A layout without one of them leaves that
     * field null, and onBindViewHolder skips it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvTitle;
        TextView tvContent;
        ImageView ivEndImage;

        public ViewHolder(View view) {
            super(view);
            ivIcon = (ImageView) view.findViewById(R.id.iv_item_icon);
            tvTitle = (TextView) view.findViewById(R.id.tv_item_title);
            tvContent = (TextView) view.findViewById(R.id.tv_item_content);
            ivEndImage = (ImageView) view.findViewById(R.id.iv_item_end_image);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // getAdapterPosition gives the row's current place in the adapter, so a
                        // click after items move reports the moved position.
                        onItemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }
}
