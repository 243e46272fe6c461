/*
 * Tests the home watch list, contact editing, call monitoring, group renaming, per-model watch
 * display settings, the watch-contact picker adapter and several JSON model rules. Every test runs
 * on a fixed 360 × 800 dp screen, so lists lay out a known number of rows. Most tests log in
 * through TestSupport, build an activity and wait for its loading dialog to close. They then act
 * on views and wait on conditions that waitFor polls while it advances the main looper. login
 * calls server(), which resets the server, so each test starts from the same data. Changes made
 * within a test are confirmed by opening the screen again, which reads them back from the server.
 */
package com.obsalin.BabyWatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.obsalin.BabyWatch.Framework.ResRequest;
import com.obsalin.BabyWatch.Model.Chat.ChatMsgInfo;
import com.obsalin.BabyWatch.Model.Chat.GroupInfo;
import com.obsalin.BabyWatch.Model.Chat.GroupMemberInfo;
import com.obsalin.BabyWatch.Model.Contacts.ContactsInfo;
import com.obsalin.BabyWatch.Model.WatchManager.WatchBindInfo;
import com.obsalin.BabyWatch.Model.WatchSkin.WatchSkinModel;
import com.obsalin.BabyWatch.UI.Call.CallMonitorActivity;
import com.obsalin.BabyWatch.UI.Chat.ModifyGroupNameActivity;
import com.obsalin.BabyWatch.UI.Chat.WatchContactAdapter;
import com.obsalin.BabyWatch.UI.Contacts.ContactsActivity;
import com.obsalin.BabyWatch.UI.Contacts.ContactsSetActivity;
import com.obsalin.BabyWatch.UI.Home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.obsalin.BabyWatch.Framework.AppManager.getInstance;
import static com.obsalin.BabyWatch.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** Home, watch contacts, call monitor, group rename, watch display config, library parts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-mdpi")
public class WatchTest {

    // Home shows the bound watches with the current one marked. A tap makes another current,
    // and its menu opens contacts.
    @Test
    public void homeShowsWatchesAndOpensContacts() throws Exception {
        login(U1);
        MainActivity a = buildActivity(MainActivity.class).setup().visible().get();
        settle();
        RecyclerView w = rv(a, R.id.rv_watch_list);
        // U1 is bound to two watches. The first is current and drawn as selected.
        waitRows(w, 2);
        assertEquals("小宝", text(row(w, 0), R.id.tv_item_title));
        assertEquals("二宝", text(row(w, 1), R.id.tv_item_title));
        assertTrue(row(w, 0).isSelected());
        assertFalse(row(w, 1).isSelected());
        row(w, 1).performClick();
        // The tap changes the current watch in the model at once. The rows' selected state follows
        // only when they are bound again, hence the wait.
        assertEquals("W2", getInstance().getWatchManagerModel().getCurrentWatchId());
        waitFor(selected(w, 1));
        assertFalse(row(w, 0).isSelected());
        RecyclerView menu = rv(a, R.id.rv_main_menu);
        // The home menu has six entries, and the first opens contacts.
        waitRows(menu, 6);
        row(menu, 0).performClick();
        next(a, ContactsActivity.class);
    }

