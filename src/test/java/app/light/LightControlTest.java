/*
 * Robolectric tests for the light-control page and the adapters behind its lists. Most tests start
 * the control activity, connect one light by MAC through BleDeviceManager, drive the widgets
 * directly or by touch, and then read the frames that Lights.written returns for that MAC,
 * matching them by first byte and hex text. The helpers mix fake main-looper time with real
 * sleeps, because the writes happen on other threads. The last three tests build adapters or the
 * activity without a connection and check the selection rules and the mapping from sound level to
 * colour.
 */
package app.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import app.device.list2.ChooseAdapter;
import app.device.list2.DeviceOptionAdapter;
import app.light.ui.LightControlFragment;

import ble.Hex;

import com.fl.light.Lights;
import com.fl.light.R;
import com.fl.light.bean.ChooseFLBean;
import com.fl.light.ui.activity.ControleFLActivity;
import com.fl.light.ui.views.ArcSeekBar;
import com.fl.light.utils.BleDeviceManager;
import com.fl.light.utils.PreferenceFLUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LightControlTest {
    /**
     * Every helper reads and filters the frames for this one address, so the tests assume a single
     * connected light.
     */
    private static final String MAC = "11:22:33:44:55:66";

    private ControleFLActivity activity;
    private LightControlFragment fragment;

    @Before
    public void setUp() {
        Lights.setUp();
    }

    // The control screen with one light connected; the light-control page is its pager's first page.
    private void start() {
        // setup() takes the activity through create, start and resume, so its fragments and views
        // exist afterwards.
        activity = Robolectric.buildActivity(ControleFLActivity.class).setup().get();
        // Advances the paused main looper so that work posted during setup runs before the
        // fragment list is read.
        idle(100);
        fragment = (LightControlFragment) activity.fragments.get(0);
        BleDeviceManager.getInstance().connectIfAllowed(MAC);
        Lights.accept(MAC, "QStar~1234");
    }

    private static void idle(long ms) {
        // Robolectric's main looper is paused in tests, so posted work runs only when its clock is
        // moved forward here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Lets the main looper and the app's writer threads run for ms of real time.
    private static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle(10);
            Thread.sleep(10);
        }
    }

    // The first effect frame ('V') written after the first `before` frames, in hex. The light's
    // own connection frames may land in between.
    private static String next(int before) throws InterruptedException {
        // Polls for up to five seconds and rescans from index before on each pass, because frames
        // arrive from writer threads after the call that caused them.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            List<byte[]> frames = Lights.written(MAC);
            for (int i = before; i < frames.size(); i++) {
                // The first byte is signed, but 0x56 is below 128, so comparing it with the int
                // constant works.
                if (frames.get(i)[0] == 0x56) return Hex.format(frames.get(i), true);
            }
            settle(10);
        }
        throw new AssertionError("no effect frame written");
    }

    private static int sent() {
        // Taken before an action so that next() skips every frame already written.
        return Lights.written(MAC).size();
    }

    // Frames of one kind ('V' effect, 'x' colour) written so far, in hex.
    private static List<String> frames(int kind) {
        List<String> frames = new ArrayList<>();
        for (byte[] frame : Lights.written(MAC)) {
            // Both kinds used here, 0x56 and 0x78, are below 128, so the signed first byte
            // compares correctly with kind.
            if (frame[0] == kind) frames.add(Hex.format(frame, true));
        }
        return frames;
    }

    private static void tap(RecyclerView list, int position) {
        // getChildAt relies on every item being laid out as a child, which
        // choiceListsShowItemsAndTapsSend checks; idle then lets the click's posted work run.
        list.getChildAt(position).performClick();
        idle(20);
    }

    @Test
    public void classicBarsSendOnRelease() throws Exception {
        start();
        int before = sent();
        // setProgress calls onProgressChanged, so the labels change at once, but nothing is sent
        // until onStopTrackingTouch is called by hand below.
        fragment.brightnessSeekBar.setProgress(80);
        fragment.temperatureSeekBar.setProgress(40);
        SeekBar bar = fragment.temperatureSeekBar;
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // No effect chosen yet: the type byte is getSelectedNum's -3.
        assertEquals("56 14 50 28 fd 00 aa", next(before));
        assertEquals(fragment.getString(R.string.brightness) + " : 80%", fragment.brightnessText.getText().toString());
        // The cool label shows 20%, which is 100 - 80.
        assertEquals(fragment.getString(R.string.cool) + " : 20%", fragment.coolPercentText.getText().toString());
        assertEquals("40%", fragment.temperaturePercentText.getText().toString());

        tap(fragment.cctRecycler, 0);
        // The flash tap sends a frame of its own, so the count is taken after the tap to skip that
        // frame.
        before = sent();
        bar = fragment.brightnessSeekBar;
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Same bar values, but the fd byte is now 0a, the 10 that the flash option carries.
        assertEquals("56 14 50 28 0a 00 aa", next(before));
    }

    @Test
    public void choiceListsShowItemsAndTapsSend() throws Exception {
        start();
        RecyclerView[] lists = {fragment.modeRecycler, fragment.cctRecycler, fragment.lightRecycler, fragment.coolRecycler,
                fragment.warmRecycler, fragment.brightnessRecycler, fragment.colorRecycler, fragment.temperatureRecycler};
        Set<RecyclerView.Adapter<?>> shown = new HashSet<>();
        for (RecyclerView list : lists) {
            // Each list has as many child views as it has items, so every item is laid out and
            // tap() can reach any position.
            assertEquals(list.getAdapter().getItemCount(), list.getChildCount());
            shown.add(list.getAdapter());
        }
        // Eight distinct adapters for eight lists means that no two lists share an adapter.
        assertEquals(8, shown.size());
        ImageView tile = fragment.warmRecycler.getChildAt(0).findViewById(R.id.iv_color1);
        // The first warm tile's image must be created from the warmlight1 resource.
        assertEquals(R.mipmap.warmlight1, shadowOf(tile.getDrawable()).getCreatedFromResId());

        // Mode list (cctmodes 100, 50, 0, -6): a tap selects and sends, a second tap deselects silently.
        int before = sent();
        tap(fragment.temperatureRecycler, 1);
        assertTrue(fragment.modeAdapter2.items.get(1).isSelect);
        // Field 4 is 0x32, which is 50, the num of the second mode.
        assertEquals("32", next(before).split(" ")[4]);
        tap(fragment.temperatureRecycler, 1);
        assertFalse(fragment.modeAdapter2.items.get(1).isSelect);

        before = sent();
        tap(fragment.colorRecycler, 3);
        // 0x19 is 25, the num of the fourth percent entry, sent through ColorSelectListener.
        assertEquals("19", next(before).split(" ")[4]);

        // Warm tiles (0, 67, 100, 82): a tap selects and sends; a long press on it clears it.
        before = sent();
        tap(fragment.warmRecycler, 2);
        assertTrue(fragment.warmthAdapter.items.get(2).isSelect);
        // 0x64 is 100, the third tile's num.
        assertEquals("64", next(before).split(" ")[4]);
        int effects = frames(0x56).size();
        fragment.warmRecycler.getChildAt(2).performLongClick();
        assertFalse(fragment.warmthAdapter.items.get(2).isSelect);
        // The wait gives any frame time to arrive, and the unchanged count then shows that
        // onSelectionCleared sends nothing.
        settle(200);
        assertEquals(effects, frames(0x56).size());
    }

    @Test
    public void arcLayoutDragSends() throws Exception {
        // Set before start() so that the activity builds the arc layout.
        PreferenceFLUtil.putPreference(true, "arcMode");
        start();
        ArcSeekBar brightness = fragment.arcBrightnessBar;
        // 50 and 90 are the bars' starting values, and the temperature label already shows 90.
        assertEquals(50, brightness.getProgress());
        assertEquals(90, fragment.arcTemperatureBar.getProgress());
        assertEquals("90%", fragment.temperaturePercentText.getText().toString());

        // Grab the thumb at the top (50) and drag it to the right end of the horizontal: 225 of 270 degrees.
        int before = sent();
        long t = SystemClock.uptimeMillis();
        float x = brightness.centerX;
        float y = brightness.centerY;
        float r = brightness.radius;
        // The down event lands on the thumb at the top of the arc, a radius r above the centre.
        brightness.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y - r, 0));
        brightness.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + r, y, 0));
        brightness.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + r, y, 0));
        // 225 / 270 is 0.833, shown as 83%, and cool is 100 - 83 = 17.
        assertEquals(fragment.getString(R.string.brightness) + " : 83%", fragment.brightnessText.getText().toString());
        assertEquals(fragment.getString(R.string.cool) + " : 17%", fragment.coolPercentText.getText().toString());
        // 0x53 and 0x5a are 83 and 90, and with no effect selected the type byte is fd.
        assertEquals("56 11 53 5a fd 00 aa", next(before));
    }

    // Loudness fed to the microphone, as the amplitude of every sample.
    private volatile short amplitude;

    @Test
    public void musicModeFollowsSoundAndFlashStopsIt() throws Exception {
        // Every read fills the buffer with the current amplitude, so the test thread sets the
        // loudness; the field is volatile so the recording thread sees each change.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = amplitude;
                return size;
            }
        });
        start();
        amplitude = 3000;
        // Position 1 is music: ModeSelectListener creates the sound meter and starts it, and its
        // readings come out as colour frames (0x78).
        tap(fragment.cctRecycler, 1);
        long end = System.currentTimeMillis() + 5000;
        while (frames(0x78).isEmpty() && System.currentTimeMillis() < end) settle(20);
        assertTrue(frames(0x78).get(0).endsWith("f0 ee"));

        // Quiet (about 20 dB) sends nothing; loud again resumes the frames.
        amplitude = 10;
        // The first wait lets the frames from the loud phase drain, and the count must then hold
        // for another 300 ms.
        settle(300);
        int quiet = frames(0x78).size();
        settle(300);
        assertEquals(quiet, frames(0x78).size());
        amplitude = 3000;
        settle(500);
        assertTrue(frames(0x78).size() > quiet);

        int before = sent();
        // Flash stops the meter, which leaves its thread null, and sends the flash num 0a.
        tap(fragment.cctRecycler, 0);
        assertNull(activity.soundLevelMeter.thread);
        assertEquals("0a", next(before).split(" ")[4]);
        // After a drain period the colour count must stay fixed, which shows no reading goes on
        // after the stop.
        settle(300);
        int stopped = frames(0x78).size();
        settle(400);
        assertEquals(stopped, frames(0x78).size());
    }

    // Runs one level reading through RssiHandler from a fixed colour state; returns the clamped colour.
    private static int[] level(ControleFLActivity screen, double db, double change) {
        // The colour state is reset before each reading, so the six cases do not depend on one
        // another.
        BleDeviceManager manager = BleDeviceManager.getInstance();
        manager.lastRed = 100;
        manager.lastGreen = 50;
        manager.lastBlue = 0;
        manager.baseRed = 10;
        manager.baseGreen = 10;
        manager.baseBlue = 10;
        manager.averageLevel = 0;
        Bundle data = new Bundle();
        // The level goes under the "db" key and its change under "-db".
        data.putDouble("db", db);
        data.putDouble("-db", change);
        Message msg = Message.obtain();
        msg.setData(data);
        // dispatchMessage handles the message on this thread straight away, with no looper needed.
        screen.rssiHandler.dispatchMessage(msg);
        return new int[]{manager.lastRed, manager.lastGreen, manager.lastBlue};
    }

    @Test
    public void rssiHandlerBandsAndClamps() {
        // Built but not set up, because the test needs only rssiHandler and not the views or a
        // connection.
        ControleFLActivity screen = Robolectric.buildActivity(ControleFLActivity.class).get();
        // At or below 25 dB nothing changes.
        assertEquals("[100, 50, 0]", java.util.Arrays.toString(level(screen, 25, 3)));
        // Base last / 5 * change + base: 130, 70, 10, then x1.5 from a change of 5 up.
        assertEquals("[195, 105, 15]", java.util.Arrays.toString(level(screen, 28, 6)));
        // 210 x 1.5 clamps to 255.
        assertEquals("[255, 165, 15]", java.util.Arrays.toString(level(screen, 28, 10)));
        // -2.5 halves: -40 and -15 clamp to 0, 10 gives 5.
        assertEquals("[0, 0, 5]", java.util.Arrays.toString(level(screen, 28, -2.5)));
        // -5 and below goes dark.
        assertEquals("[0, 0, 0]", java.util.Arrays.toString(level(screen, 28, -6)));
        // Above 30 dB the change is averaged with the last level (0) before scaling: 4 scales as 2, x1.1.
        assertEquals("[99, 55, 11]", java.util.Arrays.toString(level(screen, 35, 4)));
        // averageLevel holds the averaged change, (0 + 4) / 2 = 2.
        assertEquals(2.0, BleDeviceManager.getInstance().averageLevel, 0);
    }

    private static ArrayList<ChooseFLBean> beans(int... nums) {
        ArrayList<ChooseFLBean> items = new ArrayList<>();
        for (int num : nums) {
            ChooseFLBean bean = new ChooseFLBean(0);
            bean.num = num;
            items.add(bean);
        }
        return items;
    }

    @Test
    public void chooseAdapterSelectTogglesOne() {
        // The entries are 10, -3 and 30; -3 is also what getSelectedNum returns when nothing is
        // selected.
        ChooseAdapter adapter = new ChooseAdapter(beans(10, -3, 30));
        // A colour dot without a name shows "null".
        ChooseAdapter.ChooseViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("null", holder.nameText.getText().toString());
        // Nothing is selected yet, so the result is -3.
        assertEquals(-3, adapter.getSelectedNum());
        adapter.selectItem(0);
        adapter.selectItem(2);
        // Selecting entry 2 cleared entry 0, so at most one entry is selected at a time.
        assertFalse(adapter.items.get(0).isSelect);
        assertEquals(30, adapter.getSelectedNum());
        assertTrue(adapter.hasSelection);
        // Selecting the selected entry again deselects it and clears hasSelection.
        adapter.selectItem(2);
        assertEquals(-3, adapter.getSelectedNum());
        assertFalse(adapter.hasSelection);
        // A selected -3 reads like no selection.
        adapter.selectItem(1);
        assertTrue(adapter.hasSelection);
        assertEquals(-3, adapter.getSelectedNum());
    }

    @Test
    public void deviceOptionAdapterToggleAndSelect() {
        // The entries are 10 and -5, so a selected -5 can be told apart from the -3 of no
        // selection.
        DeviceOptionAdapter adapter = new DeviceOptionAdapter(beans(10, -5));
        // toggleItem flips the entry: the first call selects it and the second deselects it.
        adapter.toggleItem(0);
        assertEquals(10, adapter.getSelectedNum());
        adapter.toggleItem(0);
        assertEquals(-3, adapter.getSelectedNum());
        // toggleItem's deselect leaves hasSelection set.
        assertTrue(adapter.hasSelection);
        adapter.selectItem(1);
        // Unlike toggleItem and ChooseAdapter.selectItem, calling selectItem twice leaves the
        // entry selected.
        adapter.selectItem(1);
        assertEquals(-5, adapter.getSelectedNum());
        // Index 5 is past both entries, so getSelectedNum falls back to -3 while hasSelection
        // stays true.
        adapter.selectItem(5);
        assertEquals(-3, adapter.getSelectedNum());
        assertTrue(adapter.hasSelection);
    }
}
