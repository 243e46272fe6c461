/*
 * Binds a list of daily StudyProgressInfo rows to a RecyclerView. Each row shows the date, the
 * progress text after a label, and a right arrow only when the day has answer statistics. The
 * owner supplies the list reference through the constructor or setDataSet, and a null list counts
 * as empty. Each ViewHolder forwards taps to the listener set with setOnItemClickListener,
 * together with its current adapter position.
 */
package com.obsalin.BabyWatch.UI.Study;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.BabyWatch.Model.Study.StudyProgressInfo;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewOnItemClickListener;

import java.util.List;

public class StudyProgressAdapter extends RecyclerView.Adapter<StudyProgressAdapter.ViewHolder>
{
    private Context context;

    /**
     * The caller's own list reference, so rows the caller appends show up here.
     */
    private List<StudyProgressInfo> list;

    public StudyProgressAdapter(Context context, List<StudyProgressInfo> list)
    {
        super();
        this.context = context;
        this.list = list;
    }

    @Override
    public StudyProgressAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.study_progress_item, parent, false);

        return new StudyProgressAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StudyProgressAdapter.ViewHolder holder, int position)
    {
        StudyProgressInfo item = list.get(position);

        // An empty date or progress value clears the text view, which a recycled row would
        // otherwise keep from another day.
        if (!TextUtils.isEmpty(item.getStudyTime()))
        {
            holder.tvDate.setText(item.getStudyTime());
        }
        else
        {
            holder.tvDate.setText("");
        }

        if (!TextUtils.isEmpty(item.getComplete()))
        {
            // The complete text is joined straight onto the study_progress label, with no
            // separator added.
            String progress = context.getString(R.string.study_progress) + item.getComplete();
            holder.tvProgress.setText(progress);
        }
        else
        {
            holder.tvProgress.setText("");
        }

        // The arrow marks rows that can open the detail screen, matching the activity's click
        // rule.
        if (item.getAnswerStatisticsInfo() == null)
        {
            holder.ivRightArrow.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.ivRightArrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount()
    {
        return (list == null ? 0 : list.size());
    }

    public StudyProgressInfo getItem(int adapterPosition)
    {
        // Returns null for a null or empty list; otherwise an out-of-range position throws from
        // List.get.
        return ((list == null || list.isEmpty() ? null : list.get(adapterPosition)));
    }

    private RecyclerViewOnItemClickListener onItemClickListener;
    public void setOnItemClickListener(RecyclerViewOnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView  tvDate;
        TextView  tvProgress;
        ImageView ivRightArrow;

        public ViewHolder(View view)
        {
            super(view);
            tvDate = (TextView) view.findViewById(R.id.tv_item_date);
            tvProgress = (TextView) view.findViewById(R.id.tv_item_progress);
            ivRightArrow = (ImageView) view.findViewById(R.id.iv_arrow_right);
            // The listener field is read at click time, so a listener set after holders exist is
            // still used, and the position is looked up when the tap happens rather than when the
            // row was bound.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Only swaps the reference; it does not notify observers.
     */
    public void setDataSet(List<StudyProgressInfo> list)
    {
        this.list = list;
    }

    public void addDataSet(List<StudyProgressInfo> list)
    {
        // Appends to the current list, which must not be null.
        this.list.addAll(list);
    }
}
