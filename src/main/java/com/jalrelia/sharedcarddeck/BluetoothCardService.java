/*
 * Runs the Bluetooth RFCOMM link between two phones as a bound service: start listens as host,
 * connect dials as client, and whichever socket succeeds goes to connected, which cancels the
 * other threads and starts the reader. The thread fields and mState change only under the
 * service's lock. Each thread checks that it is still the current one before acting, so a late
 * result from a cancelled thread is dropped. Everything is reported to the application's handler,
 * and a failed dial or a lost link falls back to start.
 */
package com.jalrelia.sharedcarddeck;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Holds the Bluetooth link to the other phone: listens for it, connects to it, and reads and
 * writes the game messages. Everything it sees is reported to the application's handler with the
 * what codes and bundle keys of Constants.
 */
public class BluetoothCardService extends Service {

    private static final String TAG = "BluetoothCardService";

    // Name and UUID of the service record that the host listens under
    private static final String NAME = "SharedCardDeck";
    /**
     * Both sides must use this same UUID: the host listens under it, and ConnectThread looks it up
     * on the other phone.
     */
    private static final UUID MY_UUID = UUID.fromString("6a1d3c52-8e0b-4f7a-9c41-2b5e7d90f3a8");

    // States, as MainActivity reads them
    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mAdapter;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;

    public class LocalBinder extends Binder {
        BluetoothCardService getService() {
            return BluetoothCardService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    public BluetoothAdapter getBTAdapter() {
        return mAdapter;
    }

    public synchronized int getState() {
        return mState;
    }

    private Handler getHandler() {
        // The handler belongs to the application object, so the cast needs the application to be
        // SharedCardDeckAppliction.
        return ((SharedCardDeckAppliction) getApplication()).getHandler();
    }

    private void report(int what, int arg1, Object obj, Bundle data) {
        // arg2 is always -1, and obj carries a payload only for MESSAGE_READ, where it is the
        // received bytes.
        Message msg = getHandler().obtainMessage(what, arg1, -1, obj);
        if (data != null)
            msg.setData(data);
        msg.sendToTarget();
    }

    private static Bundle deviceBundle(BluetoothDevice device) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.DEVICE_NAME, device.getName());
        bundle.putString(Constants.DEVICE_ID, device.getAddress());
        return bundle;
    }

    private synchronized void setState(int state, BluetoothDevice device) {
        mState = state;
        // The state goes in arg1. Only connected passes a device, so only STATE_CONNECTED carries
        // the name and address bundle.
        report(Constants.MESSAGE_STATE_CHANGE, state, null, device == null ? null : deviceBundle(device));
    }

