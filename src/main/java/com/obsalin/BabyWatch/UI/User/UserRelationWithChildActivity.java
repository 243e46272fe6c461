/*
 * Lets the user pick or type their relation to the child, and then either returns it to the caller
 * or saves it on the current watch. Eight preset titles fill a two-column grid. Tapping a preset
 * writes its title into the edit text and highlights it, while focusing the edit text clears the
 * highlight. The toolbar confirm button checks the edit text and then acts on the
 * INTENT_KEY_RELATION_TYPE extra: 1 sends an edit request for the current watch, and 0 returns the
 * text as the result.
 */
package com.obsalin.BabyWatch.UI.User;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.WatchManager.WatchInfo;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialogUtil;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewAdapter;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewItem;
import com.obsalin.BabyWatch.UI.Shared.RecyclerView.RecyclerViewOnItemClickListener;
import com.obsalin.BabyWatch.Utility.LocalUIUtil.RequestDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUtil.InputCheck;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;

public class UserRelationWithChildActivity extends BaseActivity{

    private EditText etCustomRelationWithChild;

    /**
     * Set by preset taps and when the edit text gains focus, but the confirm handler reads the
     * edit text instead, so this field does not decide what is submitted.
     */
    private String relationWithChild;

    /**
     * Filled by initRelationList before the adapter is created; adapter positions index straight
     * into it.
     */
    private List<RecyclerViewItem> relationList;

    /**
     * Passed back into LoadingDialogUtil.showDialog on each Getting state, and closed on finish or
     * error.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_relation_with_child);

        setToolbarTitle(R.string.relation_with_child);

        ImageView ivConfirm =(ImageView) findViewById(R.id.iv_toolbar_confirm);
        etCustomRelationWithChild =(EditText) findViewById(R.id.et_custom_relation_with_child);

        // Must run before the adapter is built, because the adapter receives this list.
        initRelationList();

        final RecyclerView rvRelation = (RecyclerView) findViewById(R.id.rv_relation_with_child);

        rvRelation.setHasFixedSize(true);
        GridLayoutManager glManager = new GridLayoutManager(this, 2 );

        rvRelation.setLayoutManager(glManager);

        final RecyclerViewAdapter adapter = new RecyclerViewAdapter(this, relationList,0,R.layout.user_relation_with_child_item);

        adapter.setOnItemClickListener(new RecyclerViewOnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {


                // Requests focus for the list so the edit text can lose focus, which runs the
                // listener below that hides the keyboard.
                rvRelation.requestFocus();

                relationWithChild = relationList.get(position).getTitle();

                // Highlights the tapped item and copies its title into the edit text, which is the
                // text that confirm will submit.
                adapter.setSelectedPosition(position);
                etCustomRelationWithChild.setText(relationWithChild);
            }
        });

        rvRelation.setAdapter(adapter);

        // 0: choose relation for binding, 1: modify relation of the current watch
        final int type = getIntent().getIntExtra("INTENT_KEY_RELATION_TYPE",0);

        ivConfirm.setVisibility(View.VISIBLE);

        ivConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String relation = etCustomRelationWithChild.getText().toString();

                // The checks stop at the first failure: non-empty, Chinese per
                // InputCheck.isChinese, then at most 6 characters; a preset title goes through the
                // same checks as typed text.
                if( TextUtils.isEmpty( relation ) ){
                    RequestDialogUtil.showCheck(UserRelationWithChildActivity.this, R.string.empty_relation);
                    return;
                }

                if( !InputCheck.isChinese(relation) ){
                    RequestDialogUtil.showCheck(UserRelationWithChildActivity.this,R.string.relation_must_be_chinese);
                    return;
                }

                if( relation.length() > 6 ){
                    RequestDialogUtil.showCheck(UserRelationWithChildActivity.this,R.string.relation_cannot_over_6);
                    return;
                }

                // Any type other than 0 or 1 passes the checks and then does nothing.
                if(  type == 1  ){
                    requestModifyRelation(relation);
                }
                else if(  type == 0  ){

                    // For binding, the relation goes back to the caller under
                    // INTENT_KEY_BIND_RELATION, and no request is sent.
                    Intent intent =new Intent();

                    intent.putExtra("INTENT_KEY_BIND_RELATION",relation);

                    setResult(RESULT_OK,intent);

                    finish();

                }

            }
        });

        etCustomRelationWithChild.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Gaining focus clears the grid highlight with position -1 and copies the current
                // text into relationWithChild; losing focus hides the soft keyboard for this
                // field's window.
                if(hasFocus){
                    adapter.setSelectedPosition(-1);
                    relationWithChild = etCustomRelationWithChild.getText().toString();

                }else{

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etCustomRelationWithChild.getWindowToken(),0);
                }
            }
        });
    }

    /**
     * Builds the eight preset items in display order from string resources; the grid shows them
     * two per row.
     */
    private void initRelationList(){

        relationList = new ArrayList<>();

        RecyclerViewItem data1 = new RecyclerViewItem();
        data1.setTitle(getString(R.string.father));
        relationList.add(data1);

        RecyclerViewItem data2 = new RecyclerViewItem();
        data2.setTitle(getString(R.string.mother));
        relationList.add(data2);

        RecyclerViewItem data3 = new RecyclerViewItem();
        data3.setTitle(getString(R.string.grandfather));
        relationList.add(data3);

        RecyclerViewItem data4 = new RecyclerViewItem();
        data4.setTitle(getString(R.string.grandmother));
        relationList.add(data4);

        RecyclerViewItem data5 = new RecyclerViewItem();
        data5.setTitle(getString(R.string.grandfather2));
        relationList.add(data5);

        RecyclerViewItem data6 = new RecyclerViewItem();
        data6.setTitle(getString(R.string.grandmother2));
        relationList.add(data6);

        RecyclerViewItem data7 = new RecyclerViewItem();
        data7.setTitle(getString(R.string.brother));
        relationList.add(data7);

        RecyclerViewItem data8 = new RecyclerViewItem();
        data8.setTitle(getString(R.string.sister));
        relationList.add(data8);

    }



