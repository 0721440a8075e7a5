/*
 * Runs an Android foreground service that waits for an RFCOMM connection from a paired head unit,
 * steps through a short handshake over a byte-framed protocol, and then turns incoming touch,
 * button and media frames into virtual input events through native methods, and GPS frames into
 * mock locations. onStartCommand starts one worker thread, which runs either the accept loop in
 * BT_Server01 or the fixed-position BT_LocTest. Received bytes go from wait_response, which
 * unframes them into mData, to bt_data_parser, which checks the checksum and dispatches on
 * phase_no and the command byte. mData, iData, in_9f and phase_no are shared state that the worker
 * thread advances, and status text goes out through sendBroadCast and sendNotification. Settings
 * are read once in onCreate, and onDestroy raises the exit flags that the worker's loops poll.
 */
package jp.org.fensafen.clearmind.arstlink;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.UUID;

public class ArslService extends Service {

	static final String TAG = "ArslService";
    /**
     * Worker thread started by onStartCommand; onDestroy and the connect intent interrupt it to
     * cut a sleep short.
     */
    Thread th_main = null;
    /**
     * Set by bt_cancel; it ends the frame loop in bt_connect and the headset wait in BT_Server01.
     * The worker clears it again each time it starts.
     */
    boolean mExitService = false;
    /**
     * Set only by onDestroy and read by the exit checks in BT_Server01, BT_LocTest, safe_sleep and
     * the worker start-up.
     */
    boolean mExitServerThread = false;
    /**
     * Set by the connect intent; BT_Server01 resets it to false each time it stops waiting, so
     * each later wait needs a fresh intent.
     */
    boolean mHeadSetExist = false;
    /**
     * Becomes null if the mock GPS provider cannot be added, which turns SetMockLocation into a
     * no-op.
     */
    LocationManager mLocManager = null;
    private BluetoothConnectReceiver btConnectReceiver = null;

	/**
	 * Filled by button_dealer: index 0 records which button is held (0 none, 1 home, 2 menu, 3
	 * back), and indices 1 to 3 keep the last raw value reported for each button.
	 */
	byte[] g_statButton = { 0, 0, 0, 0 };
	/**
	 * Counts consecutive held reports of the back button; once it reaches 100, a long press is
	 * handled instead of a back key.
	 */
	int g_btn_back_cnt = 0;
	/**
	 * Nonzero only while the g_gps_ fields hold a position that SetMockLocation may publish.
	 */
	int g_gps_validate = 0;
	double g_gps_latitude = 0;
	double g_gps_longitude = 0;
	int g_gps_altitude = 0;
	float g_gps_bearing = 0;
	float g_gps_speed = 0;
	/**
	 * Last odometer value seen by gps_calculator; -1 means none yet, so the first dead-reckoning
	 * frame after a reset moves nothing.
	 */
	double g_gps_last_odd = -1;
	/**
	 * Store counts tick once per dead-reckoning frame, so position or bearing is updated on every
	 * frame when the matching num is 1 and on every fifth frame when it is 5.
	 */
	int g_gps_pos_store_count = 0;
	int g_gps_pos_store_num = 1;
	int g_gps_deg_store_count = 0;
	int g_gps_deg_store_num = 1;
	boolean g_ignore_speed_data = false;
	boolean g_ignore_degree_data = false;
	boolean disp_packet_log = false;
	boolean wait_hfp_complete = false;
    int cnt_hfp_swiching_retry = 0;
    int cnt_retry_before_waitcmp = 0;
	boolean recreate_server_retry = false;
	boolean mUseGpsCalculator2 = false;
	boolean swap_touch_xy = false;
	boolean invert_touch_x = false;
	boolean invert_touch_y = false;
	boolean use_gps_share = false;
	boolean use_dummy_pbap = false;
	boolean use_mock_loc = false;
	boolean hide_ar_status = false;
	/**
	 * Multipliers applied to the velocity components before they are added as degree offsets;
	 * onCreate replaces non-positive settings with 1.025.
	 */
	double g_ns_vec_adjust = 1.025;
	double g_ew_vec_adjust = 1.025;
	/**
	 * Touch scale in percent, clamped to 10..100 in onCreate, with offsets that centre the
	 * shrunken range inside 0..0x7fff.
	 */
	int scale_touch_x;
	int scale_touch_y;
	int scale_offset_x;
	int scale_offset_y;
	int g_home_btn_code;
	int g_menu_btn_code;
	int g_back_btn_code;
	int g_media_play_code = 164;
	int g_media_next_code = 163;
	int g_media_prev_code = 165;
	int wait_accept_sec;
	boolean use_hid_mirror = false;
	boolean loc_test_mode = false;
	boolean maximize_service_priority = true;
	boolean thin_out_stack_event = true;
	
	/**
	 * init_uinput_device reads the Check result as -1 for failure, 0 for ready, or a 1-based
	 * uinput_path index whose node needs permission changes first.
	 */
	public native int VirtualDeviceInitJNI(char home_code, char menu_code, char back_code, int max_x, int max_y);
	public native int VirtualDeviceCheckJNI(int num);
	public native int VirtualDeviceSendKeyJNI(char code);
	public native int VirtualDeviceSendTouchEventJNI(byte type, int px1, int py1, int px2, int py2);
	public native void VirtualDeviceCloseJNI();
	
	static { System.loadLibrary("native-jni"); }

	public static final char BTN_TOUCH = 0x14a;
	
	/**
	 * Service records for the RFCOMM listeners: uuid_appradio for the main server, the other two
	 * for the optional auxiliary listeners.
	 */
	private final static UUID uuid_appradio = UUID.fromString("06d12392-19da-11e1-b377-000c29c2b35c");
	private final static UUID uuid_pbap_pce = UUID.fromString("00001130-0000-1000-8000-00805F9B34FB");
	private final static UUID uuid_spp_pce  = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String SERVICE_NAME = "ARSLinker";
	/**
	 * Screen size filled by get_display_size; it starts at 0x7fff, the same range that touch
	 * coordinates use.
	 */
	int mScreenCX = 0x7fff;
	int mScreenCY = 0x7fff;
	
	/**
	 * Touch state is static, so every instance shares it: the raw coordinates and point count of
	 * the last touch frame, and the point count last sent to the device.
	 */
	static int t_x1;
	static int t_x2;
	static int t_y1;
	static int t_y2;
	/**
	 * Root shell handles, used only while init_uinput_device changes a device node's owner and
	 * mode; both are nulled afterwards.
	 */
	static Process mProc = null;
	static DataOutputStream mConio = null;
	static byte t_last_point = 0;
	static byte t_point = 0;
	static int t_time = 0;
	/**
	 * Result of VirtualDeviceInitJNI; a negative value means no virtual device, and send_key_event
	 * and release_uinput_device then skip their native calls.
	 */
	static int mUinput = -1;


// turn command -----------------
	byte[] cmd_10 = { (byte)0x9f, 0x02, 0x00, 0x00, 0x00, (byte)0x9f, 0x03 };
	/**
	 * Outgoing frames written verbatim by safe_write; like incoming frames, they open with 0x9f
	 * 0x02 and close with 0x9f 0x03.
	 */
	byte[] cmd_21 = { (byte)0x9f, 0x02, 0x00, 0x01, 0x01, 0x00, (byte)0x9f, 0x03 };
	byte[] cmd_22 = { (byte)0x9f, 0x02, 0x06, 0x01, 0x07, (byte)0x9f, 0x03 };
	byte[] cmd_30 = { (byte)0x9f, 0x02, 0x63, 0x20, 0x03, 0x00, 0x40, (byte)0x9f, 0x03 };
	byte[] cmd_40 = { (byte)0x9f, 0x02, 0x06, 0x00, 0x06, (byte)0x9f, 0x03 };
	byte[] cmd_50 = { (byte)0x9f, 0x02, 0x52, 0x00, 0x00, 0x52, (byte)0x9f, 0x03 };
// -------------------------------
	byte[] res_1 = { (byte)0x9f, 0x02, 0x01, 0x00, 0x02, (byte)0xff, (byte)0xff, 0x03, (byte)0x9f, 0x03 };
	byte[] res_21 = { (byte)0x9f, 0x02, 0x61, 0x20, 0x02, 0x00, 0x43, (byte)0x9f, 0x03 };
	byte[] res_22 = { (byte)0x9f, 0x02, 0x07, 0x01, 0x00, 0x02, 0x02, 0x03, 0x01, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 0x04, (byte)0x9f, 0x03 };
	byte[] res_3 = { (byte)0x9f, 0x02, 0x61, 0x20, 0x02, 0x00, 0x43, (byte)0x9f, 0x03 };

