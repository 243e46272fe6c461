/*
 * Lists a book's daily study progress, newest day first, and pages backwards through time in day
 * windows. onCreate reads the book from the intent, fixes endTime at the last timestamp of today
 * and asks for the first window. Each later page is asked for by the recycler's load-more listener
 * after a one-second delay. requestGetStudyByBook builds each window from endTime. On success it
 * adds one row per day, either the server's record for that date or a placeholder, and then moves
 * endTime to the day before the window. The fields beginTime, endTime and studyProgressInfoList
 * carry this paging state from one request to the next.
 */
package com.obsalin.BabyWatch.UI.Study;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Study.StudyProgressInfo;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.CustomView.LoadMoreRecyclerView;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialogUtil;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewListDecoration;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewOnItemClickListener;
import com.obsalin.BabyWatch.Utility.LocalUIUtil.RequestDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUtil.DateTimeUtils;
import com.obsalin.BabyWatch.Utility.LocalUtil.SubscriptionUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;

public class StudyProgressActivity extends BaseActivity
{
    /**
     * Book number from the intent, 0 if absent; used for the title, the model request and the
     * placeholder rows, and passed on to WordGraspingStateActivity.
     */
    private int book;
    private LoadMoreRecyclerView lmrvStudyProgress;
    private StudyProgressAdapter studyProgressAdapter;
    /**
     * Starts null and is created on the first successful page, after which rows are only appended.
     * The adapter holds this same reference, so rows added here show in the list after refresh.
     */
    private List<StudyProgressInfo> studyProgressInfoList;

    private LoadingDialog loadingDialog;
    /**
     * Holds the delayed load-more requests, so onDestroy can drop any that are still pending.
     */
    private Handler handlerLoadMore = new Handler();

