/*
 * Lets the user create or edit one contact. It loads a ContactsInfo from the contacts model by the
 * id in the launching intent, then fills three text fields and three permission toggles from it.
 * On save it writes the edited values back into that object and asks the model to save it. Before
 * a toggle is switched, the model's contact list is counted to cap how many other contacts hold
 * that permission. Save and delete each pass a fresh ResRequest to the model, subscribe to the
 * returned Observable, and read progress from that request to drive a loading dialog and close the
 * screen on success.
 */
package com.obsalin.BabyWatch.UI.Contacts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obsalin.BabyWatch.Framework.AppManager;
import com.obsalin.BabyWatch.Framework.ResManager;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Contacts.ContactsInfo;
import com.obsalin.BabyWatch.R;
import com.obsalin.BabyWatch.UI.Base.BaseActivity;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialog;
import com.obsalin.BabyWatch.UI.Shared.LoadingDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUIUtil.RequestDialogUtil;
import com.obsalin.BabyWatch.Utility.LocalUtil.InputCheck;

import java.util.List;

import rx.Observable;
import rx.functions.Action1;

public class ContactsSetActivity extends BaseActivity {

    private EditText etNickname;
    private EditText etPhoneNumber;
    private EditText etShortNumber;
    private ImageView ivNormal;
    private ImageView ivEmergency;
    private ImageView ivMonitor;

    /**
     * The contact being edited or created. Its id keeps it out of the cap counts, and
     * requestSaveContacts writes the validated field values into it before sending it to the
     * model.
     */
    private ContactsInfo contactsInfo;

    /**
     * Shared by save and delete. showDialog receives the previous instance and returns the one to
     * keep, so the field is reassigned on every Getting state.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_set_activity);

        // The new-contact id selects create mode, and any other id shows the delete button. The
        // lookup must return a non-null contactsInfo in both modes, because the fields below read
        // it without a check.
        String contactsId = getIntent().getStringExtra("INTENT_KEY_CONTACTS_ID");
        contactsInfo = AppManager.getInstance().getContactsModel().getContactsInfo(contactsId);

        if (contactsId.equals(ContactsInfo.CONTACTS_ID_NEW_CONTACTS)) {
            setToolbarTitle(R.string.create_contacts);
        } else {
            setToolbarTitle(R.string.edit_contacts);
            findViewById(R.id.btn_delete_contacts).setVisibility(View.VISIBLE);
        }

        // The confirm icon in the toolbar is the only save trigger bound here. The null check
        // skips the binding when the layout has no such view.
        ImageView ivConfirm = (ImageView) findViewById(R.id.iv_toolbar_confirm);
        if (ivConfirm != null) {
            ivConfirm.setVisibility(View.VISIBLE);
            ivConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestSaveContacts();
                }
            });
        }

        etNickname = (EditText) findViewById(R.id.et_nickname);
        etPhoneNumber = (EditText) findViewById(R.id.et_phone_number);
        etShortNumber = (EditText) findViewById(R.id.et_short_number);

        // Only non-empty stored values are prefilled. The cursor is moved to the end so typing
        // appends to the existing text.
        if (!TextUtils.isEmpty(contactsInfo.getName())) {
            etNickname.setText(contactsInfo.getName());
            etNickname.setSelection(etNickname.length());
        }

        if (!TextUtils.isEmpty(contactsInfo.getPhone())) {
            etPhoneNumber.setText(contactsInfo.getPhone());
            etPhoneNumber.setSelection(etPhoneNumber.length());
        }

        if (!TextUtils.isEmpty(contactsInfo.getShortNumber())) {
            etShortNumber.setText(contactsInfo.getShortNumber());
            etShortNumber.setSelection(etShortNumber.length());
        }

        // Each toggle's selected state is its on/off value. requestSaveContacts later reads these
        // states back into contactsInfo.
        ivNormal = (ImageView) findViewById(R.id.iv_switch_normal);
        if (ivNormal != null) {
            ivNormal.setSelected(contactsInfo.isHaveAuthorityNormal());
        }

        ivEmergency = (ImageView) findViewById(R.id.iv_switch_emergency);
        if (ivEmergency != null) {
            ivEmergency.setSelected(contactsInfo.isHaveAuthorityEmergency());
        }

        ivMonitor = (ImageView) findViewById(R.id.iv_switch_monitor);
        if (ivMonitor != null) {
            ivMonitor.setSelected(contactsInfo.isHaveAuthorityMonitor());
        }
    }

    /**
     * The cap is checked only when switching on. For example, with 20 other contacts holding
     * normal permission, 20 + 1 > 20, so a dialog is shown and the toggle stays off.
     */
    public void onClickIvSwitchNormal(View view) {
        if (!view.isSelected() && checkNormal()) {
            RequestDialogUtil.showCheck(ContactsSetActivity.this, R.string.normal_number_cannot_above_20);
            return;
        }

        view.setSelected(!view.isSelected());

        // Normal and emergency are exclusive, so any accepted click on normal clears emergency,
        // whether normal ends up on or off.
        if (ivEmergency.isSelected()) {
            ivEmergency.setSelected(false);
        }
    }

