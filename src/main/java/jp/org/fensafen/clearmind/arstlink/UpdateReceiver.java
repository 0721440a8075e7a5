package jp.org.fensafen.clearmind.arstlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Hands each "UPDATE_ACTION" broadcast from ArslService to the registered handler as a Message
 * whose data carries "id_" and "mess"; while no handler is registered it does nothing.
 */
public class UpdateReceiver extends BroadcastReceiver {

	//登録されたHandler
    public static Handler handler;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // With no handler the broadcast is dropped, not kept for a later registration.
        if (handler == null) return;

        Bundle bundle = new Bundle();
        // A missing "id_" extra arrives as 0 and a missing "mess" as null.
        bundle.putInt("id_", intent.getIntExtra("id_", 0));
        bundle.putString("mess", intent.getStringExtra("mess"));

        Message msg = new Message();
        msg.setData(bundle);
        // The handler runs the message later on its own looper, not inside onReceive.
        handler.sendMessage(msg);
    }

    //Handlerを登録する
    public void registerHandler(Handler h) {
    	//ActivityのHandlerをstaticに登録
        handler = h;
    }
}
