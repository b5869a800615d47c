/*
 * Robolectric tests that drive the control activity, the group manager it starts for a result, and
 * the password screen against simulated lights from Lights. They check both what the screens show
 * and what gets saved through PreferenceFLUtil or written to a light. Each UI test begins with
 * startWithTwoLights, which fills the controller and control fields, so openDm and openPwd must
 * not run before it. openDm keeps the started intent in dmIntent, so a later test can hand the
 * group manager's result back to the control screen in Android's order. Two tests build
 * DeviceGroupAdapter directly from the groups() fixture, and the password tests read the frames
 * written to a light through the sent poller.
 */
package com.fl.light.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.device.list2.DeviceGroupAdapter;
import ble.Hex;

import com.fl.light.Lights;
import com.fl.light.R;
import com.fl.light.bean.DmFLGroup;
import com.fl.light.bean.MyDeviceFL;
import com.fl.light.utils.PreferenceFLUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import ui.listener.PasswordCallback;

@RunWith(RobolectricTestRunner.class)
public class GroupAndPasswordTest {
    /**
     * The two lights' MAC addresses. Lights keys advertising, replies and written frames by them,
     * and the saved password key is "pwd" followed by one of them.
     */
    static final String A = "11:22:33:44:55:01";
    static final String B = "11:22:33:44:55:02";

    /**
     * Kept so openDm can pause and stop the control screen, and the return test can restart and
     * resume it.
     */
    ActivityController<ControleFLActivity> controller;
    ControleFLActivity control;
    /**
     * Set by openDm; receiveResult in the return test needs the same intent that the control
     * screen started for a result.
     */
    Intent dmIntent;

    // ---- the app as it opens: control screen, two lights advertising ----

    private void startWithTwoLights() {
        Lights.setUp();
        controller = Robolectric.buildActivity(ControleFLActivity.class).setup();
        control = controller.get();
        // Moves the main looper's clock 6 s ahead, running every task posted during startup that
        // falls due by then, before either light advertises.
        idle(6000);
        Lights.advertise("QStar~-A1", A, Lights.record("QStar~-A1"));
        Lights.advertise("QStar~-B2", B, Lights.record("QStar~-B2"));
    }

