/*
 * Integer codes naming the kinds of messages passed around the app, plus the key names used for
 * the data attached to them.
 */
package com.jalrelia.sharedcarddeck;

public interface Constants {

    // Message types
    int MESSAGE_STATE_CHANGE = 1;
    int MESSAGE_READ = 2;
    int MESSAGE_WRITE = 3;
    int MESSAGE_DEVICE_NAME = 4;
    int MESSAGE_TOAST = 5;
    int MESSAGE_CONNECTTION_LOST = 6;
    
    // Key names for message data
    String DEVICE_NAME = "device_name";
    String DEVICE_ID = "device_id";
    String TOAST = "toast";
}
