/*
 * Builds MainActivity and OptionPreference through Robolectric and drives them by clicking
 * buttons. The tests check stored defaults, screen text, started or stopped services and
 * activities, toasts and preference summaries. Bluetooth state is set on the adapter's shadow, and
 * serviceRunning sets what ActivityManager reports, which the btn1 and btn4 tests vary. A service
 * that a test builds is destroyed in tearDown, which waits for its main thread.
 */
package jp.org.fensafen.clearmind.arstlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The main screen and the options screen, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ServiceController<ArslService> service;

    @After
    public void tearDown() throws InterruptedException {
        // Only a test that built a service sets this field.
        if (service != null) {
            service.destroy();
            service.get().th_main.join(5000);
        }
    }

    private MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible, as a launch would.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        // Bonded, so the adapter lists the device among its paired devices.
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        return d;
    }

    /** What Android's ActivityManager answers about running services. */
    private void serviceRunning(boolean running) {
        // One entry naming ArslService when running, and an empty list otherwise.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ArslService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    @Test
    public void firstLaunchWritesDefaultsAndShowsPairedUnitAndRadio() throws Exception {
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device("00:11:22:33:44:01", "Phone"), device("00:11:22:33:44:02", "SPH-DA09"))));
        MainActivity main = launch();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // The first launch, with nothing stored, writes these defaults.
        assertEquals("5", sp.getString("wait_accept_sec", null));
        assertEquals("0", sp.getString("cnt_hfp_swiching_retry", null));
        assertEquals("10", sp.getString("count_retry_before_waitcmp", null));
        assertEquals("1.025", sp.getString("ns_vec_adjust", null));
        assertEquals("158", sp.getString("back_btn_code", null));
        assertTrue(sp.getBoolean("thin_out_stack_event", false));
        assertFalse(sp.getBoolean("use_gps_calc2", true));
        assertEquals("開始", text(main, R.id.btn1));
        assertEquals("BT ON", text(main, R.id.btn2));
        // Of the bonded devices, SPH-DA09 is shown and Phone is not. The text may be set later,
        // hence the wait.
        Await.until("paired unit", () -> text(main, R.id.txt1).equals("Device: SPH-DA09 (ペアリング済み)"));

        // a later launch keeps what the user set, and shows none when no paired name matches
        sp.edit().putString("wait_accept_sec", "20").commit();
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("00:11:22:33:44:03", "SPH-DA10"))));
        MainActivity again = launch();
        assertEquals("20", sp.getString("wait_accept_sec", null));
        assertEquals("BT OFF", text(again, R.id.btn2));
        Await.until("no unit", () -> text(again, R.id.txt1).equals("Device: なし"));
    }

    @Test
    public void btn1StartsTheServiceAndStopsItWhenItRuns() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.btn1).performClick();
        // Robolectric records the start instead of running the service, so the test builds the
        // service from the recorded intent.
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(ArslService.class.getName(), start.getComponent().getClassName());

        service = Robolectric.buildService(ArslService.class, start).create().startCommand(0, 1);
        serviceRunning(true);
        Await.until("service status on screen", () -> text(main, R.id.btn1).equals("実行中")
                && text(main, R.id.txt2).startsWith("状態: メインサービス[accept]待ち"));
        // The char '7' widens to notification id 55.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification('7');
        assertEquals(R.drawable.icon, n.icon);

        // With a running service now reported, the same button stops it and starts nothing.
        main.findViewById(R.id.btn1).performClick();
        assertEquals(ArslService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedService());
    }

    @Test
    public void btn2SwitchesTheRadioOffAndOn() throws Exception {
        shadowOf(adapter).setEnabled(true);
        MainActivity main = launch();

        main.findViewById(R.id.btn2).performClick();
        // th_bt_radio is null once the switching thread has finished, so the adapter check comes
        // after the switch.
        Await.until("radio off", () -> text(main, R.id.btn2).equals("BT OFF") && main.th_bt_radio == null);
        assertFalse(adapter.isEnabled());

        main.findViewById(R.id.btn2).performClick();
        Await.until("radio on", () -> text(main, R.id.btn2).equals("BT ON") && main.th_bt_radio == null);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void btn3OpensBluetoothSettings() {
        MainActivity main = launch();
        main.findViewById(R.id.btn3).performClick();
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void btn4OpensOptionsAndWarnsOfRestartWhileServiceRuns() {
        MainActivity main = launch();
        main.findViewById(R.id.btn4).performClick();
        assertEquals(OptionPreference.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // No warning is shown while no service runs.
        assertNull(ShadowToast.getTextOfLatestToast());

        serviceRunning(true);
        main.findViewById(R.id.btn4).performClick();
        assertEquals(OptionPreference.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("オプション設定の変更結果は\nサービス再起動後に適用されます", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsShowStoredValuesAndFollowChanges() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.btn4).performClick();
        // Built from the intent that btn4 started, as Android would open it.
        OptionPreference options = Robolectric.buildActivity(OptionPreference.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        ListPreference wait = (ListPreference) options.findPreference("wait_accept_sec");
        ListPreference switching = (ListPreference) options.findPreference("cnt_hfp_swiching_retry");
        EditTextPreference scaleX = (EditTextPreference) options.findPreference("scale_touch_x");
        // Each summary is the stored or default value with leading spaces and a unit: two spaces
        // for lists, six for text fields.
        assertEquals("  5秒", wait.getSummary());
        assertEquals("  なし", switching.getSummary());
        assertEquals("  10回", options.findPreference("count_retry_before_waitcmp").getSummary());
        assertEquals("      100%", scaleX.getSummary());
        assertEquals("      1.025", options.findPreference("ew_vec_adjust").getSummary());
        assertEquals("      139", options.findPreference("menu_btn_code").getSummary());

        // The third entry value, which shows as "  2回".
        switching.setValue(switching.getEntryValues()[2].toString());
        scaleX.setText("80");
        // Summaries are compared with contentEquals because getSummary returns a CharSequence; the
        // wait keeps the looper running.
        Await.until("summaries follow", () -> "  2回".contentEquals(switching.getSummary())
                && "      80%".contentEquals(scaleX.getSummary()));
    }
}