    private static void idle(long ms) {
        // idleFor advances the main looper's clock by ms and runs each task that falls due in that
        // span, so delayed posts fire only through this helper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog, so enter and the assertions act on whichever dialog
        // opened last; the cast fails if that dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Types into the latest dialog's text field and presses OK.
    private static void enter(String text) {
        // The dialog's custom view must be the EditText itself, not a layout holding one, or the
        // cast on the next line throws.
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the OK handler run before the caller asserts.
        idle(50);
    }

    // ---- group manager ----

    // Android pauses and stops the control screen under the group manager.
    private DmActivity openDm() {
        control.findViewById(R.id.tv_dm).performClick();
        // Paused and stopped before the new activity is built, as Android would do, so the control
        // screen's stop work runs before the group manager starts.
        controller.pause().stop();
        // Takes the intent recorded by the click's startActivityForResult.
        dmIntent = shadowOf(control).getNextStartedActivityForResult().intent;
        DmActivity dm = Robolectric.buildActivity(DmActivity.class, dmIntent).setup().get();
        idle(50);
        return dm;
    }

    private static DeviceGroupAdapter.DeviceItemHolder row(DmActivity dm, int position) {
        // Null for a position that has no bound holder, so callers only ask for rows that are
        // already laid out.
        return (DeviceGroupAdapter.DeviceItemHolder) dm.recyclerView.findViewHolderForAdapterPosition(position);
    }

    private static String shown(DmActivity dm, int position) {
        DeviceGroupAdapter.DeviceItemHolder h = row(dm, position);
        // A row whose groupRow is visible is read as a group through groupNameView; any other row
        // is read as a device through deviceNameView.
        return (h.groupRow.getVisibility() == View.VISIBLE ? h.groupNameView : h.deviceNameView).getText().toString();
    }

    private static void addGroup(DmActivity dm, String name) {
        dm.findViewById(R.id.img_right).performClick();
        enter(name);
    }

    @Test
    public void dmListsEachGroupWithItsDevices() {
        startWithTwoLights();
        DmActivity dm = openDm();
        // One group header followed by its two devices.
        assertEquals(3, dm.adapter.getItemCount());
        // The first group carries the default name from R.string.product_nmae, and each device row
        // shows its advertised name without the hyphen ("-A1" shows as "A1").
        assertEquals(control.getString(R.string.product_nmae), shown(dm, 0));
        assertEquals("QStar~A1", shown(dm, 1));
        assertEquals("QStar~B2", shown(dm, 2));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void dmPlusAddsNamedGroupSavedUnderQStar() {
        startWithTwoLights();
        DmActivity dm = openDm();
        dm.findViewById(R.id.img_right).performClick();
        // An empty name leaves the same dialog open, so the next enter types into it again.
        enter("");
        assertTrue("an empty name is not accepted", dialog().isShowing());
        enter("Kitchen");
        assertFalse(dialog().isShowing());
        // The new group's header lands at position 3, after the first group's header (0) and its
        // two devices (1, 2).
        assertEquals("Kitchen", shown(dm, 3));
        List<DmFLGroup> saved = (List<DmFLGroup>) PreferenceFLUtil.getAllDevices().get("QStar~");
        // Index 1 of the saved list: the new group is saved after the default group.
        assertEquals("Kitchen", saved.get(1).name);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void dmRenamesDeviceAndGroup() {
        startWithTwoLights();
        DmActivity dm = openDm();
        // The device row's favoriteView opens its rename dialog, prefilled with the full
        // advertised name, hyphen included, unlike the row text.
        row(dm, 1).favoriteView.performClick();
        assertEquals("QStar~-A1", ((EditText) shadowOf(dialog()).getView()).getText().toString());
        enter("Desk");
        assertEquals("Desk", shown(dm, 1));
        // The group header's renameView opens the group's rename dialog.
        row(dm, 0).renameView.performClick();
        enter("Home");
        assertEquals("Home", shown(dm, 0));
        List<DmFLGroup> saved = (List<DmFLGroup>) PreferenceFLUtil.getAllDevices().get("QStar~");
        assertEquals("Home", saved.get(0).name);
        // The device rename is saved in the first group's device list as well as shown.
        assertEquals("Desk", saved.get(0).myDevices.get(0).NAME);
        // A group added after the renames keeps the renamed list beside it.
        addGroup(dm, "Kitchen");
        assertEquals(Arrays.asList("Home", "Desk", "QStar~B2", "Kitchen"),
                Arrays.asList(shown(dm, 0), shown(dm, 1), shown(dm, 2), shown(dm, 3)));
    }

    @Test
    public void dmGroupCollapsesAndExpands() {
        startWithTwoLights();
        DmActivity dm = openDm();
        // Tapping the header collapses its group; the second tap below expands it again.
        row(dm, 0).itemView.performClick();
        idle(50);
        // Collapsed device rows are hidden by a zero layout height and the arrow turns to 90
        // degrees; once expanded, the rows have height again and the arrow is back at 0.
        assertEquals(0, row(dm, 1).itemView.getLayoutParams().height);
        assertEquals(0, row(dm, 2).itemView.getHeight());
        assertEquals(90f, row(dm, 0).arrowView.getRotation(), 0f);
        row(dm, 0).itemView.performClick();
        idle(50);
        assertTrue(row(dm, 1).itemView.getHeight() > 0);
        assertEquals(0f, row(dm, 0).arrowView.getRotation(), 0f);
    }

    // Drags the handle of the device row at `from` and lets go over the row at `to`.
    private static void drag(DmActivity dm, int from, int to) {
        int[] down = new int[2];
        int[] up = new int[2];
        View handle = row(dm, from).dragView;
        handle.getLocationOnScreen(down);
        row(dm, to).itemView.getLocationOnScreen(up);
        long now = SystemClock.uptimeMillis();
        // Down 1 px inside the handle's top-left corner, up 300 ms later 1 px inside the target
        // row's, both in screen coordinates and both sent to the handle, with no move events
        // between them.
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, down[0] + 1, down[1] + 1, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, up[0] + 1, up[1] + 1, 0));
        idle(50);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void dmDragMovesDeviceToAnotherGroupAndSavesIt() {
        startWithTwoLights();
        DmActivity dm = openDm();
        addGroup(dm, "Kitchen");
        // Row 1 (A1) is dropped on row 3, the new group's header, so the rows become default
        // header, B2, new header, A1.
        drag(dm, 1, 3);
        assertEquals(Arrays.asList(control.getString(R.string.product_nmae), "QStar~B2", "Kitchen", "QStar~A1"),
                Arrays.asList(shown(dm, 0), shown(dm, 1), shown(dm, 2), shown(dm, 3)));
        List<DmFLGroup> saved = (List<DmFLGroup>) PreferenceFLUtil.getAllDevices().get("QStar~");
        // The saved lists match the screen: the first group keeps only B2 and the new group holds
        // A1.
        assertEquals(Arrays.asList("QStar~-B2"), names(saved.get(0)));
        assertEquals(Arrays.asList("QStar~-A1"), names(saved.get(1)));
    }

    @Test
    public void dmCloseReturnsEditedListToTheDrawerAfterResume() {
        startWithTwoLights();
        DmActivity dm = openDm();
        addGroup(dm, "Kitchen");
        drag(dm, 1, 3);
        // Closing finishes with result code 100 and the edited list in its result intent.
        dm.findViewById(R.id.img_close).performClick();
        assertTrue(dm.isFinishing());
        assertEquals(100, shadowOf(dm).getResultCode());
        // Android's order on return: restart, start, the result, resume.
        controller.restart();
        // Delivered between restart and resume; the drawer is checked only after resume.
        shadowOf(control).receiveResult(dmIntent, 100, shadowOf(dm).getResultIntent());
        controller.resume();
        // The drawer's adapter now has the new second group, holding the moved device.
        assertEquals(2, control.deviceAdapter.getGroupCount());
        assertEquals("Kitchen", ((DmFLGroup) control.deviceAdapter.getGroup(1)).name);
        assertEquals(Arrays.asList("QStar~-A1"), names((DmFLGroup) control.deviceAdapter.getGroup(1)));
    }

    @Test
    public void renameDeviceRefusesANameAlreadyUsed() {
        // The cache and the adapter each get their own fixture list, so the check on the cache
        // below reads the cache's copy.
        Hashtable<String, List<DmFLGroup>> cache = new Hashtable<>();
        cache.put("QStar~", groups());
        DeviceGroupAdapter adapter = new DeviceGroupAdapter(groups(), "QStar~", cache);
        // Rows run G0 header (0), A (1), B (2), G1 header (3); renaming B to the taken name "A" is
        // refused, and B keeps its name.
        DeviceGroupAdapter.renameDevice(adapter, 2, "A", false);
        assertEquals("B", adapter.rows.get(2).NAME);
        // a group cannot take a device's name either
        DeviceGroupAdapter.renameDevice(adapter, 0, "B", true);
        assertEquals("G0", adapter.rows.get(0).NAME);
        // The refused group rename leaves the cached group list unchanged too.
        assertEquals("G0", cache.get("QStar~").get(0).name);
    }

    @Test
    public void rebuildGroupsAttachesDevicesByGroupId() {
        List<DmFLGroup> groups = groups();
        // The fourth constructor argument is the group ID that is matched here: C names group 1,
        // and D names group 7, which does not exist.
        groups.get(0).myDevices.add(new MyDeviceFL(false, "m3", "C", 1, 0));
        groups.get(0).myDevices.add(new MyDeviceFL(false, "m4", "D", 7, 0));
        DeviceGroupAdapter adapter = new DeviceGroupAdapter(groups, "QStar~", new Hashtable<String, List<DmFLGroup>>());
        adapter.rebuildGroups();
        assertEquals(2, adapter.groups.size());
        // G0 keeps A and B, G1 gets C, and D is left out.
        assertEquals(Arrays.asList("A", "B"), names(adapter.groups.get(0)));
        assertEquals("a device whose ID matches no group is dropped", Arrays.asList("C"), names(adapter.groups.get(1)));
    }

    // G0 (id 0) holding A and B, G1 (id 1) empty
    private static List<DmFLGroup> groups() {
        // Built fresh on each call, so no two callers share a list.
        List<DmFLGroup> groups = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            DmFLGroup g = new DmFLGroup();
            g.name = "G" + i;
            g.id = i;
            groups.add(g);
        }
        groups.get(0).myDevices.add(new MyDeviceFL(false, "m1", "A", 0, 0));
        groups.get(0).myDevices.add(new MyDeviceFL(false, "m2", "B", 0, 0));
        return groups;
    }

    private static List<String> names(DmFLGroup group) {
        List<String> names = new ArrayList<>();
        for (MyDeviceFL d : group.myDevices) {
            names.add(d.NAME);
        }
        return names;
    }

    // ---- password screen ----

    // Both lights connected; A reports that it needs a password.
    private PwdFLActivity openPwd() {
        startWithTwoLights();
        // Both lights connect, and A sends one reply frame before the screen opens; idle(1000)
        // lets the app handle them.
        Lights.accept(A, "QStar~-A1");
        Lights.accept(B, "QStar~-B2");
        Lights.reply(A, new byte[]{47, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0});
        idle(1000);
        control.findViewById(R.id.change_password).performClick();
        // Started with startActivity rather than for a result, so the intent comes from
        // getNextStartedActivity.
        PwdFLActivity pwd = Robolectric.buildActivity(PwdFLActivity.class, shadowOf(control).getNextStartedActivity()).setup().get();
        idle(50);
        return pwd;
    }

    // Turns the wheel until the named entry is in the middle.
    private static void choose(PwdFLActivity pwd, String name) {
        int index = pwd.deviceAdapter.items.indexOf(name);
        // The distance in pixels is the gap in rows times the wheel's item size: from item 0 to
        // index 2 with an itemSize of 40 it scrolls 80 px; a name missing from the list gives
        // index -1 and scrolls back one row from item 0.
        pwd.wheelView.recyclerView.smoothScrollBy(0, (index - pwd.wheelView.getCurrentItem()) * pwd.wheelView.itemSize);
        // Two seconds of looper time for the smooth scroll to finish and the wheel to settle on
        // its new item.
        idle(2000);
    }

    // The wheel's rows as shown, blank ones left out.
    private static List<String> wheelRows(PwdFLActivity pwd) {
        List<String> rows = new ArrayList<>();
        // Only the children attached at the moment, that is the rows on screen; empty padding rows
        // are skipped.
        for (int i = 0; i < pwd.wheelView.recyclerView.getChildCount(); i++) {
            String text = ((TextView) pwd.wheelView.recyclerView.getChildAt(i)).getText().toString();
            if (!text.isEmpty()) rows.add(text);
        }
        return rows;
    }

    // Frames written to the light after the first `from`, as hex, waiting (up to 5 s) for `count`
    // of them; the status query that the app repeats until a light answers it is left out.
    private static List<String> sent(String mac, int from, int count) throws InterruptedException {
        List<String> frames = new ArrayList<>();
        long end = System.currentTimeMillis() + 5000;
        // Waits in real time rather than looper time. Each pass idles the main looper, sleeps 10
        // ms and rebuilds the list from index from onward. It stops once count frames are seen or
        // after 5 s, returning what it has, so a count of 0 makes it a single pass.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            frames.clear();
            List<byte[]> all = Lights.written(mac);
            for (byte[] f : all.subList(from, all.size())) {
                String hex = Hex.format(f, true);
                if (!hex.equals("ef 01 77")) frames.add(hex);
            }
        } while (frames.size() < count && System.currentTimeMillis() < end);
        return frames;
    }

