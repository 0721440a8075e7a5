/*
 * Runs ArslService under Robolectric with Bluetooth, preferences and the location manager
 * simulated, and checks what the service shows, sends and hands on. Each test stores its options,
 * then start() builds and starts the service. link() plays the head unit: it connects a shadow
 * socket to the service's RFCOMM server and answers its handshake. After that, send() feeds framed
 * packets in and read() takes the service's bytes out. Screen updates arrive as UPDATE_ACTION
 * broadcasts and are kept in shown, and locations handed to the GPS test provider are kept by
 * MockLocations. Every wait goes through Await, which runs the main looper so that broadcasts
 * reach the test thread.
 */
package jp.org.fensafen.clearmind.arstlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/** ArslService's jobs, run as Android runs the service, with the car head unit simulated. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArslServiceTest.MockLocations.class)
public class ArslServiceTest {

    /** Android's location service as far as the test provider goes: keeps what it is handed. */
    @Implements(LocationManager.class)
    public static class MockLocations extends ShadowLocationManager {
        /**
         * Static, so it outlives each test instance, which is why setUp clears it. It is
         * copy-on-write because service threads add to it while the test thread reads it.
         */
        static final List<Location> handed = new CopyOnWriteArrayList<>();
        @RealObject LocationManager real;

        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            Reflector.reflector(LocationManagerReflector.class, real).setTestProviderLocation(provider, location);
            handed.add(location);
        }
    }

    @ForType(LocationManager.class)
    interface LocationManagerReflector {
        @Direct
        void setTestProviderLocation(String provider, Location location);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadowed adapter; tests switch it on and off through shadowOf.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /** What the service sent the screen, as "id:mess". */
    private final List<String> shown = new CopyOnWriteArrayList<>();
    /**
     * Set only by start(); tearDown reads null as "no service was built".
     */
    private ServiceController<ArslService> controller;
    private ArslService service;
    /**
     * The head unit's end of the link, set by link() only once the service holds this very socket.
     */
    private BluetoothSocket unit;
    /**
     * Marks a test that destroyed the service itself, so tearDown does not destroy it a second
     * time.
     */
    private boolean destroyed;

    @Before
    public void setUp() {
        // The list is static, so without this, locations from an earlier test would still be seen
        // by mockLocation().
        MockLocations.handed.clear();
        // Listens for the same broadcast that UpdateReceiver turns into Handler messages, so the
        // test sees each screen update without an activity. A missing id_ extra is recorded as 0.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(intent.getIntExtra("id_", 0) + ":" + intent.getStringExtra("mess"));
            }
        }, new IntentFilter("UPDATE_ACTION"));
    }

    @After
    public void tearDown() throws InterruptedException {
        // Stops the service and waits up to 5 s for its main thread, so that it does not keep
        // running into the next test.
        if (controller != null && !destroyed) {
            controller.destroy();
            service.th_main.join(5000);
        }
    }

    /**
     * commit() writes synchronously, so the option is stored before start() lets the service read
     * it.
     */
    private void option(String key, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, on).commit();
    }

    /** Starts the service with the intent that MainActivity sends. */
    private void start() {
        // create() then startCommand(), the order in which Android delivers startService; flags 0,
        // start id 1.
        controller = Robolectric.buildService(ArslService.class, new Intent(app, ArslService.class))
                .create().startCommand(0, 1);
        service = controller.get();
    }

    /**
     * Reads one of the service's private server-socket fields by name. It is null until the
     * service opens that server, and a reflection failure becomes a test failure.
     */
    private BluetoothServerSocket server(String name) {
        try {
            Field f = ArslService.class.getDeclaredField(name);
            f.setAccessible(true);
            return (BluetoothServerSocket) f.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void awaitShown(String line) throws InterruptedException {
        // Matches one whole "id:mess" line exactly.
        Await.until(line, () -> shown.contains(line));
    }

    private static BluetoothDevice device(String name) {
        // Every device has the same address; tests tell devices apart by name only.
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(d).setName(name);
        return d;
    }

    /** The unit connects to the service's RFCOMM server and answers its handshake. */
    private void link() throws Exception {
        // Retries for up to 15 s. The server may not exist yet, and a connection the service has
        // not taken within about a second (100 × 10 ms) is given up so that a new one can be
        // offered.
        long end = System.currentTimeMillis() + 15000;
        while (unit == null) {
            BluetoothServerSocket server = server("mServerSocket");
            if (server != null) {
                BluetoothSocket socket = shadowOf(server).deviceConnected(device("SPH-DA05"));
                for (int i = 0; i < 100 && service.mLocalSocket != socket; i++) Thread.sleep(10);
                if (service.mLocalSocket == socket) unit = socket;
            }
            if (System.currentTimeMillis() > end) fail("the service accepted no unit");
            Thread.sleep(10);
        }
        // The handshake as the unit sees it: cmd_10 is answered with res_1, cmd_21 with res_21 and
        // cmd_22 with res_22. Then cmd_30 and cmd_40 are read without any answer being sent. Each
        // read fails if the bytes differ or come too late.
        assertArrayEquals(service.cmd_10, read(service.cmd_10.length));
        send(service.res_1);
        assertArrayEquals(service.cmd_21, read(service.cmd_21.length));
        send(service.res_21);
        assertArrayEquals(service.cmd_22, read(service.cmd_22.length));
        send(service.res_22);
        assertArrayEquals(service.cmd_30, read(service.cmd_30.length));
        assertArrayEquals(service.cmd_40, read(service.cmd_40.length));
        awaitShown("12:状態: 車載機との接続完了");
        // linking clears the unit's status on the screen; what the tests look for comes after it
        Await.until("status cleared", () -> shown.contains("14:point [0]")
                && (service.disp_packet_log || shown.contains("15:latitude:\t0.0\nlongitude:\t0.0\naltitude:\t0\nbearing:\t0.0\nflags  :\t0 0 0")));
        // Clearing here leaves later awaits seeing only what follows the link.
        shown.clear();
    }

    /** Whether a server socket takes only encrypted links, as Android's secure RFCOMM listening gives. */
    private static boolean encrypted(BluetoothServerSocket server) throws Exception {
        // Reaches into BluetoothServerSocket's private mSocket field and that socket's mEncrypt
        // flag, both framework internals read by reflection.
        Field socket = BluetoothServerSocket.class.getDeclaredField("mSocket");
        socket.setAccessible(true);
        Field encrypt = BluetoothSocket.class.getDeclaredField("mEncrypt");
        encrypt.setAccessible(true);
        return encrypt.getBoolean(socket.get(server));
    }

    private void send(byte[] bytes) throws IOException {
        // The feeder is the unit's side of the service's input stream; flushing makes the bytes
        // readable at once.
        shadowOf(unit).getInputStreamFeeder().write(bytes);
        shadowOf(unit).getInputStreamFeeder().flush();
    }

    private byte[] read(int length) throws Exception {
        // The sink holds what the service wrote to the socket. The loop reads only what is
        // available, so it never blocks, and after 5 s it fails, reporting how many bytes came.
        InputStream in = shadowOf(unit).getOutputStreamSink();
        byte[] out = new byte[length];
        long end = System.currentTimeMillis() + 5000;
        for (int n = 0; n < length; ) {
            if (in.available() > 0) n += in.read(out, n, length - n);
            else if (System.currentTimeMillis() > end) fail("the service sent " + n + " of " + length + " bytes");
            else Thread.sleep(10);
        }
        return out;
    }

    /** A packet as the unit frames it: 0x9f 0x02, data, XOR of the data, 0x9f 0x03; 0x9f doubled. */
    private static byte[] frame(boolean goodSum, byte... data) {
        // Example: data 41 00 01 gives the sum 41^00^01 = 40, framed as 9f 02 41 00 01 40 9f 03.
        // With goodSum false the sum becomes 41. The sum is taken over the unescaped bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x9f);
        out.write(0x02);
        byte sum = 0;
        for (byte b : data) sum ^= b;
        // Flipping the low bit gives a checksum that can never match, so tests can check that a
        // frame is rejected.
        if (!goodSum) sum ^= 0x01;
        for (byte b : data) escaped(out, b);
        escaped(out, sum);
        out.write(0x9f);
        out.write(0x03);
        return out.toByteArray();
    }

    private static void escaped(ByteArrayOutputStream out, byte b) {
        out.write(b);
        if (b == (byte) 0x9f) out.write(0x9f);
    }

    /**
     * For byte lists written as ints: each value keeps its low 8 bits, and the checksum is good.
     */
    private static byte[] frame(int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
        return frame(true, bytes);
    }

    private static byte[] gpsFix(int flag1, double latitude, double longitude, int altitude) {
        // An 85-byte packet that is zero except for the fields set below; ByteBuffer writes
        // big-endian.
        ByteBuffer bb = ByteBuffer.allocate(85);
        bb.put(0, (byte) '1').put(1, (byte) flag1).put(5, (byte) 0x80);
        // Coordinates go in as degrees × 3600: 35.5 becomes 127800.0 at offset 17, and 139.25
        // becomes 501300.0 at offset 9.
        bb.putDouble(9, longitude * 3600).putDouble(17, latitude * 3600).putShort(49, (short) altitude);
        bb.putChar(59, (char) 0x8000);
        return frame(true, bb.array());
    }

    /** The last location handed to the GPS test provider, or null. */
    private static Location mockLocation() {
        // The last entry is the most recent location the service handed over.
        List<Location> handed = MockLocations.handed;
        return handed.isEmpty() ? null : handed.get(handed.size() - 1);
    }

    @Test
    public void linkListensHandshakesIgnoresBadSumsAndDropsASilentUnit() throws Exception {
        start();
        // The two status lines show the other servers starting, and their sockets must already
        // exist. The main server may appear later, hence the wait.
        awaitShown("13:状態: PABP dummyサービス起動中");
        awaitShown("14:状態: GPS共有サービス起動中");
        assertNotNull(server("mPBAP_ServerSocket"));
        assertNotNull(server("mSPP_ServerSocket"));
        BluetoothServerSocket[] main = new BluetoothServerSocket[1];
        Await.until("main server", () -> (main[0] = server("mServerSocket")) != null);
        assertTrue("the unit's link is encrypted", encrypted(main[0]));
        link();

        // A bad-sum frame carrying home 1 is followed by a good one carrying home 2; only home[2]
        // may reach the screen.
        send(frame(false, (byte) 0x41, (byte) 0x00, (byte) 0x01));
        send(frame(0x41, 0x00, 0x02));
        awaitShown("13:home[2] : menu[ff] : back[ff]");
        assertFalse(shown.contains("13:home[1] : menu[ff] : back[ff]"));

        // The unit now stays silent. Within 15 s the service must drop it, show the disconnection
        // and go back to accepting.
        shown.clear();
        Await.until("disconnect", 15000, () -> shown.contains("12:状態: 切断されました"));
        Await.until("listening again",
                () -> shown.stream().anyMatch(s -> s.startsWith("12:状態: メインサービス[accept]待ち")));
        assertFalse(unit.isConnected());
    }

    @Test
    public void radioSwitchingBeforeListeningShowsTheRadiosState() throws Exception {
        // Stored as a string, as the options screen stores its lists. With one retry, BT OFF must
        // be shown before BT ON, and the radio must end up on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cnt_hfp_swiching_retry", "1").commit();
        shadowOf(adapter).setEnabled(true);
        start();

        awaitShown("2:BT ON");
        assertTrue(shown.indexOf("2:BT OFF") >= 0 && shown.indexOf("2:BT OFF") < shown.indexOf("2:BT ON"));
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void gpsFixBecomesMockLocationAndDeadReckoningMovesIt() throws Exception {
        start();
        link();

        // With flag1 0x00 the fix is shown with flags starting "0", and no location reaches the
        // provider.
        send(gpsFix(0x00, 35.25, 139.5, 30));
        Await.until("invalid fix shown", () -> shown.stream().anyMatch(s -> s.startsWith("15:") && s.contains("flags  :\t0 ")));
        assertNull(mockLocation());

        // With flag1 0x80 the fix is shown and handed over with the same latitude, longitude and
        // altitude, and bearing 270.
        send(gpsFix(0x80, 35.5, 139.25, 40));
        awaitShown("15:latitude:\t35.5\nlongitude:\t139.25\naltitude:\t40\nbearing:\t270.0\nflags  :\t1 80 80");
        Location fix = mockLocation();
        assertEquals(35.5, fix.getLatitude(), 1e-9);
        assertEquals(139.25, fix.getLongitude(), 1e-9);
        assertEquals(40, fix.getAltitude(), 1e-9);
        assertEquals(270, fix.getBearing(), 1e-6);

        // relative packets: speed vector north 36 s/h, moved once the odometer changes
        for (double odometer : new double[] { 100, 101 }) {
            ByteBuffer bb = ByteBuffer.allocate(85);
            // A relative packet: flag1 0x70, the float 36 at offset 29 and the odometer double at
            // offset 33. The second packet's odometer differs from the first.
            bb.put(0, (byte) '1').put(1, (byte) 0x70).putFloat(29, 36f).putDouble(33, odometer).putChar(51, (char) 0x4000);
            send(frame(true, bb.array()));
        }
        // Expected latitude: 36 / 3600 = 0.01 degrees north, times 1.025, so 35.5 + 0.01025 =
        // 35.51025. The longitude stays put because the vector points north only.
        Await.until("dead reckoning", () -> Math.abs(mockLocation().getLatitude() - (35.5 + 0.01 * 1.025)) < 1e-9);
        assertEquals(139.25, mockLocation().getLongitude(), 1e-9);
    }

    @Test
    public void gpsCalculator2RejectsOutOfRangeFixes() throws Exception {
        option("use_gps_calc2", true);
        start();
        link();

        // With this option, latitude 5.0 is refused: the screen shows 0.0 and nothing reaches the
        // provider, while 35.5 is still accepted.
        send(gpsFix(0x80, 5.0, 139.25, 40));
        Await.until("out of range shown", () -> shown.stream().anyMatch(s -> s.startsWith("15:latitude:\t0.0")));
        assertNull(mockLocation());

        send(gpsFix(0x80, 35.5, 139.25, 40));
        awaitShown("15:latitude:\t35.5\nlongitude:\t139.25\naltitude:\t40\nbearing:\t270.0\nflags  :\t1 80 80");
        assertEquals(35.5, mockLocation().getLatitude(), 1e-9);
    }

    @Test
    public void touchesShowAndReachTheNativeCall() throws Exception {
        start();
        link();
        assertEquals(-1, ArslService.mUinput);

        // Bytes 2–3 give the time, 0x012c = 300, and byte 4 the point count. Each point is a zero
        // byte followed by two 16-bit values, here 0x03e8 = 1000 and 0x07d0 = 2000, which the
        // screen shows as p1[1000,2000].
        send(frame(0x43, 0, 0x01, 0x2c, 1, 0, 0x03, 0xe8, 0x07, 0xd0));
        awaitShown("14:point [1] : time[300] : p1[1000,2000]");
        assertTrue(service.t_last_time != 0);

        // Two points, with time 0x012d = 301; the second point is 0x0bb8 = 3000 and 0x0fa0 = 4000.
        send(frame(0x43, 0, 0x01, 0x2d, 2, 0, 0x03, 0xe8, 0x07, 0xd0, 0, 0x0b, 0xb8, 0x0f, 0xa0));
        awaitShown("14:point [2] : time[301] : p1[1000,2000] : p2[3000,4000]");
        assertEquals(2, ArslService.t_last_point);

        // A point of all 0xff bytes shows as point [0] and sets t_last_point back to 0.
        send(frame(0x43, 0, 0x01, 0x2e, 1, 0, 0xff, 0xff, 0xff, 0xff));
        awaitShown("14:point [0]");
        assertEquals(0, ArslService.t_last_point);
    }

    @Test
    public void buttonsShowAndBackHeldAsksTheUnit() throws Exception {
        start();
        link();

        // 41 00 01 sets home to 1; 41 02 01 01 sets menu, and 41 02 02 01 sets back. The last byte
        // is the value shown.
        send(frame(0x41, 0x00, 0x01));
        awaitShown("13:home[1] : menu[ff] : back[ff]");
        send(frame(0x41, 0x02, 0x01, 0x01));
        awaitShown("13:home[1] : menu[1] : back[ff]");

        // A hundred back frames in a row, followed by the media frame, leave the sink empty; the
        // next back frame brings cmd_50.
        for (int i = 0; i < 100; i++) send(frame(0x41, 0x02, 0x02, 0x01));
        awaitShown("13:home[1] : menu[1] : back[1]");
        send(frame(0x51, 0x01, 0x03));
        awaitShown("13:media panel: [1 3]");
        assertEquals(0, shadowOf(unit).getOutputStreamSink().available());

        send(frame(0x41, 0x02, 0x02, 0x01));
        assertArrayEquals(service.cmd_50, read(service.cmd_50.length));
    }

    @Test
    public void packetLogShowsTheUnitsPackets() throws Exception {
        // With disp_packet_log the payload bytes are shown in hex, newest packet first, one packet
        // per line.
        option("disp_packet_log", true);
        start();
        link();

        send(frame(0x41, 0x02, 0x02, 0x01));
        awaitShown("15: 41 02 02 01\n");
        send(frame(0x51, 0x01, 0x03));
        awaitShown("15: 51 01 03\n 41 02 02 01\n");
    }

    @Test
    public void locationTestModeReportsItsFixedLocationEveryHalfSecond() throws Exception {
        option("loc_test_mode", true);
        long begin = System.currentTimeMillis();
        start();

        Await.until("three reports", () -> shown.stream().filter(s -> s.startsWith("13:状態: MocLocation テストモード")).count() >= 3);
        // Three reports half a second apart span two intervals after the first, so at least 900 ms
        // must have passed.
        assertTrue(System.currentTimeMillis() - begin >= 900);
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("15:latitude:\t35.681675\nlongitude:\t139.764626")));
        assertEquals(35.681675, mockLocation().getLatitude(), 1e-9);
        // In test mode the unit's server is not opened.
        assertNull(server("mServerSocket"));
    }

    @Test
    public void connectReceiverStartsTheServiceForTheUnitOnly() throws Exception {
        // With wait_hfp_complete the service waits for the unit's connection before listening.
        option("wait_hfp_complete", true);
        start();
        awaitShown("12:状態: HFP接続待ち");

        // A connection from a device named Phone starts nothing and leaves the main server
        // unopened.
        Intent other = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device("Phone"));
        app.sendBroadcast(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        Thread.sleep(300);
        assertNull(server("mServerSocket"));

        // A connection from SPH-DA05-2 makes the receiver start the service with device_connected.
        // Robolectric only records that start, so the test delivers the intent itself.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device("SPH-DA05-2")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent connected = shadowOf(app).getNextStartedService();
        assertTrue(connected.hasExtra("device_connected"));
        controller.withIntent(connected).startCommand(0, 2);
        assertEquals("車載機と接続されました", ShadowToast.getTextOfLatestToast());
        Await.until("listening after the unit connected", () -> server("mServerSocket") != null);

        // A disconnection from SPH-DA99 is passed on as well, and it clears mHeadSetExist.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device("SPH-DA99")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent disconnected = shadowOf(app).getNextStartedService();
        assertTrue(disconnected.hasExtra("device_disconnected"));
        controller.withIntent(disconnected).startCommand(0, 3);
        assertEquals("車載機と切断されました", ShadowToast.getTextOfLatestToast());
        assertFalse(service.mHeadSetExist);
    }

    @Test
    public void stopEndsTheThreadClosesSocketsAndResetsTheScreen() throws Exception {
        start();
        link();

        // Destroyed here, so tearDown is told not to repeat it.
        controller.destroy();
        destroyed = true;
        service.th_main.join(5000);
        assertFalse(service.th_main.isAlive());
        assertFalse(unit.isConnected());
        assertNull(service.mLocalSocket);
        assertNull(server("mServerSocket"));
        Await.until("reset", () -> shown.contains("1:起動") && shown.contains("12:状態: 停止")
                && shown.contains("13: ") && shown.contains("14: ") && shown.contains("15: "));
        // The stop status comes before the last blank id-12 line, so the reset follows it.
        assertTrue(shown.indexOf("12:状態: 停止") < shown.lastIndexOf("12: "));
    }
}