    /**
     * Closing each socket makes its thread's blocking accept, connect or read throw, and nulling
     * the field shows that thread it was replaced. Every caller holds the lock.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    /**
     * Listens for a phone that connects.
     */
    public synchronized void start() {
        // Any earlier listener, dial or link is closed first, so a second call replaces the
        // listener rather than adding one.
        cancelThreads();
        setState(STATE_LISTEN, null);
        try {
            // If the server socket cannot be opened, the state drops back to STATE_NONE and no
            // accept thread runs.
            mAcceptThread = new AcceptThread(mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID));
            mAcceptThread.start();
        } catch (IOException e) {
            Log.e(TAG, "listen failed", e);
            setState(STATE_NONE, null);
        }
    }

    /**
     * Connects to a phone that listens, as its client.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        cancelThreads();
        setState(STATE_CONNECTING, null);
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // A connect thread's socket is the one now connected: it stays open
        mConnectThread = null;
        cancelThreads();
        try {
            // If the socket gives no streams, the link counts as a failed connect and the service
            // listens again.
            mConnectedThread = new ConnectedThread(socket, device);
        } catch (IOException e) {
            Log.e(TAG, "no streams on the socket", e);
            connectionFailed();
            return;
        }
        // The state is set before the reader starts, so the handler sees STATE_CONNECTED before
        // any MESSAGE_READ.
        setState(STATE_CONNECTED, device);
        mConnectedThread.start();
        report(Constants.MESSAGE_DEVICE_NAME, -1, null, deviceBundle(device));
    }

    /**
     * Closes everything and goes to STATE_NONE; a connected phone is reported lost.
     */
    public synchronized void stop() {
        // Kept before cancelThreads nulls the field, so the lost report can still name the device.
        ConnectedThread connected = mConnectedThread;
        cancelThreads();
        setState(STATE_NONE, null);
        if (connected != null)
            reportLost(connected.mmDevice);
    }

    /**
     * Sends to the connected phone; does nothing when none is connected.
     */
    public void write(byte[] out) {
        ConnectedThread thread;
        // The thread is picked under the lock but written to outside it, so a blocking write does
        // not hold the reader's lock.
        synchronized (this) {
            if (mState != STATE_CONNECTED)
                return;
            thread = mConnectedThread;
        }
        thread.write(out);
    }

    private synchronized void connectionFailed() {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.TOAST, "Unable to connect device");
        bundle.putBoolean("ConnectFailed", true);
        report(Constants.MESSAGE_TOAST, -1, null, bundle);
        // After a failed dial the phone goes back to listening, so the other phone can still
        // connect to it.
        start();
    }

    private synchronized void connectionLost(BluetoothDevice device) {
        reportLost(device);
        start();
    }

    private void reportLost(BluetoothDevice device) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.DEVICE_ID, device.getAddress());
        bundle.putString(Constants.TOAST, "Device connection was lost");
        report(Constants.MESSAGE_CONNECTTION_LOST, -1, null, bundle);
    }

    /**
     * Waits for one phone to connect, until it does or the server socket is closed.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        AcceptThread(BluetoothServerSocket serverSocket) {
            mmServerSocket = serverSocket;
        }

        public void run() {
            BluetoothSocket socket;
            try {
                // Blocks until a phone connects. cancel closes the server socket, which makes
                // accept throw and ends the thread with a debug log.
                socket = mmServerSocket.accept();
            } catch (IOException e) {
                Log.d(TAG, "accept ended", e);
                return;
            }
            synchronized (BluetoothCardService.this) {
                // Only the current accept thread hands its socket on; one replaced while it waited
                // closes the socket it got late.
                if (mAcceptThread == this)
                    connected(socket, socket.getRemoteDevice());
                else
                    close(socket);
            }
        }

        void cancel() {
            try {
                mmServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close of server socket failed", e);
            }
            interrupt();
        }
    }

    private static void close(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close of socket failed", e);
        }
    }

    /**
     * Makes one attempt to connect to a phone.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final boolean mmSecure;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            mmSecure = secure;
        }

        public void run() {
            mAdapter.cancelDiscovery();
            try {
                // The secure socket asks for an authenticated, encrypted link; the insecure one
                // connects without that.
                mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(MY_UUID)
                        : mmDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect failed", e);
                synchronized (BluetoothCardService.this) {
                    // A replaced thread reports nothing and leaves the state to whatever replaced
                    // it.
                    if (mConnectThread == this) {
                        mConnectThread = null;
                        cancel();
                        connectionFailed();
                    }
                }
                return;
            }
            synchronized (BluetoothCardService.this) {
                if (mConnectThread == this)
                    connected(mmSocket, mmDevice);
                else
                    cancel();
            }
        }

        void cancel() {
            if (mmSocket != null)
                close(mmSocket);
        }
    }

    /**
     * Reads what the connected phone sends and writes what this one sends. The socket keeps no
     * message bounds, so each message goes with its length before it.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket, BluetoothDevice device) throws IOException {
            mmSocket = socket;
            mmDevice = device;
            mmInStream = socket.getInputStream();
            mmOutStream = socket.getOutputStream();
        }

        public void run() {
            // Each message arrives as a four-byte big-endian length, as ByteBuffer.putInt writes
            // it, then that many bytes, so a 5-byte message takes 9.
            DataInputStream in = new DataInputStream(mmInStream);
            while (true) {
                byte[] message;
                try {
                    message = new byte[in.readInt()];
                    in.readFully(message);
                } catch (IOException e) {
                    // A read fails when the other phone goes away or when cancel closes the
                    // socket, and both cases end up here.
                    message = null;
                }
                synchronized (BluetoothCardService.this) {
                    // A cancelled thread exits without reporting, so stop and connectionLost never
                    // both report the same loss.
                    if (mConnectedThread != this)
                        return;
                    if (message == null) {
                        // Cleared before connectionLost calls start, so start's cancelThreads does
                        // not cancel this thread again.
                        mConnectedThread = null;
                        cancel();
                        connectionLost(mmDevice);
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString(Constants.DEVICE_ID, mmDevice.getAddress());
                    // Reported under the lock after the check, so nothing is reported once the
                    // thread is replaced. The bundle names the sender.
                    report(Constants.MESSAGE_READ, message.length, message, bundle);
                }
            }
        }

        void write(byte[] message) {
            try {
                mmOutStream.write(ByteBuffer.allocate(4 + message.length).putInt(message.length).put(message).array());
                mmOutStream.flush();
            } catch (IOException e) {
                // A failed write is only logged; a lost link shows up as the reader's failed read.
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            close(mmSocket);
            interrupt();
        }
    }
}