    // The admin adds a contact, edits it and deletes it through the list and the set screen.
    // The server keeps each change.
    @Test
    public void contactsAddEditDelete() throws Exception {
        ContactsActivity a = contacts(U1);
        RecyclerView list = rv(a, R.id.rv_contacts);
        // U1's watch starts with six contacts.
        waitRows(list, 6);
        ContactsSetActivity s = add(a);
        type(s, R.id.et_nickname, "外婆");
        type(s, R.id.et_phone_number, "13900000007");
        confirm(s);
        // The set screen finishes only after the server accepts the change, so waiting for it
        // orders the list check after the save.
        waitDone(s);
        waitRows(list, 7);
        assertEquals("外婆", text(row(list, 6), R.id.tv_item_name));
        row(list, 6).performClick();
        s = next(a, ContactsSetActivity.class);
        assertEquals("外婆", text(s.getWindow().getDecorView(), R.id.et_nickname));
        type(s, R.id.et_phone_number, "13900000008");
        confirm(s);
        waitDone(s);
        // A fresh contacts screen with no new login loads from the server. The new number shown
        // there proves the edit was saved, not just kept on screen.
        a = contacts(null);
        list = rv(a, R.id.rv_contacts);
        waitRows(list, 7);
        assertEquals("13900000008", text(row(list, 6), R.id.tv_item_number));
        row(list, 6).performClick();
        s = next(a, ContactsSetActivity.class);
        View del = s.findViewById(R.id.btn_delete_contacts);
        assertEquals(View.VISIBLE, del.getVisibility());
        del.performClick();
        waitDone(s);
        waitRows(list, 6);
        // The list still open and a freshly opened one must both show six rows, so the delete
        // reached both the screen and the server.
        waitRows(rv(contacts(null), R.id.rv_contacts), 6);
    }

    // A sixth monitor contact and an empty nickname are refused and nothing is sent. A
    // non-admin cannot add.
    @Test
    public void contactsRefusals() throws Exception {
        ContactsSetActivity s = add(contacts(U1));
        View m = s.findViewById(R.id.iv_switch_monitor);
        // Five monitor contacts already exist, so switching on a sixth is refused: the switch
        // stays off and a dialog explains why.
        m.performClick();
        assertFalse(m.isSelected());
        assertEquals(s.getString(R.string.monitor_number_cannot_above_5), msg());
        type(s, R.id.et_phone_number, "13900000007");
        // The phone number is set but the nickname is still empty, so confirming is refused and
        // the screen stays open.
        confirm(s);
        assertEquals(s.getString(R.string.contacts_nickname_cannot_be_empty), msg());
        assertFalse(s.isFinishing());
        // U2 is not the watch admin, so the add button is hidden.
        assertEquals(View.GONE, contacts(U2).findViewById(R.id.tv_add_contacts).getVisibility());
    }

