/*
 * Shows the answer statistics of one study day, passed in the intent as a serializable
 * StudyProgressInfo: the date, word count, answer count, error rate and time taken. The caller
 * must pass an object whose answer statistics are set. If the extra is missing, the views are left
 * as laid out.
 */
package com.obsalin.BabyWatch.UI.Study;

import android.os.Bundle;
import android.widget.TextView;

import com.obsalin.BabyWatch.Model.Study.StudyProgressInfo;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.Utility.LocalUtil.DateTimeUtils;

public class StudyProgressDetailActivity extends BaseActivity
{
    private TextView tvDate;
    private TextView tvWordCount;
    private TextView tvAnswerCount;
    private TextView tvWrongCount;
    private TextView tvTime;

    private LoadingDialog loadingDialog;

    private StudyProgressInfo studyProgressInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.study_progress_detail_activity);

        setToolbarTitle(R.string.complete_result);

        studyProgressInfo = (StudyProgressInfo) getIntent().getSerializableExtra("INTENT_KEY_STUDY_PROGRESS_INFO");

        initView();
    }

    private void initView()
    {
        tvDate = (TextView) findViewById(R.id.tv_date);
        tvWordCount = (TextView) findViewById(R.id.tv_word_count);
        tvAnswerCount = (TextView) findViewById(R.id.tv_answer_count);
        tvWrongCount = (TextView) findViewById(R.id.tv_wrong_count);
        tvTime = (TextView) findViewById(R.id.tv_time);

        if (studyProgressInfo != null)
        {
            tvDate.setText(studyProgressInfo.getStudyTime());
            String wordCount = String.format(getString(R.string.word_count), studyProgressInfo.getAnswerStatisticsInfo().getWordCount());
            tvWordCount.setText(wordCount);
            String answerCount = String.format(getString(R.string.answer_count), studyProgressInfo.getAnswerStatisticsInfo().getAnswerCount());
            tvAnswerCount.setText(answerCount);
            // Accuracy is read as a whole number followed by one trailing character, which is
            // dropped before parsing, and the error rate is 100 minus that number. For example,
            // "85%" gives 85, so 15 is shown followed by "%". Any non-digit text before the last
            // character makes parseInt throw.
            int wrongRate = 100 - Integer.parseInt(studyProgressInfo.getAnswerStatisticsInfo().getAccuracy()
                    .substring(0, studyProgressInfo.getAnswerStatisticsInfo().getAccuracy().length() - 1));
            String wrongCount = String.format(getString(R.string.wrong_rate), wrongRate) + "%";
            tvWrongCount.setText(wrongCount);
            // DateTimeUtils.convertTime turns the timeout into display text before it fills the
            // take_time format.
            String time = DateTimeUtils.convertTime(studyProgressInfo.getAnswerStatisticsInfo().getTimeout());
            String takeTime = String.format(getString(R.string.take_time),
                    time);
            tvTime.setText(takeTime);
        }
    }
}