    /**
     * The parameter hides the field of the same name and holds the text that passed the confirm
     * checks.
     */
    private void requestModifyRelation( String relationWithChild ){

        final ResRequest rr = new ResRequest();

        // The watch manager model's current watch info gets the new relation and is then passed
        // whole to the edit request.
        WatchInfo watchInfo  = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();

        watchInfo.setRelation(relationWithChild);

        Observable<ResManager.Event> signal =
                AppManager
                        .getInstance()
                        .getWatchManagerModel()
                        .requestResEditWatchInfo(rr, watchInfo);

        // Getting shows the loading dialog; Finish closes it, and only finishCode 10000 finishes
        // the screen, while other codes show the failure dialog.
        signal.subscribe(new Action1<ResManager.Event>() {
            @Override
            public void call(ResManager.Event event) {

                if (event == ResManager.Event.StateChanged) {
                    if (rr.state == ResRequest.ResRequestState.Getting) {

                        loadingDialog = LoadingDialogUtil.showDialog(UserRelationWithChildActivity.this,loadingDialog);

                    } else if (rr.state == ResRequest.ResRequestState.Finish) {

                        LoadingDialogUtil.closeDialog(loadingDialog);
                        if (rr.finishCode == 10000) {

                            finish();

                        } else {

                            RequestDialogUtil.show(UserRelationWithChildActivity.this, R.string.modify_relation_fail, rr.finishCode);
                        }

                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

                // An error closes the dialog and reports the fixed code 11 in place of a
                // finishCode.
                LoadingDialogUtil.closeDialog(loadingDialog);
                RequestDialogUtil.show(UserRelationWithChildActivity.this, R.string.modify_relation_fail, 11);

            }
        });
    }





}
