/*
 * Supplies one app-wide Handler, and setCallBack chooses which callback receives its messages.
 */
package com.jalrelia.sharedcarddeck;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

/*
Forwards handler messages to the registered callback, if any
 */
public class SharedCardDeckAppliction extends Application{

    Handler.Callback realCallback = null;

    /**
     * Built without a Looper, so it uses the looper of the thread that creates the Application,
     * which is the main thread; messages that arrive with no callback set are dropped.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(realCallback != null)
                realCallback.handleMessage(msg);
        }
    };


    public Handler getHandler(){
        return handler;
    }

    public void setCallBack(Handler.Callback realCallback){
        this.realCallback = realCallback;
    }
}