    /**
     * Mirrors the normal handler with a cap of 5 emergency contacts, and clears normal on any
     * accepted click.
     */
    public void onClickIvSwitchEmergency(View view) {
        if (!view.isSelected() && checkEmergency()) {
            RequestDialogUtil.showCheck(ContactsSetActivity.this, R.string.emergency_number_cannot_above_5);
            return;
        }

        view.setSelected(!view.isSelected());

        if (ivNormal.isSelected()) {
            ivNormal.setSelected(false);
        }
    }

    /**
     * The cap check runs before the toggle whatever the current state. Monitor is independent of
     * the other two toggles.
     */
    public void onClickIvSwitchMonitor(View view) {
        if (checkMonitor()) {
            RequestDialogUtil.showCheck(ContactsSetActivity.this, R.string.monitor_number_cannot_above_5);
            return;
        }

        view.setSelected(!view.isSelected());

    }

    /**
     * The delete button is made visible only in edit mode, in onCreate.
     */
    public void onClickBtnDeleteContacts(View view) {
        requestDeleteContacts();
    }

    /**
     * Counts contacts in the model list, other than this one, that hold normal permission. Returns
     * true when adding this contact would exceed 20. A null list counts as zero, so with 19 others
     * the total is 20, which is not above 20, and the method returns false.
     */
    private boolean checkNormal() {
        int numberNormal = 0;

        List<ContactsInfo> contactsInfoList = AppManager.getInstance().getContactsModel().getContactsInfoList();
        if (contactsInfoList != null) {
            for (ContactsInfo contactsInfo : contactsInfoList) {
                // Matching by id keeps an already saved contact from counting itself against its
                // own cap.
                if (!contactsInfo.getId().equals(this.contactsInfo.getId()))
                    if (contactsInfo.isHaveAuthorityNormal()) {
                        numberNormal++;
                    }
            }
        }

        if (numberNormal + 1 > 20) {
            return true;
        }

        return false;
    }

    /**
     * Same counting as checkNormal for emergency permission, with a limit of 5. For example, 4
     * others give 5, which is allowed.
     */
    private boolean checkEmergency() {
        int numberEmergency = 0;

        List<ContactsInfo> contactsInfoList = AppManager.getInstance().getContactsModel().getContactsInfoList();
        if (contactsInfoList != null) {
            for (ContactsInfo contactsInfo : contactsInfoList) {
                if (!contactsInfo.getId().equals(this.contactsInfo.getId()))
                    if (contactsInfo.isHaveAuthorityEmergency()) {
                        numberEmergency++;
                }
            }
        }

        if (numberEmergency + 1 > 5) {
            return true;
        }

        return false;
    }


    /**
     * Same counting for monitor permission, with a limit of 5.
     */
    private boolean checkMonitor() {
        int numberMonitor = 0;

        List<ContactsInfo> contactsInfoList = AppManager.getInstance().getContactsModel().getContactsInfoList();
        if (contactsInfoList != null) {
            for (ContactsInfo contactsInfo : contactsInfoList) {
                if (!contactsInfo.getId().equals(this.contactsInfo.getId()))
                    if (contactsInfo.isHaveAuthorityMonitor()) {
                        numberMonitor++;
                }
            }
        }

        if (numberMonitor + 1 > 5) {
            return true;
        }

        return false;
    }


