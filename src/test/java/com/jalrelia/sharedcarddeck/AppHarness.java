package com.jalrelia.sharedcarddeck;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the system's part for the tests: binds the real BluetoothCardService and starts
 * MainActivity as the launcher does; Peer plays the other phone over Robolectric's Bluetooth shadows.
 */
class AppHarness {

    static final String PEER_ADDRESS = "11:22:33:44:55:66";

    /** Bluetooth on or off, the service bound as the system binds it, then MainActivity started. */
    static MainActivity start(boolean bluetoothOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        BluetoothCardService service = Robolectric.setupService(BluetoothCardService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothCardService.class), service.onBind(new Intent()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Makes IsItTimeForAnAd's dice never call for an ad by chance. */
    static void noChanceAds(MainActivity activity) {
        ReflectionHelpers.setField(activity, "myRandom", new Random() {
            @Override
            public int nextInt(int bound) {
                return bound - 1;
            }
        });
    }

    static BluetoothCardService service(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "mCardService");
    }

    /** Runs the main looper, laying out and animating, for a while. */
    static void idle() {
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
            ShadowLooper.idleMainLooper();
        }
        idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the button that shows this text, as a finger would. */
    static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (view instanceof Button && ((Button) view).getText().toString().equals(label))
                view.performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static List<View> cards(MainActivity activity) {
        return Utils.GetAllCardViews((ViewGroup) activity.findViewById(R.id.main));
    }

    static String name(View card) {
        return card.getTag(R.id.TagId_CardString).toString();
    }

    static String status(View card) {
        return card.getTag(R.id.TagId_CardStatus).toString();
    }

    /** Presses the card at its corner, moves that corner to (left, top) and lifts it after holdMillis. */
    static void drag(View card, int left, int top, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, card.getLeft(), card.getTop(), 0));
        card.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, left, top, 0));
        idle();
        card.dispatchTouchEvent(MotionEvent.obtain(down, down + holdMillis, MotionEvent.ACTION_UP, left, top, 0));
        idle();
    }

    static void drag(View card, int left, int top) {
        drag(card, left, top, 500);
    }

    static void tap(View card) {
        drag(card, card.getLeft(), card.getTop(), 50);
    }

    static void touchDeck(MainActivity activity) {
        View deck = activity.findViewById(R.id.txtPlaceholder);
        long now = SystemClock.uptimeMillis();
        deck.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * The other phone: sends the app's JSON messages into the socket, each with its length before
     * it as the service frames them, and reads those that the app writes.
     */
    static class Peer {
        private final InputStream appReads;
        private final OutputStream feeder;
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();
        private final Map<String, Integer> seen = new HashMap<>();

        Peer(BluetoothSocket socket) throws IOException {
            ShadowBluetoothSocket shadow = shadowOf(socket);
            appReads = socket.getInputStream();
            feeder = shadow.getInputStreamFeeder();
            InputStream sink = shadow.getOutputStreamSink();
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try {
                    for (int n; (n = sink.read(buffer)) > 0; ) {
                        synchronized (written) {
                            written.write(buffer, 0, n);
                        }
                    }
                } catch (IOException e) {
                    // the test is over
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        static byte[] framed(GameMessage message) {
            byte[] json = message.ToJson().getBytes();
            return ByteBuffer.allocate(4 + json.length).putInt(json.length).put(json).array();
        }

        /** Sends one message and waits until the app has read it. */
        void send(GameMessage message) throws IOException {
            feed(framed(message));
        }

        /** Writes each piece once the app has read the one before, and waits for what it reports. */
        void feed(byte[]... pieces) throws IOException {
            for (byte[] piece : pieces) {
                feeder.write(piece);
                feeder.flush();
                while (appReads.available() > 0)
                    sleep(5);
            }
            // the service reports what it read to the main looper
            for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
                sleep(5);
            idle();
        }

        void close() throws IOException {
            feeder.close();
        }

        List<GameMessage> received() {
            List<GameMessage> messages = new ArrayList<>();
            DataInputStream in;
            synchronized (written) {
                in = new DataInputStream(new ByteArrayInputStream(written.toByteArray()));
            }
            try {
                while (true) {
                    byte[] json = new byte[in.readInt()];
                    in.readFully(json);
                    messages.add(GameMessage.FromJson(new String(json)));
                }
            } catch (IOException e) {
                // the end of what was written: a message not yet whole waits for the next call
                return messages;
            }
        }

        /** Waits for the app's next message of this type, past those that await gave before. */
        GameMessage await(String type) {
            int wanted = seen.merge(type, 1, Integer::sum);
            List<GameMessage> found = new ArrayList<>();
            waitFor(() -> {
                found.clear();
                for (GameMessage message : received())
                    if (message.MessageType.equals(type))
                        found.add(message);
                return found.size() >= wanted;
            });
            return found.get(wanted - 1);
        }
    }

    static GameMessage message(String type) {
        GameMessage message = new GameMessage();
        message.MessageType = type;
        return message;
    }
}
