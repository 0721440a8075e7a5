/*
 * Main control screen. On creation it seeds default preferences in three staged groups, hands
 * updateHandler to an UpdateReceiver registered for "UPDATE_ACTION" broadcasts, may start
 * ArslService, and shows the radio state and the first matching paired device. Its buttons start
 * or stop the service, toggle the Bluetooth radio on a worker thread, open the system Bluetooth
 * settings, or open OptionPreference. Text reaches the views through updateHandler messages or
 * set_text, which share one id scheme: 1–4 for the buttons and 11–15 for the text lines.
 * bt_get_device fills mDevice and mDeviceAddr, and BT_radio_switch calls it again after each
 * toggle.
 */
package jp.org.fensafen.clearmind.arstlink;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public class MainActivity extends Activity implements View.OnClickListener
{

    /**
     * Copied from the stored preference in onCreate; when true and the service is not running,
     * opening this screen starts the service.
     */
    boolean run_when_app_boot = false;

	// UIスレッドへキューをポストするハンドラ
    Handler mHandler = new Handler();

    TextView mTxt1;
    TextView mTxt2;
    TextView mTxt3;
    TextView mTxt4;
    TextView mTxt5;

    Button mBtn1;
    Button mBtn2;
    Button mBtn3;
    Button mBtn4;

    /**
     * Non-null while a radio toggle thread runs: onClick starts a thread only when this is null,
     * and the thread clears it as its last step, so taps during a toggle do nothing.
     */
    BT_radio_switch th_bt_radio = null;

    // BluetoothAdapterを取得
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set by bt_get_device to the matched paired device and its address, or to null and "" when no
     * paired device matches.
     */
    BluetoothDevice mDevice = null;
    String mDeviceAddr = "";

    LocationManager mLocManager = null;

    // 表示更新を受け取るReceiver
    private UpdateReceiver upReceiver;
    private IntentFilter intentFilter;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Each block below is gated by its own "is_1st_exec_*" flag, which defaults to true and is
        // written false in the same commit. Each group of defaults is therefore written only once,
        // and later user edits to those keys are kept.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		//+++++ 初回実行時のフラグをセット
        if (sp.getBoolean("is_1st_exec_082", true) == true)
        {
            //1st 実行時に設定されるデフォルト値
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("is_1st_exec_082", false);
            ed.putBoolean("run_when_os_boot", false);
            ed.putBoolean("run_when_app_boot", false);
            ed.putBoolean("wait_hfp_complete", false);
            // Numeric options are stored as strings because OptionPreference shows them through
            // ListPreference and EditTextPreference, which hold string values.
            ed.putString("wait_accept_sec", "5");
            ed.putString("cnt_hfp_swiching_retry", "0");
            ed.putBoolean("recreate_server_retry", true);
            ed.putString("count_retry_before_waitcmp", "10");
            ed.putBoolean("use_gps_share", true);
            ed.putBoolean("use_dummy_pbap", true);
            ed.putBoolean("use_mock_loc", true);
            ed.putBoolean("hide_ar_status", false);
            ed.putBoolean("use_hid_mirror", true);
            ed.putBoolean("swap_touch_xy", false);
            ed.putBoolean("invert_touch_x", false);
            ed.putBoolean("invert_touch_y", false);
            ed.putString("scale_touch_x", "100");
            ed.putString("scale_touch_y", "100");

            ed.commit();
        }
		//+++++ 追加オプションのデフォルト値をセット
        if (sp.getBoolean("is_1st_exec_0831", true) == true)
        {
            //1st 実行時に設定されるデフォルト値
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("is_1st_exec_0831", false);
            ed.putBoolean("set_moc_pos_1hz", false);
            ed.putBoolean("set_moc_deg_1hz", false);
            ed.putBoolean("ignore_speed_data", false);
            ed.putBoolean("ignore_degree_data", false);
            ed.putString("ns_vec_adjust", "1.025");
            ed.putString("ew_vec_adjust", "1.025");
            ed.putString("home_btn_code", "172");
            ed.putString("menu_btn_code", "139");
            ed.putString("back_btn_code", "158");
            ed.putBoolean("loc_test_mode", false);

            ed.commit();
        }
		//+++++ 追加フラグをセット
        if (sp.getBoolean("is_1st_exec_089", true) == true)
        {
            //1st 実行時に設定されるデフォルト値
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("is_1st_exec_089", false);
            ed.putBoolean("thin_out_stack_event", true);
            ed.putBoolean("maximize_service_priority", true);
            ed.putBoolean("use_gps_calc2", false);      //デフォルトでオフ

            ed.commit();
        }

        // Read after the seeding blocks, so on a fresh install this sees the seeded false.
        run_when_app_boot = sp.getBoolean("run_when_app_boot", false);

        mBtn1 = (Button) findViewById(R.id.btn1);
        mBtn2 = (Button) findViewById(R.id.btn2);
        mBtn3 = (Button) findViewById(R.id.btn3);
        mBtn4 = (Button) findViewById(R.id.btn4);
        mTxt1 = (TextView) findViewById(R.id.txt1);
        mTxt2 = (TextView) findViewById(R.id.txt2);
        mTxt3 = (TextView) findViewById(R.id.txt3);
        mTxt4 = (TextView) findViewById(R.id.txt4);
        mTxt5 = (TextView) findViewById(R.id.txt5);


        // Receiverインスタンス生成
        upReceiver = new UpdateReceiver();
        // インテントフィルタの生成
        intentFilter = new IntentFilter();
        // The receiver stays registered for the whole activity lifetime. onDestroy clears its
        // handler and unregisters it.
        intentFilter.addAction("UPDATE_ACTION");
        // BroadcastReceiverを登録
        registerReceiver(upReceiver, intentFilter);
    	//Receiverに自身のHandlerを登録
        upReceiver.registerHandler(updateHandler);

        //ArslServiceの確認
        if(IsArslServiceExist() == false)
        {
            // When auto-start fires, the button label is not set here and keeps its layout text
            // until an update for id 1 arrives.
            if(run_when_app_boot) startService(new Intent(MainActivity.this, ArslService.class));
            else mBtn1.setText("開始");
        }
        else mBtn1.setText("停止");

		// Sets the label once from the current radio state; later changes come from
		// BT_radio_switch or from id 2 updates.
		if(mBluetoothAdapter.isEnabled() == false){
            mBtn2.setText("BT OFF");
		}else{
            mBtn2.setText("BT ON");
		}

        // bt_get_device writes the device line through set_text, so the text appears after a post
        // to the main thread and not before onCreate returns.
        bt_get_device();

        mBtn1.setOnClickListener(this);
        mBtn2.setOnClickListener(this);
        mBtn3.setOnClickListener(this);
        mBtn4.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
    	//Receiverのハンドラ登録を解除
        upReceiver.registerHandler(null);
        unregisterReceiver(upReceiver);
 
    	super.onDestroy();
    }

    /**
     * Created on the main thread, so handleMessage runs there and can touch views directly. The
     * bundle carries "id_" and "mess"; a missing "id_" reads as 0, and 0 or any other unknown id
     * changes nothing.
     */
    private final Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            int id_ = bundle.getInt("id_");
            String mess = bundle.getString("mess");

            switch(id_)
            {
            case  1: mBtn1.setText(mess); break;
            case  2: mBtn2.setText(mess); break;
            case  3: mBtn3.setText(mess); break;
            case  4: mBtn4.setText(mess); break;

            case 11: mTxt1.setText(mess); break;
            case 12: mTxt2.setText(mess); break;
            case 13: mTxt3.setText(mess); break;
            case 14: mTxt4.setText(mess); break;
            case 15: mTxt5.setText(mess); break;
            }
        }
    };

    @Override
    public void onClick(View v) 
    {
        if (v == mBtn1) 
		{
    		// The choice is made from the running state at click time: if the service is listed as
    		// running, the click stops it, otherwise it starts it.
    		if(IsArslServiceExist() == false)
    		{
				startService(new Intent(MainActivity.this, ArslService.class));
    		}else{
				stopService(new Intent(MainActivity.this, ArslService.class));
    		}
        }
    	else if(v == mBtn2)
			{
				//Bluetoothの電源切り替えスレッドを開始
				if(th_bt_radio == null){
		            th_bt_radio = new BT_radio_switch();
		            th_bt_radio.start();
				}
			}
			else if(v == mBtn3)
			{
    			
	    		//BT設定へ
	            Intent intent=new Intent();
	            intent.setAction("android.settings.BLUETOOTH_SETTINGS");
	            startActivity(intent);
			}
		
			// This is a separate if rather than an else-if, but v is a single view, so only one of
			// these branches acts per click.
			if(v == mBtn4){
    		if(IsArslServiceExist() == true)
    		{
    			// The toast appears only while the service runs, since option changes take effect
    			// when the service restarts.
    			Toast.makeText(this, 
    					"オプション設定の変更結果は\nサービス再起動後に適用されます", Toast.LENGTH_SHORT).show();
    		}

    		startActivity(new Intent(MainActivity.this, OptionPreference.class));
			}
        
    }

    //ArslServiceが現在起動しているか？
    private boolean IsArslServiceExist()
    {
        boolean exist = false;

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Passing Integer.MAX_VALUE asks for every running service, and each entry is matched by
        // the fully qualified class name of ArslService.
        List<ActivityManager.RunningServiceInfo> listServiceInfo = 
        	am.getRunningServices(Integer.MAX_VALUE);

        for(ActivityManager.RunningServiceInfo curr : listServiceInfo) {
            if(curr.service.getClassName().equals(ArslService.class.getName())) 
            {
            	exist = true;
            	break;
            }
        }
        return exist;
    }

	/**
	 * Safe to call from any thread, including BT_radio_switch: the new thread only posts a
	 * Runnable to mHandler, so the view change always runs on the main thread. The call returns at
	 * once and the text changes later; an id outside 1–4 and 11–15 has no effect.
	 */
	public void set_text(int id, String txt)
	{
	    Thread th = new Thread(new Runnable(){
	        public void run(){
	    		//UI スレッドに対してキューをポストする
				MainActivity.this.mHandler.post(new Runnable(){
		        public void run(){
                    switch(id)
                    {
                    case  1: mBtn1.setText(txt); break;
                    case  2: mBtn2.setText(txt); break;
                    case  3: mBtn3.setText(txt); break;
                    case  4: mBtn4.setText(txt); break;

                    case 11: mTxt1.setText(txt); break;
                    case 12: mTxt2.setText(txt); break;
                    case 13: mTxt3.setText(txt); break;
                    case 14: mTxt4.setText(txt); break;
                    case 15: mTxt5.setText(txt); break;
                    }
		        }});
	        }
	    });
	    th.start();
	}

	//ペアリング済みの対象機器を検索して表示する
	public void bt_get_device()
	{
        // ペアリングされている端末の一覧を取得
        Set<BluetoothDevice> btDevices = mBluetoothAdapter.getBondedDevices();

        // dev_name keeps the name of the last device checked; it is shown only when a match broke
        // out of the loop, so in that case it is the matched device's name.
        String con = "";
        String dev_name = "";
        boolean ar_found = false;

        // The first bonded device, in the set's iteration order, that has the "SPH-DA" prefix and
        // one of the listed suffixes wins; the suffix tests mirror
        // BluetoothConnectReceiver.CheckDevice.
        for (BluetoothDevice d : btDevices)
        {
        	dev_name = d.getName();

        	if(dev_name != null && dev_name.startsWith("SPH-DA"))
	        {
	            if(dev_name.endsWith("05-2"))
	            {
		        	ar_found = true;
            		mDevice = d;
                    break;
	            }

				if(dev_name.endsWith("05"))
	            {
		        	ar_found = true;
            		mDevice = d;
                    break;
	            }

				if(dev_name.endsWith("09-2"))
	            {
		        	ar_found = true;
            		mDevice = d;
                    break;
	            }

				if(dev_name.endsWith("09"))
	            {
		        	ar_found = true;
            		mDevice = d;
                    break;
	            }

                if(dev_name.endsWith("99"))
	            {
		        	ar_found = true;
            		mDevice = d;
                    break;
	            }
			}
        }

		if(ar_found)
		{
        	mDeviceAddr = mDevice.getAddress();
	    	// Any bond state other than BOND_BONDING or BOND_BONDED gets the default label.
	    	switch(mDevice.getBondState())
	    	{
	    	default:		//未登録
				con = " (未登録)";
				break;
	
	    	case BluetoothDevice.BOND_BONDING:	//ペアリング中
				con = " (ペアリング中?)";
				break;
	
	    	case BluetoothDevice.BOND_BONDED:	//ペアリング済み
				con = " (ペアリング済み)";
				break;
	    	}
	        // Example: a bonded "SPH-DA09" is shown as "Device: SPH-DA09 (ペアリング済み)".
	        set_text(11, "Device: " + dev_name + con);
	      }else{
        	set_text(11, "Device: なし");
        	// Both fields are cleared so a device found by an earlier scan does not outlive a scan
        	// that finds none.
        	mDeviceAddr = ""; mDevice = null;
		  }
	}

	//Android のバージョン別に画面サイズを取得する
	public Point get_display_size()
	{
		// Tries three sources, newest API first: getRealSize, then getRawWidth and getRawHeight,
		// then DisplayMetrics. The first two are looked up by reflection, and any exception from
		// them falls through to the next source.
		Point pt = new Point(0, 0);

		WindowManager wm  = getWindowManager();
		Display       disp = wm.getDefaultDisplay();

		// Android 4.2 API17以上
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			try{
				Method m_getRealSize = Display.class.getMethod("getRealSize", Point.class);
	
				m_getRealSize.invoke(disp, pt);
	
				// ソフトウェアキーの領域を含めたサイズが取得できる場合はそれを返す
				return pt;
			}catch (Exception e){
			}
		}

		// Android 3.2 API13以上
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			try{
				Method m_getRawWidth  = Display.class.getMethod("getRawWidth");
				Method m_getRawHeight = Display.class.getMethod("getRawHeight");

				// invoke returns Object, so the raw values are unboxed through Integer casts.
				pt.x = (Integer) m_getRawWidth.invoke(disp);
				pt.y = (Integer) m_getRawHeight.invoke(disp);

				return pt;
			}catch (Exception e){
			}
		}

        // それ以外はDisplayMetricsから取得する
		DisplayMetrics dm = new DisplayMetrics();
		disp.getMetrics(dm);

		pt.x = dm.widthPixels;
		pt.y = dm.heightPixels;

		return pt;
	}

    //------------------------------------------------------------
	//Bluetooth Radio 電源OFF/ON処理
    private class BT_radio_switch extends Thread {
    	/**
    	 * Each toggle makes a new instance, so the count always starts at 300; at 100 ms per pass,
    	 * the wait for the state change is capped at about 30 seconds.
    	 */
    	int count = 300;	//リトライ回数

        public BT_radio_switch(){
		}

		public void run(){
    		set_text(2, "設定中");
			set_text(11, "Bluetoothの電源を切り替え中...");

			// The direction is fixed by the radio state when the thread starts. enable or disable
			// is called on each pass until the state flips, the count runs out, or the sleep is
			// interrupted.
			if(mBluetoothAdapter.isEnabled() == false)
			{
				for(;;){
					if(mBluetoothAdapter.isEnabled() == true) break;
					mBluetoothAdapter.enable();

					try{Thread.sleep(100);}catch(Exception e){break;}

					count = count - 1;
		        	if(count <= 0) break;
				}
			}else{
				for(;;){
					if(mBluetoothAdapter.isEnabled() == false) break;
					mBluetoothAdapter.disable();

					try{Thread.sleep(100);}catch(Exception e){break;}

					count = count - 1;
					 if(count <= 0) break;
				}
			}

			// Labels come from the final state, so after a timeout the button still shows the
			// unchanged state.
			if(mBluetoothAdapter.isEnabled() == false) 
			{
				set_text(2, "BT OFF");
				set_text(12, "状態: ----- ");
			}else{
				set_text(2, "BT ON");
			}

			//ちょっとだけ待つ
	        try{ Thread.sleep(500); }catch(Exception e){}

			// The device is rescanned after the short pause, and th_bt_radio is cleared only after
			// that, so a new toggle cannot start before this one finishes.
			bt_get_device();

		    th_bt_radio = null;
		}
    }
}