    /**
     * Checks run in a fixed order and stop at the first failure, so the user sees one message at a
     * time. The nickname must be non-empty, pass InputCheck.isChinese and be at most 6 characters.
     * The phone number must be non-empty, numeric and at least 2 characters.
     */
    private void requestSaveContacts() {
        String nickname = etNickname.getText().toString();
        if (TextUtils.isEmpty(nickname)) {
            RequestDialogUtil.showCheck(ContactsSetActivity.this, R.string.contacts_nickname_cannot_be_empty);
            return;
        } else {
            if (!InputCheck.isChinese(nickname)) {
                RequestDialogUtil.showCheck(ContactsSetActivity.this, R.string.contacts_nickname_must_be_chinese);
                return;
            }

            if (nickname.length() > 6) {
                RequestDialogUtil.showCheck(ContactsSetActivity.this, R.string.contacts_nickname_cannot_over_6);
                return;
            }
        }

        String phoneNum = etPhoneNumber.getText().toString();
        if (TextUtils.isEmpty(phoneNum)) {
            RequestDialogUtil.showCheck(ContactsSetActivity.this, R.string.phone_number_cannot_be_empty);
            return;
        } else {
            if (!InputCheck.isNumber(phoneNum)) {
                RequestDialogUtil.showCheck(ContactsSetActivity.this, R.string.phone_number_must_be_number);
                return;
            }

            if (phoneNum.length() < 2) {
                RequestDialogUtil.showCheck(ContactsSetActivity.this, R.string.contact_phone_must_long_than_2);
                return;
            }
        }

        // The short number is optional, but any text entered must be numeric and at least 2
        // characters. An empty value is still written below, replacing any earlier short number.
        String shortNum = etShortNumber.getText().toString();
        if (!TextUtils.isEmpty(shortNum)) {
            if (!InputCheck.isNumber(shortNum)) {
                RequestDialogUtil.showCheck(ContactsSetActivity.this, R.string.short_number_must_be_number);
                return;
            }

            if (shortNum.length() < 2) {
                RequestDialogUtil.showCheck(ContactsSetActivity.this, R.string.short_number_must_long_than_2);
                return;
            }
        }

        // At least one permission toggle must be on.
        if (!ivEmergency.isSelected() && !ivNormal.isSelected() && !ivMonitor.isSelected()) {
            RequestDialogUtil.showCheck(ContactsSetActivity.this, R.string.please_select_auth);
            return;
        }

        // The fields are written only after every check passes, so a rejected save leaves
        // contactsInfo unchanged.
        contactsInfo.setName(nickname);
        contactsInfo.setPhone(phoneNum);
        contactsInfo.setShortNumber(shortNum);
        contactsInfo.setIsHaveAuthorityEmergency(ivEmergency.isSelected());
        contactsInfo.setIsHaveAuthorityNormal(ivNormal.isSelected());
        contactsInfo.setIsHaveAuthorityMonitor(ivMonitor.isSelected());

        // The model updates rr as the request progresses. The StateChanged event only signals a
        // change, so the callback reads the current state and finishCode from rr.
        final ResRequest rr = new ResRequest();
        Observable<ResManager.Event> signal = AppManager.getInstance().getContactsModel().requestResSaveContacts(rr, contactsInfo);
        signal.subscribe(
            new Action1<ResManager.Event>() {
                @Override
                public void call(ResManager.Event event) {
                    if (event == ResManager.Event.StateChanged) {
                        // Getting shows the loading dialog, and Finish closes it before the result
                        // is handled.
                        if (rr.state == ResRequest.ResRequestState.Getting) {
                            loadingDialog = LoadingDialogUtil.showDialog(ContactsSetActivity.this, loadingDialog);
                        } else if (rr.state == ResRequest.ResRequestState.Finish) {
                            LoadingDialogUtil.closeDialog(loadingDialog);

                            // Finish code 10000 closes the screen. Any other code is shown in a
                            // save-failure dialog with that code.
                            if (rr.finishCode == 10000) {
                                finish();
                            } else {
                                RequestDialogUtil.show(ContactsSetActivity.this, R.string.save_contacts_fail, rr.finishCode);
                            }
                        }
                    }
                }
            },
            new Action1<Throwable>() {
                // On an Observable error the dialog is closed and the failure dialog shows the
                // fixed code 11.
                @Override
                public void call(Throwable throwable) {
                    LoadingDialogUtil.closeDialog(loadingDialog);
                    RequestDialogUtil.show(ContactsSetActivity.this, R.string.save_contacts_fail, 11);
                }
            }
        );
    }

    /**
     * Sends only the contact id to the model. Field values are neither validated nor written, and
     * progress is handled the same way as in requestSaveContacts.
     */
    private void requestDeleteContacts() {
        final ResRequest rr = new ResRequest();
        Observable<ResManager.Event> signal = AppManager.getInstance().getContactsModel().requestResDeleteContacts(rr, contactsInfo.getId());
        signal.subscribe(
                new Action1<ResManager.Event>() {
                    @Override
                    public void call(ResManager.Event event) {
                        if (event == ResManager.Event.StateChanged) {
                            if (rr.state == ResRequest.ResRequestState.Getting) {
                                loadingDialog = LoadingDialogUtil.showDialog(ContactsSetActivity.this, loadingDialog);
                            } else if (rr.state == ResRequest.ResRequestState.Finish) {
                                LoadingDialogUtil.closeDialog(loadingDialog);

                                if (rr.finishCode == 10000) {
                                    finish();
                                } else {
                                    RequestDialogUtil.show(ContactsSetActivity.this, R.string.delete_contacts_fail, rr.finishCode);
                                }
                            }
                        }
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LoadingDialogUtil.closeDialog(loadingDialog);
                        RequestDialogUtil.show(ContactsSetActivity.this, R.string.delete_contacts_fail, 11);
                    }
                }
        );
    }
}