    @Test
    public void pwdWheelListsLightsAndChoosingOneShowsItsPassword() {
        PwdFLActivity pwd = openPwd();
        List<String> rows = wheelRows(pwd);
        // The wheel's first row is a placeholder, and the password area stays hidden until a light
        // is chosen.
        assertEquals("Select a device", rows.get(0));
        assertTrue(rows.containsAll(Arrays.asList("QStar~-A1", "QStar~-B2")));
        assertEquals(View.GONE, pwd.pwdLayout.getVisibility());
        choose(pwd, "QStar~-A1");
        assertEquals(View.VISIBLE, pwd.pwdLayout.getVisibility());
        // A reported that it needs a password, so its switch is on and its password is shown; for
        // B the switch is off and the text is hidden.
        assertTrue(pwd.pwdSwitch.isChecked());
        assertEquals("1234", pwd.pwdText.getText().toString());
        assertEquals(View.VISIBLE, pwd.pwdText.getVisibility());
        choose(pwd, "QStar~-B2");
        assertFalse(pwd.pwdSwitch.isChecked());
        assertEquals(View.GONE, pwd.pwdText.getVisibility());
        // B disappears from the wheel once it is dropped.
        Lights.drop(B);
        idle(50);
        assertFalse("the wheel shows the refreshed list", wheelRows(pwd).contains("QStar~-B2"));
    }