    // A monitor contact's start makes the watch call back; a user who is not one is refused.
    @Test
    public void callMonitor() throws Exception {
        login(U1);
        final CallMonitorActivity a = monitor().get();
        assertEquals(U1, text(row(rv(a, R.id.rv_monitor), 0), R.id.tv_item_phone));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return msg().equals(U1 + a.getString(R.string.call_monitor_success));
            }
        });
        // Leaving before the watch answers: the answer shows no dialog on the closed screen.
        monitor().pause().stop().destroy();
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        // About one second of real time with the looper idled lets any late reply be delivered.
        // The latest dialog staying the same object shows that no new dialog was shown.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(loading, ShadowAlertDialog.getLatestAlertDialog());
        login(U2);
        monitor();
        // U2 is not a monitor contact, so starting is refused.
        assertEquals(a.getString(R.string.call_monitor_no_auth), msg());
    }

    // A valid group name is saved and closes the screen. A name over 12 characters is
    // refused.
    @Test
    public void renameGroup() throws Exception {
        login(U1);
        Intent i = new Intent().putExtra("INTENT_KEY_GROUP_ID", "G1").putExtra("INTENT_KEY_GROUP_NAME", "宝贝群");
        ModifyGroupNameActivity a = buildActivity(ModifyGroupNameActivity.class, i).setup().get();
        assertEquals("宝贝群", text(a.getWindow().getDecorView(), R.id.et_group_name));
        // Thirteen letters, one more than the 12 allowed.
        type(a, R.id.et_group_name, "abcdefghijklm");
        confirm(a);
        assertEquals(a.getString(R.string.group_name_cannot_over_12), msg());
        assertFalse(a.isFinishing());
        type(a, R.id.et_group_name, "宝贝新群");
        confirm(a);
        waitDone(a);
    }

    // A ZHS01 watch answers from the built-in defaults until the fetched config file
    // replaces them.
    @Test
    public void watchSkinConfig() throws Exception {
        login(U1);
        Activity a = buildActivity(Activity.class).setup().get();
        // Deleting the stored config for this device type and model makes the three checks below
        // answer from the built-in defaults.
        new File(a.getFilesDir(), "TYW01_ZHS01").delete();
        WatchSkinModel m = getInstance().getWatchSkinModel();
        assertFalse(m.isShowWatchHeight(a));
        assertFalse(m.isShowWatchWeight(a));
        assertTrue(m.isShowFence(a));
        ResRequest rr = new ResRequest();
        m.requestResGetWatchSkinInfo(rr, a, "TYW01", "ZHS01").subscribe();
        waitFinish(rr);
        assertEquals(10000, rr.finishCode);
        assertTrue(m.isShowWatchHeight(a));
        assertTrue(m.isShowWatchWeight(a));
        // After the fetch, all three answers flip. The fetched file now decides them.
        assertFalse(m.isShowFence(a));
    }

    // Taps on watch-contact rows 2 then 0 select them, returned in row order. A second tap
    // deselects. A row bound again to a contact with no head image, name or phone keeps none of
    // the last contact's.
    @Test
    public void watchContactSelection() throws Exception {
        server();
        Activity a = buildActivity(Activity.class).setup().visible().get();
        List<WatchBindInfo> l = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Types alternate 0, 1, 0. All three rows share one head image URL, so row 1 loads an
            // image to be cleared later.
            l.add(new WatchBindInfo(JSON.parseObject("{name:'n" + i + "',phone:'13" + i + "',type:" + i % 2
                    + ",headimageurl:'http://x/headimage/1.png'}")));
        }
        WatchContactAdapter ad = new WatchContactAdapter(a, l, null);
        RecyclerView r = new RecyclerView(a);
        r.setLayoutManager(new LinearLayoutManager(a));
        r.setAdapter(ad);
        a.setContentView(r);
        waitRows(r, 3);
        row(r, 2).performClick();
        row(r, 0).performClick();
        // Rows were tapped 2 then 0, but the list comes back in row order.
        assertEquals(Arrays.asList(l.get(0), l.get(2)), ad.getSelectList());
        // The checkbox changes only on rebinding, so the test waits for row 0 to show as checked.
        waitFor(checked(r, 0));
        row(r, 2).performClick();
        assertEquals(Arrays.asList(l.get(0)), ad.getSelectList());

        final ImageView head = row(r, 1).findViewById(R.id.riv_contact_headimage);
        waitFor(() -> head.getDrawable() instanceof BitmapDrawable);
        // Without an item animator, notifyItemChanged binds again into the same row view, so the
        // ImageView captured above is the one checked.
        r.setItemAnimator(null);
        l.set(1, new WatchBindInfo(JSON.parseObject("{type:1}")));
        ad.notifyItemChanged(1);
        waitFor(() -> text(row(r, 1), R.id.tv_contact_name).isEmpty());
        assertEquals("", text(row(r, 1), R.id.tv_contact_phone));
        // The new contact has no image, so the bitmap from the previous contact must be gone.
        assertFalse(head.getDrawable() instanceof BitmapDrawable);
    }

    // Contact type digits go both ways, member phones split, the watch name falls
    // back, and own messages read as read.
    @Test
    public void modelRules() throws Exception {
        ContactsInfo c = new ContactsInfo(JSON.parseObject("{type:'1,3'}"));
        // The digits 1 and 3 give emergency and monitor rights but not normal, and getType writes
        // the same string back.
        assertTrue(c.isHaveAuthorityEmergency() && !c.isHaveAuthorityNormal() && c.isHaveAuthorityMonitor());
        assertEquals("1,3", c.getType());
        assertEquals("", new ContactsInfo(JSON.parseObject("{type:''}")).getType());
        String g = "{watchid:'W1',members:[{memberid:'U1',nickname:'爸爸',phone:'123|x|y'}";
        GroupInfo gi = new GroupInfo(JSON.parseObject(g + "]}"));
        assertEquals("W1", gi.getWatchName());
        // Only the part of the phone before the first '|' is kept.
        assertEquals("123", gi.getGroupMemberInfoList().get(0).getPhone());
        // Without a member whose memberid equals the watchid, the watch name falls back to the
        // watchid. With one, it takes that member's nickname.
        assertEquals("小宝", new GroupInfo(JSON.parseObject(g + ",{memberid:'W1',nickname:'小宝'}]}")).getWatchName());
        GroupMemberInfo m = new GroupMemberInfo();
        m.setPhone("");
        assertEquals("", m.getPhone());
        login(U1);
        // After login(U1), messages sent by U1 are the user's own and read as read. Those from U2
        // stay unread.
        assertEquals(ChatMsgInfo.MSG_STATE_READ, chatMsg("U1").getState());
        assertEquals(ChatMsgInfo.MSG_STATE_UNREAD, chatMsg("U2").getState());
    }

    private static ChatMsgInfo chatMsg(String sender) {
        return new ChatMsgInfo(JSON.parseObject("{senderid:'" + sender + "',time:'1700000000'}"));
    }

    // This logs the user in (null keeps the current one) and opens the contacts list once it loads.
    private static ContactsActivity contacts(String phone) throws Exception {
        if (phone != null) {
            login(phone);
        }
        ContactsActivity a = buildActivity(ContactsActivity.class).setup().visible().get();
        settle();
        return a;
    }

    private static ContactsSetActivity add(ContactsActivity a) throws Exception {
        View v = a.findViewById(R.id.tv_add_contacts);
        assertEquals(View.VISIBLE, v.getVisibility());
        v.performClick();
        ContactsSetActivity s = next(a, ContactsSetActivity.class);
        // A contact id of "-1" marks the set screen as adding a new contact rather than editing
        // one.
        assertEquals("-1", s.getIntent().getStringExtra("INTENT_KEY_CONTACTS_ID"));
        return s;
    }

    private static void confirm(Activity a) {
        a.findViewById(R.id.iv_toolbar_confirm).performClick();
    }

    private static ActivityController<CallMonitorActivity> monitor() throws Exception {
        ActivityController<CallMonitorActivity> c = buildActivity(CallMonitorActivity.class).setup().visible();
        settle();
        // The watch is expected to have five monitor contacts before start is pressed.
        waitRows(rv(c.get(), R.id.rv_monitor), 5);
        c.get().findViewById(R.id.btn_start_monitor).performClick();
        return c;
    }

    private static String msg() {
        // Converts the dialog's CharSequence message to a String so it can be compared with
        // resource strings.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static RecyclerView rv(Activity a, int id) {
        return a.findViewById(id);
    }

    private static View row(RecyclerView r, int i) {
        // Only works for a row that is laid out. Callers wait with waitRows or similar first.
        return r.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static void waitRows(final RecyclerView r, final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count is n, row n − 1 is laid out and row n is not, so layout has caught up
                // with exactly n rows of data.
                return r.getAdapter().getItemCount() == n && r.findViewHolderForAdapterPosition(n - 1) != null
                        && r.findViewHolderForAdapterPosition(n) == null;
            }
        });
    }

    // This waits for the screen's loading dialog to close.
    private static void settle() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
    }

    private static void waitDone(final Activity a) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen finishes itself only once its request succeeds, so this waits for the
                // server's answer.
                return a.isFinishing();
            }
        });
    }

    private static Callable<Boolean> selected(final RecyclerView r, final int i) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Checks that the holder exists first, so the test waits for the row to be laid
                // out instead of failing on a null holder.
                return r.findViewHolderForAdapterPosition(i) != null && row(r, i).isSelected();
            }
        };
    }

    private static Callable<Boolean> checked(final RecyclerView r, final int i) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return r.findViewHolderForAdapterPosition(i) != null && ((CheckBox) row(r, i).findViewById(R.id.cb_contact_select)).isChecked();
            }
        };
    }
}