	/**
	 * Unframed bytes of the frame being received: wait_response appends to it and wraps iData at
	 * 1024, and bt_data_parser reads it after the end marker.
	 */
	byte[] mData = new byte[1025];
	/**
	 * History for disp_packet: rows of 16 bytes with the newest at 240, where byte 15 of each row
	 * holds that row's length.
	 */
	byte[] mData_log = new byte[256];
	int iData = 0;
	/**
	 * Set after a 0x9f byte, so the next byte is read as a marker instead of as data.
	 */
	int in_9f = 0;
	/**
	 * Handshake state, advanced by bt_data_parser from 10 to 21, 22 and then 40; any value outside
	 * the handled phases ends the bt_connect loop.
	 */
	int phase_no = 1;
	
	/**
	 * Trailing dots for the accept-wait status; retry % 5 cycles through the first five entries.
	 */
	String[] dot = { ".", "..", "...", "....", ".....", "!" };
	BluetoothAdapter mBluetoothAdapter;
	BluetoothDevice mDevice = null;
	private BluetoothServerSocket mServerSocket = null;
	private BluetoothServerSocket mPBAP_ServerSocket = null;
	private BluetoothServerSocket mSPP_ServerSocket = null;
	BluetoothSocket mLocalSocket = null;

    /**
     * Used only by gps_calculator2: the published position is the frame's base position plus the
     * accumulated velocity offsets.
     */
    double g_gps_base_latitude = 0;
    double g_gps_base_longitude = 0;
    /**
     * Raw flag bytes of the last GPS frame, shown as hex by send_gps.
     */
    byte   g_gps_flag1 = 0;
    byte   g_gps_flag5 = 0;
    double g_gps_ofs_latitude = 0;
    double g_gps_ofs_longitude = 0;

	long t_last_time = 0;

	/**
	 * Candidate uinput nodes; a positive VirtualDeviceCheckJNI result selects entry result - 1.
	 */
	String uinput_path[] = {
		"/dev/uinput",
		"/dev/input/uinput",
		"/android/dev/uinput",
		"/dev/misc/uinput"
    };

/*------------------------------------------------------------*/

	public void onCreate(){
		mHeadSetExist = false;
	    // The receiver field guards this block, so the ACL connect/disconnect receiver is
	    // registered and settings are read at most once per instance.
	    if (btConnectReceiver == null) {
	        IntentFilter theFilter = new IntentFilter();
	        theFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
	        theFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	        btConnectReceiver = new BluetoothConnectReceiver();
	        registerReceiver(btConnectReceiver, theFilter);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	        wait_hfp_complete = sp.getBoolean("wait_hfp_complete", false);
	        recreate_server_retry = sp.getBoolean("recreate_server_retry", true);
	        use_gps_share = sp.getBoolean("use_gps_share", true);
	        use_dummy_pbap = sp.getBoolean("use_dummy_pbap", true);
	        use_mock_loc = sp.getBoolean("use_mock_loc", true);
	        use_hid_mirror = sp.getBoolean("use_hid_mirror", true);
	        hide_ar_status = sp.getBoolean("hide_ar_status", false);
	        disp_packet_log = sp.getBoolean("disp_packet_log", false);
	        // Numeric settings are stored as strings, so a non-numeric value makes parseInt or
	        // parseDouble throw NumberFormatException here.
	        wait_accept_sec = Integer.parseInt(sp.getString("wait_accept_sec", "5"));
	        cnt_hfp_swiching_retry = Integer.parseInt(sp.getString("cnt_hfp_swiching_retry", "0"));
	        cnt_retry_before_waitcmp = Integer.parseInt(sp.getString("count_retry_before_waitcmp", "10"));
	        mUseGpsCalculator2 = sp.getBoolean("use_gps_calc2", false);
	        swap_touch_xy = sp.getBoolean("swap_touch_xy", false);
	        invert_touch_x = sp.getBoolean("invert_touch_x", false);
	        invert_touch_y = sp.getBoolean("invert_touch_y", false);
	        scale_touch_x = Integer.parseInt(sp.getString("scale_touch_x", "100"));
	        scale_touch_y = Integer.parseInt(sp.getString("scale_touch_y", "100"));
	        // Clamp to 10..100 percent. At 80 the offset is (32767 - 32767*80/100) / 2 = (32767 -
	        // 26213) / 2 = 3277, so raw 0..32767 maps to 3277..29490.
	        if (scale_touch_x > 100) { scale_touch_x = 100; }
	        if (scale_touch_y > 100) { scale_touch_y = 100; }
	        if (scale_touch_x < 10) { scale_touch_x = 10; }
	        if (scale_touch_y < 10) { scale_touch_y = 10; }
	        scale_offset_x = (0x7fff - (0x7fff * scale_touch_x / 100)) / 2;
	        scale_offset_y = (0x7fff - (0x7fff * scale_touch_y / 100)) / 2;
	        // The 1 Hz options make the GPS calculators report position or bearing only on every
	        // fifth dead-reckoning frame.
	        g_gps_pos_store_num = sp.getBoolean("set_moc_pos_1hz", false) ? 5 : 1;
	        g_gps_deg_store_num = sp.getBoolean("set_moc_deg_1hz", false) ? 5 : 1;
	        g_ignore_speed_data = sp.getBoolean("ignore_speed_data", false);
	        g_ignore_degree_data = sp.getBoolean("ignore_degree_data", false);
	        // Non-positive adjustments fall back to 1.025, so a velocity offset is never zeroed or
	        // reversed by the setting.
	        g_ns_vec_adjust = Double.parseDouble(sp.getString("ns_vec_adjust", "1.025"));
	        if (g_ns_vec_adjust <= 0) {
	        	g_ns_vec_adjust = 1.025;
	        }
	        g_ew_vec_adjust = Double.parseDouble(sp.getString("ew_vec_adjust", "1.025"));
	        if (g_ew_vec_adjust <= 0) {
	        	g_ew_vec_adjust = 1.025;
	        }
	        g_home_btn_code = Integer.parseInt(sp.getString("home_btn_code", "172"));
	        g_menu_btn_code = Integer.parseInt(sp.getString("menu_btn_code", "139"));
	        g_back_btn_code = Integer.parseInt(sp.getString("back_btn_code", "158"));
	        loc_test_mode = sp.getBoolean("loc_test_mode", false);
	        maximize_service_priority = sp.getBoolean("maximize_service_priority", true);
	        thin_out_stack_event = sp.getBoolean("thin_out_stack_event", true);
	    }
	}