    @Test
    public void pwdSwitchSendsNeedFrameThenThePassword() throws Exception {
        PwdFLActivity pwd = openPwd();
        choose(pwd, "QStar~-A1");
        // Counting first means sent() returns only the frames written after the click.
        int before = Lights.written(A).size();
        pwd.pwdSwitch.performClick();
        // Turning the switch off sends one frame and hides the password.
        assertEquals(Arrays.asList("f2 00 00 00 00 00 00 00 00 00 00 2f"), sent(A, before, 1));
        assertEquals(View.GONE, pwd.pwdText.getVisibility());
        before = Lights.written(A).size();
        pwd.pwdSwitch.performClick();
        idle(150);
        // Turning it on sends the same frame with one byte changed from 00 to 01, then a frame
        // carrying the shown password's digits 1, 2, 3, 4, one byte each.
        assertEquals(Arrays.asList("f2 00 00 00 00 00 00 00 01 00 00 2f", "cf 01 02 03 04 fc"), sent(A, before, 2));
        assertEquals(View.VISIBLE, pwd.pwdText.getVisibility());
    }

    @Test
    public void pwdChangeSendsOldAndNewDigitsAndStoresOnAnswer() throws Exception {
        PwdFLActivity pwd = openPwd();
        choose(pwd, "QStar~-A1");
        int before = Lights.written(A).size();
        pwd.pwdText.performClick();
        assertEquals("Change password", shadowOf(dialog()).getTitle().toString());
        enter("5678");
        // The frame holds the old digits 1-2-3-4 and then the new 5-6-7-8, one byte each.
        assertTrue(sent(A, before, 1).contains("df 01 02 03 04 05 06 07 08 fd"));
        // The text does not change until the light answers; the answer updates it and saves the
        // new password under "pwd" plus the MAC.
        assertEquals("1234", pwd.pwdText.getText().toString());
        Lights.reply(A, new byte[]{(byte) 0xa0, (byte) 0xf0});
        assertEquals("5678", pwd.pwdText.getText().toString());
        assertEquals("5678", PreferenceFLUtil.getPreference("", "pwd" + A));

        pwd.pwdText.performClick();
        enter("4321");
        // A reply with a different first byte and the same second byte also updates the text.
        Lights.reply(A, new byte[]{(byte) 0xb0, (byte) 0xf0});
        assertEquals("4321", pwd.pwdText.getText().toString());

        before = Lights.written(A).size();
        pwd.pwdText.performClick();
        // A 2-digit entry sends no change frame; sent with a count of 0 takes one look at the
        // frames written since before.
        enter("12");
        idle(500);
        for (String frame : sent(A, before, 0)) {
            assertFalse("a 2-digit entry sends no change frame", frame.startsWith("df"));
        }
    }

