/*
 * Reacts to Bluetooth link-level connect and disconnect broadcasts: for a device whose name passes
 * CheckDevice, it starts ArslService with an extra naming the event. registerHandler stores a
 * Handler in a static field, so every instance shares the same value.
 */
package jp.org.fensafen.clearmind.arstlink;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class BluetoothConnectReceiver extends BroadcastReceiver {

	//登録されたHandler
    public static Handler service_handler;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();

        // Each branch builds a new explicit intent, and startService hands it to the running
        // service, starting the service first if needed, so one receiver covers both the first
        // connection and later ones.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(CheckDevice(device)){
            	//"device_connected"を送信
	            Intent i = new Intent(ctx, ArslService.class);
	            // The service acts on this extra only when its value is '7', which is 55.
	            i.putExtra("device_connected", 55);
	            ctx.startService(i);
            }
        }else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(CheckDevice(device)){
            	//"device_disconnected"を送信
	            Intent i = new Intent(ctx, ArslService.class);
                // Same extra value as the connect branch; only the key tells the service which
                // event happened.
                i.putExtra("device_disconnected", 55);
	            ctx.startService(i);
           }
        }
    }

    //Handlerを登録する
    public void registerHandler(Handler h) {
    	//ActivityまたはServiceのHandlerをstaticに登録
        service_handler = h;
    }

    //デバイス名から対象機器かどうかを判定する
    public boolean CheckDevice(BluetoothDevice dev){

    	boolean ar_found = false;
    	String dev_name = dev.getName();

    	// A name must carry the "SPH-DA" prefix and one of the listed suffixes; for example
    	// "SPH-DA05-2" matches the first test and "SPH-DA99" the last, while "SPH-DA10" has the
    	// prefix but no suffix and returns false, as does a device with a null name.
    	if(dev_name != null && dev_name.startsWith("SPH-DA")){
            if(dev_name.endsWith("05-2")) {
	        	ar_found = true;
            }else if(dev_name.endsWith("05")){
	        	ar_found = true;
           }else if(dev_name.endsWith("09-2")){
	        	ar_found = true;
           }else if(dev_name.endsWith("09")){
	        	ar_found = true;
           }else if(dev_name.endsWith("99")){
	        	ar_found = true;
            }
    	}
    	return ar_found;
	}

}