	public int onStartCommand( Intent intent, int flags, int startId ){
		// Extras equal to the char '7' mark connect and disconnect notices; any other start,
		// including a null intent, takes the last branch and starts a worker.
		if (intent != null && intent.getIntExtra("device_connected", 0) == '7') {
			mHeadSetExist = true;
			// The interrupt breaks BT_Server01 out of its 5-second headset-wait sleep at once.
			if (th_main != null) th_main.interrupt();
			Toast.makeText(this, "車載機と接続されました", Toast.LENGTH_SHORT).show();
		}
		else if (intent != null && intent.getIntExtra("device_disconnected", 0) == '7') {
			mHeadSetExist = false;
			Toast.makeText(this, "車載機と切断されました", Toast.LENGTH_SHORT).show();
		}
		else {
			sendBroadCast(1, "実行中");
			Notification notification = sendNotification("ArslServiceを起動しました");
			// Uses the same id '7' as sendNotification, so later notifications replace this
			// foreground one.
			startForeground('7', notification);
			mLocManager = (LocationManager)this.getSystemService(LOCATION_SERVICE);
	        if (mLocManager != null) {
                try {
            		// Registers the GPS test provider that SetMockLocation feeds; any failure
            		// nulls mLocManager, and then no mock positions are sent.
            		mLocManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true, false, true, Criteria.POWER_LOW, Criteria.ACCURACY_COARSE);
            	} catch(Exception e) {
            		mLocManager = null;
            		sendBroadCast(13, "mock location error");
            	}
	        }
	        else {
	    		sendBroadCast(13, "mock location error");
	        }
			th_main = new Thread(new Runnable(){
				public void run() {
					// Clears the flag that bt_cancel sets, so the session loop in bt_connect can
					// run.
					mExitService = false;
					if (use_hid_mirror) {
						init_uinput_device();
						// If onDestroy ran during native setup, the device that was just created
						// is closed again.
						if (mExitServerThread) { release_uinput_device(); }
					}
					if (!loc_test_mode) {
						BT_Server01();
					} else {
						BT_LocTest();
					}
				}
			});
			if (maximize_service_priority) {
				th_main.setPriority(Thread.MAX_PRIORITY);
			}
			th_main.start();
		}
		return Service.START_STICKY;
	}

	public void onDestroy( ){
		release_uinput_device();
		// The exit flag is raised before the interrupt, so the worker sees it once its current
		// sleep or 5-second accept ends.
		mExitServerThread = true;
		if (th_main != null) th_main.interrupt();
		if (btConnectReceiver != null) {
			unregisterReceiver(btConnectReceiver);
		}
    	btConnectReceiver = null;
    	if (mLocManager != null) {
    		mLocManager.removeTestProvider(LocationManager.GPS_PROVIDER);
    	}
		bt_cancel();
		// Restores the id 1 label and blanks the status lines sent under ids 12 to 15.
		sendBroadCast(1, "起動");
		sendBroadCast(12, "状態: 停止");
		sendBroadCast(12, " ");
		sendBroadCast(13, " ");
		sendBroadCast(14, " ");
		sendBroadCast(15, " ");
	}

    public IBinder onBind(Intent intent){
		return null;
    }

    /**
     * Each call sends an implicit UPDATE_ACTION broadcast, with the field id under "id_" and the
     * text under "mess".
     */
    public void sendBroadCast(int id, String mess) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("id_", id);
        broadcastIntent.putExtra("mess", mess);
        broadcastIntent.setAction("UPDATE_ACTION");
        getBaseContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Publishes a fixed position with bearing 180 and speed 0 through send_gps every 500 ms until
     * onDestroy, without using Bluetooth.
     */
    public void BT_LocTest() {
		while (!mExitServerThread) {
			g_gps_validate = 1;
			g_gps_latitude = 35.681675;
			g_gps_longitude = 139.764626;
			g_gps_altitude = 25;
			g_gps_bearing = 180;
			g_gps_speed = 0;
			sendBroadCast(13, "状態: MocLocation テストモード (緯度経度:東京駅 方位:真南 に固定中 )");
			send_gps();
			safe_sleep(500);
		}
    }

    /**
     * Drops any earlier sockets, finds the adapter and opens the listeners, then repeatedly waits
     * for one connection, runs its session in bt_connect and listens again. Only one session runs
     * at a time, because the main server socket is closed after each accept.
     */
    public void BT_Server01() {
		if (mLocalSocket != null) { try { mLocalSocket.close(); } catch(IOException ignore) { } }
		mLocalSocket = null;
		if (mServerSocket != null) { try { mServerSocket.close(); } catch(IOException ignore) { } }
		mServerSocket = null;
		
		// Must run before any listen call: it sets mBluetoothAdapter, which every socket creation
		// below uses.
		bt_get_device();
		sendNotification("車載機からの接続待ち...");
		sendBroadCast(12, "状態: HFP接続待ち");
		// Without recreate_server_retry, the auxiliary listeners and the main server are opened
		// once here and kept across passes.
		if (!recreate_server_retry) {
			if (use_dummy_pbap) {
				try { mPBAP_ServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(" Phonebook Access PCE", uuid_pbap_pce);
      				sendBroadCast(13, "状態: PABP dummyサービス起動中");
				} catch (IOException ignore) {
      				sendBroadCast(13, "状態: PABP dummyサービス起動エラー");
				}
			}
			if (use_gps_share) {
				try { mSPP_ServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("AR SPP GPS", uuid_spp_pce);
      				sendBroadCast(14, "状態: GPS共有サービス起動中");
				} catch (IOException ignore) {
      				sendBroadCast(14, "状態: GPS共有サービス起動エラー");
				}
			}
			listenMainServer();
		}
		
		int nowait_retry_cnt = 0;
		int to_swithing_cnt = 0;
		int retry = 0;
		while (!mExitServerThread) {
			// Power-cycles the adapter on the first pass and then on every (cnt_hfp_swiching_retry
			// + 1)th pass; each direction polls every 100 ms and gives up after about 10 s.
			if (cnt_hfp_swiching_retry != 0) {
				if (to_swithing_cnt <= 0) {
					to_swithing_cnt = cnt_hfp_swiching_retry;
					// OFF
					int sw_count = 10000;
					while (mBluetoothAdapter.isEnabled()) {
						mBluetoothAdapter.disable();
						try { Thread.sleep(100); sw_count -= 100; if (sw_count <= 0) { break; } } catch(Exception e) { break; }
					}
					sendBroadCast(2, "BT OFF");
					// ON
					sw_count = 10000;
					while (!mBluetoothAdapter.isEnabled()) {
						mBluetoothAdapter.enable();
						try { Thread.sleep(100); sw_count -= 100; if (sw_count <= 0) { break; } } catch(Exception e) { break; }
					}
					sendBroadCast(2, "BT ON");
				} else {
					to_swithing_cnt--;
				}
			}
			// Blocks until the connect intent sets mHeadSetExist, checking every 5 s and returning
			// early on the interrupt. It then allows cnt_retry_before_waitcmp more accept attempts
			// before it waits again.
			if (wait_hfp_complete) {
				if (nowait_retry_cnt <= 0) {
					while (!mHeadSetExist) { if (mExitService) break; try { Thread.sleep(5000); } catch(Exception e) { break; } }
					mHeadSetExist = false;
					nowait_retry_cnt = cnt_retry_before_waitcmp;
					if (mExitServerThread) { break; }
				} else {
					nowait_retry_cnt--;
				}
			}
			if (mLocalSocket != null) { try { mLocalSocket.close(); } catch(IOException ignore) { } }
			mLocalSocket = null;
			// In recreate mode all three listeners are closed and reopened on every pass, and the
			// auxiliary ones are closed again right after a connection is accepted.
			if (recreate_server_retry) {
				if (mPBAP_ServerSocket != null) { try { mPBAP_ServerSocket.close(); } catch(IOException ignore) { } }
				mPBAP_ServerSocket = null;
				if (mSPP_ServerSocket != null) { try { mSPP_ServerSocket.close(); } catch(IOException ignore) { } }
				mSPP_ServerSocket = null;
				if (mServerSocket != null) { try { mServerSocket.close(); } catch(IOException ignore) { } }
				mServerSocket = null;
				if (use_dummy_pbap) {
					try { mPBAP_ServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(" Phonebook Access PCE", uuid_pbap_pce);
      					sendBroadCast(13, "状態: PABP dummyサービス起動中");
					} catch (IOException ignore) {
	      				sendBroadCast(13, "状態: PABP dummyサービス起動エラー");
					}
				}
				if (use_gps_share) {
					try { mSPP_ServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("AR SPP GPS", uuid_spp_pce);
      					sendBroadCast(14, "状態: GPS共有サービス起動中");
					} catch (IOException ignore) {
		      			sendBroadCast(14, "状態: GPS共有サービス起動エラー");
					}
				}
			}
			// In recreate mode the main server was just closed, so it is reopened on every pass;
			// failing to open it ends the loop.
			if (mServerSocket == null) {
				if (!listenMainServer()) {
					sendBroadCast(12, "状態: サーバー起動エラー");
					break;
				}
			}
			if (mExitServerThread) { break; }
			// The status shows one to five dots as attempts go by.
			sendBroadCast(12, "状態: メインサービス[accept]待ち" + dot[retry % 5]);
			retry++;
			try {
				// A 5-second timeout arrives as an IOException, and the loop retries so that the
				// exit flag and switching counters are checked again.
				mLocalSocket = mServerSocket.accept(5000);
			} catch (IOException e) {
				if (mExitServerThread) { break; }
				continue;
			}

			if (recreate_server_retry) {
				if (mSPP_ServerSocket != null) { try { mSPP_ServerSocket.close(); } catch(IOException ignore) { } }
				mSPP_ServerSocket = null;
				if (mPBAP_ServerSocket != null) { try { mPBAP_ServerSocket.close(); } catch(IOException ignore) { } }
				mPBAP_ServerSocket = null;
				if (use_dummy_pbap) {
					sendBroadCast(13, " ");
				}
				if (use_gps_share) {
					sendBroadCast(14, " ");
				}
			}
			if (mExitServerThread) { break; }
			
			// Closing the server after an accept means no second connection is taken while the
			// session runs.
			if (mServerSocket != null) { try { mServerSocket.close(); } catch(IOException ignore) { } }
			mServerSocket = null;
			if (mExitServerThread) { break; }
			// A successful connection restores the full allowance of accept attempts before the
			// next headset wait.
			nowait_retry_cnt = cnt_retry_before_waitcmp;
			
			if (mLocalSocket != null) {
				// Clears the unframing state, so leftover bytes from a previous session cannot
				// join the new stream.
				iData = 0;
				in_9f = 0;
				// Blocks for the whole session.
				bt_connect(mLocalSocket);
				sendBroadCast(12, "状態: 切断されました");
				sendNotification("セッションが閉じられました");
			}
			if (mExitServerThread) { break; }
			// Reopens the main server for the next connection; if that fails, the loop ends.
			if (!listenMainServer()) {
				sendBroadCast(12, "状態: サーバー起動エラー");
				break;
			}
			if (mExitServerThread) { break; }
			sendNotification("車載機からの接続待ち...");
		}

		// After the loop, every socket that may still be open is closed.
		sendNotification("状態: 停止中");
		if (mSPP_ServerSocket != null) { try { mSPP_ServerSocket.close(); } catch(IOException ignore) { } }
		mSPP_ServerSocket = null;
		if (mPBAP_ServerSocket != null) { try { mPBAP_ServerSocket.close(); } catch(IOException ignore) { } }
		mPBAP_ServerSocket = null;
		if (mLocalSocket != null) { try { mLocalSocket.close(); } catch(IOException ignore) { } }
		mLocalSocket = null;
		if (mServerSocket != null) { try { mServerSocket.close(); } catch(IOException ignore) { } }
		mServerSocket = null;
	}
	

	/**
	 * Runs one session on an accepted socket: it drives the handshake through phase_no, then keeps
	 * reading frames until bt_cancel, a read error, or five timeouts in a row.
	 */
	private void bt_connect(BluetoothSocket socket) {
		byte[] buffer = new byte[1024];
		InputStream istream = null;
		OutputStream ostream = null;

		sendNotification("車載機からの接続が開始されました");
		
		try {
			istream = socket.getInputStream();
			ostream = socket.getOutputStream();
		} catch (IOException e) {
			sendBroadCast(12, "状態: 通信エラーが発生しました");
			sendNotification("通信エラーが発生しました");
			if (istream != null) { try { istream.close(); } catch(IOException ignore) { } }
			return;
		}
		sendBroadCast(12, "状態: 接続開始<リンク率 25% >");

		int r = 1;
		int retry = 5;
		
		phase_no = 10;
		// wait_response returns the bytes read, 0 on timeout, or a negative value on error. A
		// negative result ends the session, data restores the retry budget, and each timeout uses
		// one try, so five 2-second silences in phase 40 close the link.
		while ( (phase_no != 0) && !mExitService ) {
			switch(phase_no) {
				case 10:
					// Phase 10 resends its opening frame on every pass until a reply moves
					// phase_no on.
					this.safe_write(ostream, cmd_10, cmd_10.length);
					r = wait_response(istream, buffer, ostream, 2000);
					break;
				case 21:
				case 22:
				case 30:
					r = wait_response(istream, buffer, ostream, 1000);
					break;
				case 40:
					r = wait_response(istream, buffer, ostream, 2000);
					break;
				// Any phase without a case stops the loop.
				default:
					phase_no = 0;
					break;
			}
			if (r < 0) { break; }
			if (r != 0) { retry = 5; continue; }
			retry--;
			if (retry <= 0) { break; }
		}
		if (istream != null) { try { istream.close(); } catch(IOException ignore) { } }
		if (ostream != null) { try { ostream.close(); } catch(IOException ignore) { } }
		try { socket.close(); } catch(IOException ignore) { }
	}
	
	/**
	 * Raises mExitService, which ends a running session and any headset wait; it is called from
	 * onDestroy, so the toast is shown on the main thread.
	 */
	public void bt_cancel() {
		mExitService = true;
		sendNotification("ARSLサーバーを終了しました");
    	Toast.makeText(this, "ArslServiceが停止されました", Toast.LENGTH_SHORT).show();
	}
	
    public int wait_response(InputStream istream, byte[] buffer, OutputStream ostream, int wait_time) {
    	int r = 0;
    	// Polls available() every 10 ms instead of blocking in read, so the call returns 0 once
    	// wait_time runs out; with 2000 that is after 200 polls.
    	while (r <= 0){
			try {
				r = istream.available();
			} catch (IOException e) {
				return -1;
			}
			try { Thread.sleep(10); } catch(Exception e) { }
			wait_time -= 10;
			if (wait_time <= 0) { return 0; }
    	}
    	if ( r > 0 ) {
			try {
				// Reads at most 1000 bytes, which fits the 1024-byte buffer from bt_connect.
				r = istream.read(buffer, 0, 1000);
			} catch (IOException e) {
	    		sendBroadCast(12, "read error");
	    		return -2;
			}
			if ( r <= 0 ) {
				sendBroadCast(12, "read error");
				return -3;
			}
			// Bytes are copied into mData; a 0x9f is copied and sets in_9f, and the byte after it
			// is used as a marker. 0x02 restarts the frame and drops the copied 0x9f, and 0x03
			// passes the frame to bt_data_parser. Any other byte, such as a second 0x9f, is
			// dropped, so a doubled 0x9f leaves one 0x9f in the data.
			for (int i=0; i<r; i++) {
				final byte bt = buffer[i];
				if (in_9f == 0) {
					mData[iData] = bt;
					iData++;
					// The wrap keeps the index inside mData when a frame runs past 1024 bytes.
					if (iData >= 1024) iData = 0;
					if (bt == (byte)0x9f) in_9f = 1;
				}
				else {
					in_9f = 0;
					if (bt == 0x02) {
						iData = 0;
					}
					if (bt == 0x03) {
    					bt_data_parser(ostream);
    					iData = 0;
					}
				}
			}
    	}
    	return r;
    }
    
    public void bt_data_parser(OutputStream ostream) {
    	
    	byte hash = 0;
    	// At the end marker mData holds the payload, the checksum and the 0x9f copied before 0x03,
    	// so subtracting 2 leaves the payload length, with the checksum at mData[iData]. For
    	// example, 9f 02 41 00 01 40 9f 03 stores five bytes (iData 3 after the subtraction), and
    	// 41^00^01 = 40 matches.
    	iData -= 2;
    	// Payloads shorter than two bytes, or with a wrong XOR, are ignored and leave phase_no
    	// unchanged.
    	if (iData >= 2) {
	    	for (int i=0; i<iData; i++) {
	    		hash = (byte)(mData[i] ^ hash);
	    	}
	    	if (hash != mData[iData]) {
	    		return;
	    	}
    	} else return;

    	final byte cmd_no = mData[0];

    	// Each handshake phase advances only on its expected command byte; anything else leaves
    	// the phase as it is, and bt_connect keeps waiting.
    	switch (phase_no) {
    		case 10:
    			if (cmd_no == 0x01) {
    				phase_no = 21;
					this.safe_write(ostream, cmd_21, cmd_21.length);
    				sendBroadCast(12, "状態: 接続開始<リンク率 50% >");
    			}
    			break;
    			
    		case 21:
    			if ((cmd_no == 0x61) || (cmd_no == 0x07)) {
    				phase_no = 22;
					this.safe_write(ostream, cmd_22, cmd_22.length);
    				sendBroadCast(12, "状態: 接続開始<リンク率 75% >");
    			}
    			break;
    			
    		case 22:
    			if ((cmd_no == 0x61) || (cmd_no == 0x07)) {
    				// Phase 30 is passed straight through: both frames are sent back to back, the
    				// session goes to phase 40, and button and GPS state are reset.
    				phase_no = 30;
					this.safe_write(ostream, cmd_30, cmd_30.length);
    				sendBroadCast(12, "状態: 接続開始<リンク率 100% >");
    				phase_no = 40;
    				this.safe_write(ostream, cmd_40, cmd_40.length);
    				sendBroadCast(12, "状態: 車載機との接続完了");
    				sendNotification("接続完了");
    				clear_link_status();
    			}
    			break;
    			
    		// Phase 40 dispatches on the command byte and the payload length; known commands with
    		// other lengths are dropped.
    		case 40:
    			if (cmd_no == 0x61) {
    				this.safe_write(ostream, cmd_30, cmd_30.length);
    				
    			} else if (cmd_no == 0x43) {
					// Touch frames carry one point in 10 bytes or two points in 15 bytes.
					if ((iData == 10) || (iData == 15)) {
						touch_dealer();
						if (!hide_ar_status) { disp_touch(); }
					}    				
    			} else if (cmd_no == '1') {
    				// GPS frames must be 85 bytes long; the selected calculator updates the g_gps_
    				// fields, and send_gps then publishes them.
    				if (iData == 85) {
    					if (mUseGpsCalculator2) {
    		    			gps_calculator2(mData);
    					} else {
        		    		gps_calculator(mData);
    					}
    					send_gps();
    				}

    			} else if (cmd_no == 0x41) {
    				if ((iData == 3) || (iData == 4)) {
    					button_dealer(ostream);
						if (!hide_ar_status) { disp_button(); }
						if (disp_packet_log) { disp_packet(); }
    				}

    			} else if (cmd_no == 0x51) {
    				if (iData == 3) {
    					media_panel_dealer();
						if (!hide_ar_status) { disp_panel(); }
						if (disp_packet_log) { disp_packet(); }
    				}
    				
    			} else {
    				if (disp_packet_log) {
    					disp_packet();
    				}
    			}
    			break;
    			
    		default:
    			break;
    	}
    }
    

    public void disp_button() {
		String msg = "home[" + Integer.toHexString(g_statButton[1] & 0xff) + "] : menu[" + Integer.toHexString(g_statButton[2] & 0xff) +
			"] : back[" + Integer.toHexString(g_statButton[3] & 0xff) + "]";
		sendBroadCast(13, msg);
    }
    

    public void disp_panel() {
		String msg = "media panel: [" + Integer.toHexString(mData[1] & 0xff) + " " + Integer.toHexString(mData[2] & 0xff) + "]";
		sendBroadCast(13, msg);
    }
    
    
    public void disp_touch() {
    	if (!hide_ar_status) {
	    	String msg;
	    	if (t_point == 0) {
	    		msg = "point [" + t_point + "]";
	    		sendBroadCast(14, msg);
	    	} else if (t_point == 1) {
				msg = "point [" + t_point + "] : time[" + t_time + "] : p1[" + t_x1 + "," + t_y1 + "]";
	    		sendBroadCast(14, msg);
	    	} else if (t_point == 2) {
				msg = "point [" + t_point + "] : time[" + t_time + "] : p1[" + t_x1 + "," + t_y1 + "] : p2[" + t_x2 + "," + t_y2 + "]";
	    		sendBroadCast(14, msg);
	    	}
    	}
    }
    

    public void send_gps() {
    	SetMockLocation();
    	if (!hide_ar_status && !disp_packet_log) {
    		final String temp = "latitude:\t" + g_gps_latitude 
    				+ "\nlongitude:\t" + g_gps_longitude
    				+ "\naltitude:\t" + g_gps_altitude
    				+ "\nbearing:\t" + g_gps_bearing
    				+ "\nflags  :\t" + g_gps_validate + ' ' + Integer.toHexString(g_gps_flag1 & 0xff) + ' ' + Integer.toHexString(g_gps_flag5 & 0xff);
    		sendBroadCast(15, temp);
    	}
    }


    public void disp_packet() {
		if (iData < 3) { return; }
		int i;
		// Shifts the history up by one 16-byte row, discarding the oldest, then stores up to 15
		// payload bytes at 240 and their count at 255.
		for (i=16; i<256; i++) { mData_log[i-16] = mData_log[i]; }
		int len = (iData > 15) ? 15 : iData;
		for (i=0; i<len; i++) { mData_log[i + 240] = mData[i]; }
		mData_log[255] = (byte) len;
		
		StringBuffer strbuf = new StringBuffer(432);
		int top = 240;
		// Prints rows newest first, taking each older row's length from its 16th byte, and stops
		// at a row whose length is 0 or over 15 or after the row at 16, so at most 15 rows appear.
		while(true) {
			for (i=0; i<len; i++) {
				final int bt = mData_log[top + i] & 0xff;
				if (bt < 0x10) {
					strbuf.append(" 0");
				} else {
					strbuf.append(" ");
				}
				strbuf.append(Integer.toHexString(bt));
			}
			strbuf.append("\n");
			top -= 16;
			if (top < 16) { break; }			
			final int sum = mData_log[top + 15];
			if (sum == 0 || sum > 15) { break; }
			len = sum;
		}
		sendBroadCast(15, strbuf.toString());
    }
    

	public void clear_link_status() {
		g_statButton[0] = 0;
		g_statButton[1] = 0;
		// Menu and back start at -1, the value that button_dealer treats as released.
		g_statButton[2] = -1;
		g_statButton[3] = -1;
		g_btn_back_cnt = 0;
		g_gps_flag1 = 0;
		g_gps_flag5 = 0;
		g_gps_validate = 0;
		g_gps_latitude = 0;
		g_gps_longitude = 0;
		g_gps_altitude = 0;
		g_gps_bearing = 0;
		// Forgets the odometer, so the next dead-reckoning frame starts with zero movement.
		g_gps_last_odd = -1;
		
		if (!hide_ar_status) {
			disp_button();
			disp_touch();
			send_gps();
		}
	}

	/**
	 * Writes and flushes; any exception gives -1, which every caller here ignores, so a dead link
	 * shows up only through reads.
	 */
	public int safe_write(OutputStream ostream, byte[] data, int len) {
	    try {
			ostream.write(data, 0, len);
			ostream.flush();
    	} catch(Exception e) {
    		return -1;
    	}
    	return 0;
	}
    
	/**
	 * Opens the main RFCOMM server under SERVICE_NAME and uuid_appradio into mServerSocket; it
	 * returns false when creation throws, and BT_Server01 treats that as fatal.
	 */
	public boolean listenMainServer() {
		boolean secure = true;
		Method listenUsingInsecureRfcommWithServiceRecordMethod = null;

		try {
			listenUsingInsecureRfcommWithServiceRecordMethod
					= BluetoothAdapter.class.getMethod("listenUsingInsecureRfcommWithServiceRecord", String.class, UUID.class);
		} catch (Exception e) {
			secure = true;
		}
		if (secure) {
			try {
				mServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, uuid_appradio);
			} catch (Exception e) {
				return false;
			}
		}
		else {
			try {
				mServerSocket = (BluetoothServerSocket) listenUsingInsecureRfcommWithServiceRecordMethod.invoke(mBluetoothAdapter, SERVICE_NAME, uuid_appradio);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
    }
    

	/**
	 * Posts or replaces the notification with id '7', which opens MainActivity when tapped; the
	 * object is returned so onStartCommand can pass it to startForeground.
	 */
	private Notification sendNotification(String text)
    {
    	NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification n = new Notification(R.drawable.icon, text, System.currentTimeMillis());
	    Context context = getApplicationContext();
	    CharSequence contentTitle = "AR Satellite Linker";
	    Intent notificationIntent = new Intent(this, MainActivity.class);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	    n.setLatestEventInfo(context, contentTitle, text, contentIntent);
	    manager.notify('7', n);
	    return n;
    }

	/**
	 * Gets the default adapter and keeps the first bonded device whose name has a fixed prefix and
	 * one of five suffixes; mDevice is set to null when no name matches.
	 */
	public void bt_get_device() {
		String dev_name;
		boolean ar_found;

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> btDevices = mBluetoothAdapter.getBondedDevices();
		ar_found = false;
		for (BluetoothDevice device : btDevices) {
			dev_name = device.getName();
			if (dev_name.startsWith("SPH-DA")) {
				if (dev_name.endsWith("05-2")) {
					ar_found = true;
					mDevice = device;
					break;
				} else if (dev_name.endsWith("05")) {
					ar_found = true;
					mDevice = device;
					break;
				} else if (dev_name.endsWith("09-2")) {
					ar_found = true;
					mDevice = device;
					break;
				} else if (dev_name.endsWith("09")) {
					ar_found = true;
					mDevice = device;
					break;
				} else if (dev_name.endsWith("99")) {
					ar_found = true;
					mDevice = device;
					break;
				}
			}
		}
		if (ar_found == false) {
			mDevice = null;
		}
	}
	
	/**
	 * Sleeps until a fixed deadline and sleeps again for the remaining time after an interrupt. It
	 * returns early when interrupted after onDestroy set mExitServerThread, or when mExitService
	 * is set once a sleep ends.
	 */
	public void safe_sleep(long time_ms) {
    	long til = System.currentTimeMillis() + time_ms;
    	while (true) {
    		try { Thread.sleep(time_ms); } catch(Exception e) { if (mExitServerThread) { return; } }
    		time_ms = til - System.currentTimeMillis();
    		if (time_ms <= 0) break;
    		if (mExitService) break;
    	}
	}
	
	/**
	 * Formats the first len bytes as "HEX:" followed by space-separated two-digit lowercase hex;
	 * for example, {0x0a, 0xff} gives "HEX: 0a ff".
	 */
	public String asHex(byte[] buffer, int len) {
		StringBuffer strbuf = new StringBuffer((len * 3) + 6);
		strbuf.append("HEX:");
        for (int i=0; i<len; i++) {
        	final int bt = buffer[i] & 0xff;
        	if (bt < 0x10) {
				strbuf.append(" 0");
        	} else {
				strbuf.append(" ");
        	}
			strbuf.append(Integer.toHexString(bt));
        }
        return strbuf.toString();
	}


	public void SetMockLocation() {
		if (!use_mock_loc) return;
        if (mLocManager != null && g_gps_validate != 0) {
        	final Location location = new Location(LocationManager.GPS_PROVIDER);
        	location.setLatitude(g_gps_latitude);
        	location.setLongitude(g_gps_longitude);
        	location.setAltitude(g_gps_altitude);
        	if (!g_ignore_degree_data) {
        		location.setBearing(g_gps_bearing);
        	}
        	if (!g_ignore_speed_data) {
	            // Raw speed is multiplied by 100/3600, so a raw 360 becomes 10.
	            location.setSpeed(g_gps_speed * 100.0f / 3600.f);
        	}
            // setTestProviderLocation rejects a location that lacks accuracy, time or elapsed
            // realtime, so all three are set.
            location.setAccuracy(0.01f);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            location.setProvider(LocationManager.GPS_PROVIDER);
            mLocManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
        }
	}

	/**
	 * Stores the full display size in mScreenCX/CY: it tries getRealSize on API 17+, then
	 * getRawWidth/getRawHeight through reflection on API 13+, and finally DisplayMetrics.
	 */
	public void get_display_size() {
		Point pt = new Point(0, 0);
		WindowManager wm = (WindowManager)getBaseContext().getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				Display.class.getMethod("getRealSize", Point.class).invoke(disp, pt);
				mScreenCX = pt.x;
				mScreenCY = pt.y;
				return;
			} catch (Exception e) { }
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			try {
				pt.x = (Integer) Display.class.getMethod("getRawWidth").invoke(disp);
				pt.y = (Integer) Display.class.getMethod("getRawHeight").invoke(disp);
				mScreenCX = pt.x;
				mScreenCY = pt.y;
				return;
			} catch (Exception e) { }
		}
		DisplayMetrics dm = new DisplayMetrics();
		disp.getMetrics(dm);
		mScreenCX = dm.widthPixels;
		mScreenCY = dm.heightPixels;
	}
	
	private int init_uinput_device() {
		// -1 means failure, 0 means the device can be opened as it is, and a positive value names
		// the uinput_path entry whose owner and mode must first be changed through su.
		int num = VirtualDeviceCheckJNI(0);
		if (num == -1) {
			return -1;
		}
		if (num != 0) {
			try {
				mProc = Runtime.getRuntime().exec("su");
				mConio = new DataOutputStream(mProc.getOutputStream());
				if (mConio != null) {
					String cmdline = ("chown " + android.os.Process.myUid() + " " + uinput_path[num - 1] + " \n");
					mConio.writeBytes(cmdline);
					cmdline = ("chmod 660 " + uinput_path[num - 1] + " \n");
					mConio.writeBytes(cmdline);
					mConio.writeBytes("exit\n");
					mConio.flush();
					try { mProc.waitFor(); } catch (Exception e) { }
					mProc = null;
					mConio = null;
				}
			} catch (IOException ex) {
				return -2;
			}
			// Checks again every 333 ms, for about 30 s or 91 tries, until the node becomes
			// usable; if it never does, the result is -3.
			int cnt = 30000;
			int res;
			while ((res = VirtualDeviceCheckJNI(num)) != 0) {
				try { Thread.sleep(333); } catch (Exception e) { }
				cnt -= 333;
				if (cnt < 0) break;
			}
			if (res != 0) {
				return -3;
			}
		}
		// Creates the device with the configured key codes and a 0..0x7fff coordinate range, the
		// range that touch_dealer produces.
		mUinput = VirtualDeviceInitJNI((char)g_home_btn_code, (char)g_menu_btn_code, (char)g_back_btn_code, 0x7fff, 0x7fff);
		return mUinput;
	}
	
	/**
	 * Closes the native device only if one was created and then marks it gone, so a second call
	 * does nothing.
	 */
	private void release_uinput_device() {
		if (mUinput >= 0) {
			VirtualDeviceCloseJNI();
		}
		mUinput = -1;
	}
	
	private void touch_dealer() {
			// Absolute ByteBuffer gets index the whole array, not from offset 2, so get(4) reads
			// mData[4] and getChar(6) reads mData[6..7] big-endian as 0..65535; the limit of 16
			// allows indices up to 15.
			final ByteBuffer bb = ByteBuffer.wrap(mData, 2, 14);
			t_point = bb.get(4);
			t_time = bb.getChar(2);
			t_x1 = bb.getChar(6);
			t_y1 = bb.getChar(8);
			// The transforms apply in this order: swap, then invert (0x7fff - v), then scale with
			// its centring offset.
			int tmpx1, tmpy1, tmpx2, tmpy2;
			if (!swap_touch_xy) {
				tmpx1 = t_x1; tmpy1 = t_y1;
			} else {
				tmpx1 = t_y1; tmpy1 = t_x1;
			}
			if (invert_touch_x) {
				tmpx1 = 0x7fff - tmpx1;
			}
			if (invert_touch_y) {
				tmpy1 = 0x7fff - tmpy1;
			}
			if (scale_touch_x != 100) {
				tmpx1 = tmpx1 * scale_touch_x / 100 + scale_offset_x;
			}
			if (scale_touch_y != 100) {
				tmpy1 = tmpy1 * scale_touch_y / 100 + scale_offset_y;
			}
			// Two points are used only from a 15-byte frame; a two-point count in a 10-byte frame
			// sends nothing.
			if ((iData == 15) && (t_point == 2)) {
				t_x2 = bb.getChar(11);
				t_y2 = bb.getChar(13);
				if (!swap_touch_xy) {
					tmpx2 = t_x2; tmpy2 = t_y2;
				} else {
					tmpx2 = t_y2; tmpy2 = t_x2;
				}
				if (invert_touch_x) {
					tmpx2 = 0x7fff - tmpx2;
				}
				if (invert_touch_y) {
					tmpy2 = 0x7fff - tmpy2;
				}
				if (scale_touch_x != 100) {
					tmpx2 = tmpx2 * scale_touch_x / 100 + scale_offset_x;
				}
				if (scale_touch_y != 100) {
					tmpy2 = tmpy2 * scale_touch_y / 100 + scale_offset_y;
				}
				// 0xffff in any raw coordinate sends a release and resets the touch state, while a
				// transformed 0 on any axis drops the event.
				if ((t_x1 != 0xffff) && (t_y1 != 0xffff) && (t_x2 != 0xffff) && (t_y2 != 0xffff)) {
					if ((tmpx1 == 0) || (tmpx2 == 0) || (tmpy1 == 0) || (tmpy2 == 0)) {
						// nothing
					} else {
						VirtualDeviceSendTouchEventJNI((byte)2, tmpx1, tmpy1, tmpx2, tmpy2);
						t_last_point = 2;
						t_last_time = 0;
					}
				}
				else {
					VirtualDeviceSendTouchEventJNI((byte)0, 0, 0, 0, 0);
					t_point = 0;
					t_last_point = 0;
					t_last_time = 0;
				}
			}
			else if (t_point == 1) {
				if ((t_x1 != 0xffff) && (t_y1 != 0xffff)) {
					if ((tmpx1 == 0) || (tmpy1 == 0)) {
						// nothing
					} else {
						// t_last_time is 0 when nothing has been sent since the last release or
						// two-point event, so the first single-point move after that always goes
						// out.
						if (!thin_out_stack_event) {
							VirtualDeviceSendTouchEventJNI((byte)1, tmpx1, tmpy1, 0, 0);
						} else {
							// 前回送信から 22ms 以内のイベントは間引く
							if ( t_last_time != 0 ) {
								if ( (System.currentTimeMillis() - t_last_time) > 22 ) {
									t_last_time = System.currentTimeMillis();
									VirtualDeviceSendTouchEventJNI((byte)1, tmpx1, tmpy1, 0, 0);
								}
							} else {
								t_last_time = System.currentTimeMillis();
								VirtualDeviceSendTouchEventJNI((byte)1, tmpx1, tmpy1, 0, 0);
							}
						}
						t_last_point = 1;
					}
				}
				else {
					// A release is sent only if a point was reported since the last release.
					if (t_last_point != 0) {
						VirtualDeviceSendTouchEventJNI((byte)0, 0, 0, 0, 0);
					}
					t_point = 0;
					t_last_point = 0;
					t_last_time = 0;
				}
			}
	}

	/**
	 * Key events are dropped when no virtual device exists.
	 */
	private void send_key_event(char code) {
		if (mUinput >= 0) {
			VirtualDeviceSendKeyJNI(code);
		}
	}
	
	
	/**
	 * Sends a key when a button is released: a press (value 1 or 2) records the held button in
	 * g_statButton[0], and the matching release sends that button's code. Nothing runs while
	 * packet logging is on.
	 */
	private void button_dealer(OutputStream ostream) {
		if (!disp_packet_log) {
			// mData[1] 0 is home, released by value 0. mData[1] 2 is menu when mData[2] is 1 and
			// back when mData[2] is 2; both are released by 0xff, which is -1 as a byte.
			if(mData[1] == 0) {
				g_btn_back_cnt = 0;
				g_statButton[1] = mData[2];
				if ((mData[2] == 1) || (mData[2] == 2)) {
					g_statButton[0] = 1;
				} else if ((mData[2] == 0) && (g_statButton[0] == 1)) {
					// HOME
					send_key_event((char)g_home_btn_code);
					g_statButton[0] = 0;
				} else {
					g_statButton[0] = 0;
				}
			} else if(mData[1] == 2) {
				if(mData[2] == 1) {
					g_btn_back_cnt = 0;
					g_statButton[2] = mData[3];
					if ((mData[3] == 1) || (mData[3] == 2)) {
						g_statButton[0] = 2;
					} else if ((mData[3] == -1) && (g_statButton[0] == 2)) {
						// MENU
						send_key_event((char)g_menu_btn_code);
						g_statButton[0] = 0;
					} else {
						g_statButton[0] = 0;
					}
				} else if(mData[2] == 2) {
					g_statButton[3] = mData[3];
					if ((mData[3] == 1) || (mData[3] == 2)) {
						// After 100 held reports, the next one writes cmd_50 once and clears the
						// held state, so the later release sends no back key.
						if (g_btn_back_cnt == 100) {
							if (g_statButton[0] == 3) {
								this.safe_write(ostream, cmd_50, cmd_50.length);
							}
							g_statButton[0] = 0;
						} else {
							g_btn_back_cnt++;
							g_statButton[0] = 3;
						}
					} else if ((mData[3] == -1) && (g_statButton[0] == 3)) {
						// BACK
						send_key_event((char)g_back_btn_code);
						g_btn_back_cnt = 0;
						g_statButton[0] = 0;
					} else {
						g_btn_back_cnt = 0;
						g_statButton[0] = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Maps mData[2] values 0, 3 and 4 to the play, next and previous key codes; other values send
	 * nothing.
	 */
	private void media_panel_dealer() {
		if(mData[2] == 0) {
			// 再生
			send_key_event((char)g_media_play_code);
		}
		if(mData[2] == 0x03) {
			// 次
			send_key_event((char)g_media_next_code);
		}
		if(mData[2] == 0x04) {
			// 前
			send_key_event((char)g_media_prev_code);
		}
	}
    
    /**
     * Reads the frame's base position every time and rejects it outside 10–60 latitude and 100–180
     * longitude. In dead-reckoning frames it adds accumulated velocity offsets to that base
     * instead of to the last position. Returns 0 when the position is rejected and 1 otherwise.
     */
    public int gps_calculator2(byte[] data) {
        final ByteBuffer bb = ByteBuffer.wrap(data, 2, 64);
        g_gps_flag1 = data[1];
        g_gps_flag5 = data[5];
        // Latitude and longitude are doubles at absolute indices 17 and 9, divided by 3600.
        g_gps_base_latitude = bb.getDouble(17) / 3600;
        g_gps_base_longitude = bb.getDouble(9) / 3600;
        if ((g_gps_base_latitude < 10.0) || (g_gps_base_latitude > 60.0) || (g_gps_base_longitude < 100.0) || (g_gps_base_longitude > 180.0)) {
        	// 範囲外の座標は無効
        	g_gps_validate = 0;
        	g_gps_speed = 0.0f;
        	g_gps_ofs_latitude = 0.0;
			g_gps_ofs_longitude = 0.0;
			return 0;
        }
        if ((data[5] & 0x80) != 0) {
        	if ((data[1] & 0x80) != 0) {
	        	g_gps_latitude = g_gps_base_latitude;
				g_gps_longitude = g_gps_base_longitude;
				g_gps_altitude = bb.getShort(49);
				g_gps_ofs_latitude = 0.0;
				g_gps_ofs_longitude = 0.0;
		        final int deg = bb.getChar(59);
		        // Bearing is 360 - (deg - 0x4000) * 360 / 65536, folded into 0..360, and 0x4000
		        // leaves it unchanged. For example, 0x8000 gives 360 - 90 = 270, and 0 gives 360 +
		        // 90 = 450, which folds to 90.
		        if (deg != 0x4000) {
			        int ret_deg = 360 - ((deg - 0x4000) * 360 / 65536);
			        while (ret_deg > 360) ret_deg -= 360;
			        while (ret_deg < 0) ret_deg += 360;
			        g_gps_bearing = ret_deg;
		        }
		        g_gps_speed = bb.getChar(53);
		        g_gps_pos_store_count = 0;
		        g_gps_deg_store_count = 0;
				g_gps_validate = 1;
				return 1;
        	}
        }
        else if ((data[1] & 0x70) == 0x70) {
        	// 速度ベクトルから位置のオフセットを積算する
        	final double ns = bb.getFloat(29);
        	final double ew = bb.getFloat(25);
        	// Velocity components times 1/3600 become degree offsets; for example, ns 10 with an
        	// adjust of 1.025 adds about 0.00285 to the latitude offset.
        	double ofs_x = ew * 0.00027777777777777778;
        	double ofs_y = ns * 0.00027777777777777778;
        	ofs_x *= g_ew_vec_adjust;
        	ofs_y *= g_ns_vec_adjust;
	        g_gps_ofs_latitude += ofs_y;
	        g_gps_ofs_longitude += ofs_x;
	        g_gps_latitude = g_gps_base_latitude + g_gps_ofs_latitude;
	        g_gps_longitude = g_gps_base_longitude + g_gps_ofs_longitude;
	        
        	g_gps_deg_store_count++;
            if (g_gps_deg_store_count >= g_gps_deg_store_num) {
            	g_gps_deg_store_count = 0;
    	        final int deg = bb.getChar(51);
    	        if (deg != 0x4000) {
        	        int ret_deg = 360 - ((deg - 0x4000) * 360 / 65536);
        	        while (ret_deg > 360) ret_deg -= 360;
        	        while (ret_deg < 0) ret_deg += 360;
        	        g_gps_bearing = ret_deg;
    	        }
            }
	        g_gps_speed = bb.getChar(53);
            g_gps_pos_store_count++;
			if (g_gps_pos_store_count >= g_gps_pos_store_num) {
				g_gps_pos_store_count = 0;
		        g_gps_validate = 1;
		        return 1;
            }
        }
		// Reached by absolute-flag frames without the data[1] bit, by frames that match neither
		// pattern, and by dead-reckoning frames between position reports; each publishes the base
		// position with the offsets cleared.
		g_gps_latitude = g_gps_base_latitude;
		g_gps_longitude = g_gps_base_longitude;
		g_gps_ofs_latitude = 0.0;
		g_gps_ofs_longitude = 0.0;
		g_gps_validate = 1;
        return 1;
    }

    /**
     * Absolute frames set the position directly, while dead-reckoning frames move the last
     * position by the velocity, and only when the odometer double at index 33 has changed. It
     * returns 1 and sets g_gps_validate only when a position should be published.
     */
    public int gps_calculator(byte[] data) {
        final ByteBuffer bb = ByteBuffer.wrap(data, 2, 64);
        g_gps_flag1 = data[1];
        g_gps_flag5 = data[5];
        // A zero high nibble in the first flag byte invalidates the fix and forgets the odometer.
        if ((data[1] & 0xf0) == 0) {
        	g_gps_last_odd = -1;
        	g_gps_validate = 0;
        	g_gps_speed = 0.0f;
        	return 0;
        }
        if ((data[5] & 0x80) != 0) {
        	if ((data[1] & 0x80) != 0) {
	        	g_gps_latitude = bb.getDouble(17) / 3600;
	        	g_gps_longitude = bb.getDouble(9) / 3600;
		        g_gps_altitude = bb.getShort(49);
		        final int deg = bb.getChar(59);
		        if (deg != 0x4000) {
			        int ret_deg = 360 - ((deg - 0x4000) * 360 / 65536);
			        while (ret_deg > 360) ret_deg -= 360;
			        while (ret_deg < 0) ret_deg += 360;
			        g_gps_bearing = ret_deg;
		        }
		        g_gps_speed = bb.getChar(53);
		        g_gps_pos_store_count = 0;
		        g_gps_deg_store_count = 0;
				g_gps_validate = 1;
				return 1;
        	}
        }
        else if ((data[1] & 0x70) == 0x70) {
        	// The first odometer reading after a reset gives mov 0, so it only primes
        	// g_gps_last_odd.
        	final double odd = bb.getDouble(33);
        	double mov = 0;
        	if (g_gps_last_odd != -1) {
        		mov = odd - g_gps_last_odd;
        	}
        	g_gps_last_odd = odd;
        	if (mov != 0) {
    			final double ns = bb.getFloat(29);
    			final double ew = bb.getFloat(25);
            	double ofs_x = ew * 0.00027777777777777778;
            	double ofs_y = ns * 0.00027777777777777778;
            	ofs_x *= g_ew_vec_adjust;
            	ofs_y *= g_ns_vec_adjust;
            	g_gps_latitude += ofs_y;
            	g_gps_longitude += ofs_x;
            }
        	g_gps_deg_store_count++;
            if (g_gps_deg_store_count >= g_gps_deg_store_num) {
            	g_gps_deg_store_count = 0;
    	        final int deg = bb.getChar(51);
    	        if (deg != 0x4000) {
        	        int ret_deg = 360 - ((deg - 0x4000) * 360 / 65536);
        	        while (ret_deg > 360) ret_deg -= 360;
        	        while (ret_deg < 0) ret_deg += 360;
        	        g_gps_bearing = ret_deg;
    	        }
            }
	        g_gps_speed = bb.getChar(53);
            g_gps_pos_store_count++;
			// Between reports, when the store num is 5, control falls through to g_gps_validate =
			// 0, so SetMockLocation skips those frames.
			if (g_gps_pos_store_count >= g_gps_pos_store_num) {
				g_gps_pos_store_count = 0;
		        g_gps_validate = 1;
		        return 1;
            }
        }
        // Also reached by absolute-flag frames that lack the data[1] bit and by frames that match
        // neither flag pattern.
        g_gps_validate = 0;
        return 0;
    }
}