    /**
     * Window timestamps are stepped by this many units per day, so they are treated as seconds.
     */
    private static final long ONE_DAY_SECONDS = 60 * 60 * 24;
    /**
     * Turns each day of a window into the string compared with getStudyTime(); a server record
     * only matches a day when its date string has this same pattern.
     */
    private static final SimpleDateFormat STUDY_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Oldest timestamp of the window being requested, set again at the start of every request.
     */
    private long beginTime;
    /**
     * Newest timestamp of the next window. It starts at the end of today and, after each
     * successful page, becomes one day before that page's beginTime.
     */
    private long endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.study_progress_activity);

        book = getIntent().getIntExtra("INTENT_KEY_STUDY_BOOK", 0);
        String title = String.format(getString(R.string.book_number), book);
        setToolbarTitle(title);

        endTime = DateTimeUtils.getTodayLastTimeStamp();    //请求日志的截止时间戳

        // The first request goes out before the adapter exists, so the adapter is built with
        // studyProgressInfoList, which is still null unless an answer has already arrived;
        // getItemCount treats null as empty.
        requestGetStudyByBook(true);

        lmrvStudyProgress = (LoadMoreRecyclerView) findViewById(R.id.lmrv_study_progress);

        if (lmrvStudyProgress != null)
        {
            lmrvStudyProgress.setLayoutManager(new LinearLayoutManager(this));
            lmrvStudyProgress.setHasFixedSize(true);
            lmrvStudyProgress.addItemDecoration(new RecyclerViewListDecoration(this, LinearLayoutManager.VERTICAL));
            studyProgressAdapter = new StudyProgressAdapter(this, studyProgressInfoList);
            studyProgressAdapter.setOnItemClickListener(new RecyclerViewOnItemClickListener() {
                @Override
                public void onItemClick(View v, int adapterPosition) {

                    // Placeholder rows for days without a record carry no answer statistics, so
                    // tapping them does nothing; StudyProgressDetailActivity needs those
                    // statistics to be set.
                    if (studyProgressInfoList.get(adapterPosition).getAnswerStatisticsInfo() != null)
                    {
                        Intent intent = new Intent(StudyProgressActivity.this, StudyProgressDetailActivity.class);
                        intent.putExtra("INTENT_KEY_STUDY_PROGRESS_INFO", studyProgressInfoList.get(adapterPosition));
                        StudyProgressActivity.this.startActivity(intent);
                    }
                }
            });
            lmrvStudyProgress.setAdapter(studyProgressAdapter);

            lmrvStudyProgress.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
                @Override
                public void onLoadMore() {

                    // The next page is asked for one second after the list reaches its end.
                    handlerLoadMore.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestGetStudyByBook(false);
                        }
                    }, 1000);
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        // A page that is still to be asked for or answered no longer reaches this screen.
        handlerLoadMore.removeCallbacksAndMessages(null);
        // Ends every subscription stored under this activity's toString() key, which includes each
        // page request.
        SubscriptionUtility.remove(toString());
        LoadingDialogUtil.closeDialog(loadingDialog);
        super.onDestroy();
    }

    public void onClickBtnWordStudyStatistics(View view)
    {
        Intent intent = new Intent(this, WordGraspingStateActivity.class);
        intent.putExtra("INTENT_KEY_STUDY_BOOK", book);
        startActivity(intent);
    }

    /**
     * Only creates the list when it is still null; existing rows are never cleared.
     */
    private void refreshStudyProgressInfoList()
    {
        if (studyProgressInfoList == null)
        {
            studyProgressInfoList = new ArrayList<>();
        }
    }

    /**
     * Gives the current list to the adapter and tells the recycler that the load has ended. An
     * empty list forces hasMore to false, whatever the caller passed.
     */
    private void refresh(boolean hasMore)
    {
        refreshStudyProgressInfoList();

        studyProgressAdapter.setDataSet(studyProgressInfoList);

        hasMore = studyProgressInfoList.size() == 0 ? false : hasMore;

        lmrvStudyProgress.notifyMoreFinish(hasMore);
    }

    private void requestGetStudyByBook(final boolean isFirstRequest)
    {
        // The first window covers endTime and the six days before it (7 rows); later windows cover
        // three days (3 rows). With endTime E, the first window is E-6d..E, and the next is
        // E-9d..E-7d.
        if (isFirstRequest)
        {
            beginTime = endTime - 6 * ONE_DAY_SECONDS;
        }
        else
        {
            beginTime = endTime - 2  * ONE_DAY_SECONDS;
        }

        // The model fills in rr, and the callback reads its state, finishCode and
        // respDataClassMap.
        final ResRequest rr = new ResRequest();

        Observable<ResManager.Event> signal = AppManager.getInstance().getStudyModel().requestResGetStudyByBook(rr, book, beginTime, endTime, isFirstRequest);

        SubscriptionUtility.add(toString(), signal.subscribe(new Action1<ResManager.Event>() {

            @Override
            public void call(ResManager.Event event)
            {
                // Only StateChanged events are handled: Getting shows the loading dialog, and
                // Finish closes it and reads the result.
                if (event == ResManager.Event.StateChanged)
                {
                    if (rr.state == ResRequest.ResRequestState.Getting)
                    {
                        loadingDialog = LoadingDialogUtil.showDialog(StudyProgressActivity.this, loadingDialog);
                    }
                    else if (rr.state == ResRequest.ResRequestState.Finish)
                    {
                        LoadingDialogUtil.closeDialog(loadingDialog);

                        // Codes 0 and 2 both advance the window, but only 0 adds rows. Code 2 also
                        // stops paging. Code 1 shows a prompt and ends the load, so that scrolling
                        // to the end asks for the same window again. Any other code is ignored.
                        if (rr.finishCode == 0 || rr.finishCode == 2)
                        {
                            boolean hasMore = true;

                            if(rr.finishCode == 0)
                            {
                                // The day records are read from the "list" entry of
                                // respDataClassMap through an unchecked cast.
                                List<StudyProgressInfo> list = (List<StudyProgressInfo>) rr.respDataClassMap.get("list");

                                if (studyProgressInfoList == null)
                                {
                                    studyProgressInfoList = new ArrayList<StudyProgressInfo>();
                                }

                                // Walks the window from the newest day to the oldest, one step per
                                // day, so rows are appended newest first and each day adds exactly
                                // one row. For a given day, only the first record whose date
                                // string matches is used.
                                for (long time = endTime; time >= beginTime; time -= ONE_DAY_SECONDS)
                                {
                                    boolean hasStudyRecord = false;
                                    String parsedTime = DateTimeUtils.getDate(String.valueOf(time), STUDY_DATE_FORMAT);
                                    for (StudyProgressInfo studyProgressInfo:list)
                                    {
                                        if(studyProgressInfo.getStudyTime().equals(parsedTime))
                                        {
                                            hasStudyRecord = true;
                                            studyProgressInfoList.add(studyProgressInfo);
                                            break;
                                        }
                                    }

                                    if (!hasStudyRecord)
                                    {
                                        // Placeholder row: it has the date and the book set, the
                                        // "no record" text as its progress, and no answer
                                        // statistics, so the adapter hides its arrow.
                                        StudyProgressInfo studyProgressInfo = new StudyProgressInfo();
                                        studyProgressInfo.setStudyTime(parsedTime);
                                        studyProgressInfo.setComplete(getString(R.string.study_no_record));
                                        studyProgressInfo.setBook(book);
                                        studyProgressInfoList.add(studyProgressInfo);
                                    }
                                }
                            }

                            if(rr.finishCode == 2)
                            {
                                hasMore = false;
                            }

                            refresh(hasMore);

                            // The next window ends the day before this one began, so no day is
                            // repeated or skipped between pages.
                            endTime = beginTime - ONE_DAY_SECONDS;
                        }
                        else if(rr.finishCode == 1)
                        {
                            RequestDialogUtil.show(StudyProgressActivity.this, R.string.hint, rr.finishCode);
                            refresh(true);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable)
            {
                // On a stream error the dialog closes and a hint with the fixed code 11 is shown;
                // endTime stays where it was.
                LoadingDialogUtil.closeDialog(loadingDialog);

                RequestDialogUtil.show(StudyProgressActivity.this, R.string.hint, 11);
            }
        }));
    }
}