    @Test
    public void pwdRepliesShowTheirToasts() {
        PwdFLActivity pwd = openPwd();
        choose(pwd, "QStar~-A1");
        // Two replies that share a first byte but differ in the second give the two different
        // toasts.
        Lights.reply(A, new byte[]{(byte) 0xb0, (byte) 0xee});
        assertEquals("Password not changed", toastText());
        Lights.reply(A, new byte[]{(byte) 0xb0, 0x01});
        assertEquals("Password changed", toastText());
    }

    private static String toastText() {
        // The toast uses a custom view, so its text is read from tv_softname.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_softname)).getText().toString();
    }

    @Test
    public void passwordCallbackFramesEachDigit() throws Exception {
        PwdFLActivity pwd = openPwd();
        choose(pwd, "QStar~-A1");
        // With 0427 stored as the old password, the entry 9051 gives "df 00 04 02 07 09 00 05 01
        // fd": old digits first, then the new ones.
        PreferenceFLUtil.putPreference("0427", "pwd" + A);
        int before = Lights.written(A).size();
        new PasswordCallback(pwd, true).onPassword("9051");
        assertTrue(sent(A, before, 1).contains("df 00 04 02 07 09 00 05 01 fd"));
        before = Lights.written(A).size();
        // A non-numeric entry yields zero in all eight digit bytes, the old ones included.
        new PasswordCallback(pwd, true).onPassword("ab12");
        assertTrue("a non-numeric entry leaves the digits 0",
                sent(A, before, 1).contains("df 00 00 00 00 00 00 00 00 fd"));
    }
}
