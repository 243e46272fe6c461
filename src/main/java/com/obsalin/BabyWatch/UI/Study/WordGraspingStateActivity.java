/*
 * Shows a book's word-mastery counts: total words, recited words and mastered words, with optional
 * detail text for the last two. The screen's content comes from the study model's cached
 * WordGraspingStateInfo for the book. refreshView draws it once at start and again each time
 * wordGraspingStateInfoListChangeEvent emits. requestGetGraspingState asks the model to fetch the
 * state, and its callback only drives the loading dialog and the error hint. Both subscriptions
 * are stored under the activity's toString() key and released together in onDestroy.
 */
package com.obsalin.BabyWatch.UI.Study;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Study.WordGraspingStateInfo;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUIUtil.RequestDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUtil.SubscriptionUtility;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

public class WordGraspingStateActivity extends BaseActivity {

    private TextView tvWordCount;
    private TextView tvReciteCount;
    private TextView tvReciteDetail;
    private TextView tvGraspingCount;
    private TextView tvGraspingDetail;

    /**
     * Book number from the intent, 0 if absent; used only to look up the cached state.
     */
    private int book;

    private LoadingDialog loadingDialog;

    /**
     * The last value read from the model, replaced on every refreshView.
     */
    private WordGraspingStateInfo wordGraspingStateInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.study_word_grasping_state_activity);

        setToolbarTitle(R.string.word_study_statistics);

        book = getIntent().getIntExtra("INTENT_KEY_STUDY_BOOK", 0);

        tvWordCount = (TextView) findViewById(R.id.tv_word_count);
        tvReciteCount = (TextView) findViewById(R.id.tv_recite_count);
        tvReciteDetail = (TextView) findViewById(R.id.tv_recite_detail);
        tvGraspingCount = (TextView) findViewById(R.id.tv_grasping_count);
        tvGraspingDetail = (TextView) findViewById(R.id.tv_grasping_detail);

        // Subscribed before the request starts, so a change raised while the request runs still
        // reaches refreshView; the emitted Integer itself is ignored.
        Subscription subscription = AppManager.getInstance().getStudyModel().wordGraspingStateInfoListChangeEvent.subscribe(new Action1<Integer>() {

            @Override
            public void call(Integer integer) {
                refreshView();
            }
        });

        SubscriptionUtility.add(this.toString(), subscription);

        requestGetGraspingState();

        // Draws whatever the model already holds, so cached data shows before the request answers.
        refreshView();
    }

    @Override
    protected void onDestroy()
    {
        SubscriptionUtility.remove(this.toString());
        LoadingDialogUtil.closeDialog(loadingDialog);

        super.onDestroy();
    }

    private void refreshView() {
        wordGraspingStateInfo = AppManager.getInstance().getStudyModel().getWordGraspingStateInfo(book);
        // A null result leaves every view as it is.
        if (wordGraspingStateInfo != null) {
            String wordCount = String.format(getString(R.string.word_count), wordGraspingStateInfo.getWordCount());
            tvWordCount.setText(wordCount);

            String reciteWordCount = String.format(getString(R.string.recite_word_count), wordGraspingStateInfo.getReciteCount());
            tvReciteCount.setText(reciteWordCount);
            // Detail text is only written when non-empty, so an empty value keeps the text already
            // shown, from the layout or an earlier refresh.
            if (!TextUtils.isEmpty(wordGraspingStateInfo.getReciteDetail())) {
                tvReciteDetail.setText(wordGraspingStateInfo.getReciteDetail());
            }

            String graspingWordCount = String.format(getString(R.string.grasping_word_count), wordGraspingStateInfo.getGraspingCount());
            tvGraspingCount.setText(graspingWordCount);
            if (!TextUtils.isEmpty(wordGraspingStateInfo.getGraspingDetail())) {
                tvGraspingDetail.setText(wordGraspingStateInfo.getGraspingDetail());
            }
        }
    }

    private void requestGetGraspingState() {
        final ResRequest rr = new ResRequest();

        // This request takes no book; the book matters only when refreshView reads the result from
        // the model.
        Observable<ResManager.Event> signal = AppManager.getInstance().getStudyModel().requestResGetGraspingState(rr);

        // Kept under the same key, so that onDestroy also ends the request's callbacks.
        SubscriptionUtility.add(this.toString(), signal.subscribe(new Action1<ResManager.Event>() {

            @Override
            public void call(ResManager.Event event) {
                if (event == ResManager.Event.StateChanged) {
                    // Getting shows the dialog and reuses loadingDialog; Finish closes it whatever
                    // the finishCode is, and nothing else is read from rr here.
                    if (rr.state == ResRequest.ResRequestState.Getting) {
                        loadingDialog = LoadingDialogUtil.showDialog(WordGraspingStateActivity.this, loadingDialog);
                    } else if (rr.state == ResRequest.ResRequestState.Finish) {
                        LoadingDialogUtil.closeDialog(loadingDialog);
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // On a stream error the dialog closes and a hint with the fixed code 11 is shown.
                LoadingDialogUtil.closeDialog(loadingDialog);

                RequestDialogUtil.show(WordGraspingStateActivity.this, R.string.hint, 11);
            }
        }));
    }
}
