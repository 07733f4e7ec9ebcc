/*
 * Robolectric tests for two-phone play over Bluetooth, where the other phone is played by a Peer
 * from the test harness. host() opens hosting from the menu and hands a fake incoming connection
 * to the service's listening server socket. join() makes the socket for the picked address first
 * and only then returns the device list's result to the activity. The test then sends GameMessage
 * objects through the Peer and waits for the ones the app sends back, checking deck counts, card
 * positions, toasts, menu states and saved preferences. Package-private fields such as the menu,
 * the service's accept thread and the connected-device list are read by reflection.
 */
package com.jalrelia.sharedcarddeck;

import static com.jalrelia.sharedcarddeck.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {

    private static final String HOST_ID = "AA:BB:CC:DD:EE:01";
    private static final String CLIENT_ID = "AA:BB:CC:DD:EE:02";
    private static final String OTHER_HOST_ADDRESS = "77:88:99:AA:BB:CC";

    private final Context context = RuntimeEnvironment.getApplication();

    private static boolean enabled(MainActivity activity, int menuItem) {
        // The options menu is kept in a field of the activity. It is read by reflection because
        // menu item states are not visible through the views.
        Menu menu = ReflectionHelpers.getField(activity, "myMenu");
        return menu.findItem(menuItem).isEnabled();
    }

    /** Hosts a game, and the other phone connects to it. */
    private static Peer host(MainActivity activity) throws IOException {
        shadowOf(activity).clickMenuItem(R.id.mnuHostGame);
        return connectToHost(activity);
    }

    /** The other phone connects to the listening host. */
    private static Peer connectToHost(MainActivity activity) throws IOException {
        // The listening socket sits inside the service's accept thread. Calling deviceConnected on
        // its shadow makes accept() return a socket that the Peer wraps.
        Object acceptThread = ReflectionHelpers.getField(service(activity), "mAcceptThread");
        BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "mmServerSocket");
        Peer peer = new Peer(shadowOf(server).deviceConnected(device(PEER_ADDRESS, "Peer")));
        // The connection is handled off the main thread, so the helper waits until the status text
        // names the peer before it returns.
        waitFor(() -> text(activity, R.id.txtStatus).equals("Connected to Peer"));
        return peer;
    }

    /** Joins a game: the other phone is picked from the device list and answers as the host. */
    private static Peer join(MainActivity activity) throws IOException {
        return join(activity, PEER_ADDRESS);
    }

    private static Peer join(MainActivity activity, String address) throws IOException {
        shadowOf(activity).clickMenuItem(R.id.mnuJoinGame);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
        // The socket is made before the result is delivered, so the Peer already wraps it when the
        // app connects to the same address.
        BluetoothSocket socket = device(address, "Host").createRfcommSocketToServiceRecord(UUID.randomUUID());
        Peer peer = new Peer(socket);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address));
        return peer;
    }

    /** Waits for the joining phone's Hello and gives the recipients of all the Hellos sent. */
    private static List<String> hellosTo(Peer peer) {
        // After the first Hello arrives, every Hello received so far is listed. A repeated Hello
        // therefore shows up as an extra recipient, not as a single entry.
        peer.await(GameMessage.MessageType_Hello);
        List<String> recipients = new ArrayList<>();
        for (GameMessage message : peer.received())
            if (message.MessageType.equals(GameMessage.MessageType_Hello))
                recipients.add(message.RecipientId);
        return recipients;
    }

    private static List<?> connectedDevices(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "connectedDevices");
    }

    /** Opens a screen from the menu, presses Save there and hands its result back. */
    private static void saveFrom(MainActivity activity, int menuItem, Class<? extends Activity> screen) {
        shadowOf(activity).clickMenuItem(menuItem);
        // The screen is built from the same intent the menu started, so it works as the app
        // launched it.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
        click(opened, "Save");
        // Handing the screen's own result code and intent back to the main activity is the same as
        // the user returning from it. This triggers whatever the main screen sends on a save.
        shadowOf(activity).receiveResult(intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
    }

    private void vibrateOnCardDrawn() {
        GameSettings settings = new GameSettings();
        settings.VibrateOnCardDrawn = true;
        settings.SaveToSharedPreferences(context);
    }

    private long vibratedMillis() {
        // The shadow vibrator records the length of the last vibration. Buzz and draw checks
        // expect 150 milliseconds.
        return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private static SharedCard sharedCard(String name, int left, int top) {
        SharedCard card = new SharedCard();
        card.CardName = name;
        card.OffsetFromLeft = left;
        card.OffsetFromTop = top;
        return card;
    }

    private static GameMessage stateChange() {
        GameMessage message = message(GameMessage.MessageType_GameStateChange);
        message.StateChange = new GameStateChange();
        return message;
    }

    private static View card(MainActivity activity, String name) {
        for (View card : cards(activity))
            if (name(card).equals(name))
                return card;
        return null;
    }

    @Test
    public void aHostListensAndGreetsAPhoneThatConnectsWithSettingsDeckAndSharedCards() throws IOException {
        MainActivity activity = start(true);
        View shared = activity.findViewById(R.id.txtRightBg);
        touchDeck(activity);
        touchDeck(activity);
        View top = cards(activity).get(0);
        View bottom = cards(activity).get(1);
        // The first card is dropped at the shared area's top-left corner, which the host reports
        // as offset 0, 0.
        drag(top, shared.getLeft(), shared.getTop());
        // The second card is dropped so its right and bottom edges meet the area's edges, which is
        // reported as offset 100, 100. Offsets therefore run from 0 at one edge to 100 at the last
        // position where the card still fits, whatever the area's size in pixels.
        drag(bottom, shared.getRight() - bottom.getWidth(), shared.getBottom() - bottom.getHeight());

        shadowOf(activity).clickMenuItem(R.id.mnuHostGame);
        // Hosting puts the service into listen mode and asks for discoverability. The Join item is
        // disabled while Stop is enabled.
        assertEquals(BluetoothCardService.STATE_LISTEN, service(activity).getState());
        assertEquals("Hosting.", text(activity, R.id.txtStatus));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(enabled(activity, R.id.mnuStopMultiplayer));
        assertFalse(enabled(activity, R.id.mnuJoinGame));
        Peer peer = connectToHost(activity);
        assertEquals(BluetoothCardService.STATE_CONNECTED, service(activity).getState());

        GameMessage hello = message(GameMessage.MessageType_Hello);
        hello.HostId = HOST_ID;
        // The joining phone tells the host what the host's own id is, and the host saves it as its
        // OwnDeviceId.
        hello.RecipientId = HOST_ID;
        peer.send(hello);

        GameMessage reply = peer.await(GameMessage.MessageType_HelloReply);
        assertEquals(PEER_ADDRESS, reply.RecipientId);
        assertEquals(HOST_ID, reply.HostId);
        assertEquals(HOST_ID, GameSettings.LoadFromSharedPreferences(context).OwnDeviceId);
        assertTrue(reply.NewSettings.AllowCardBackToDeck);
        // Two cards were drawn before hosting, so the deck size sent is 52 - 2 = 50. The shared
        // cards come in the order they were placed.
        assertEquals(50, reply.StateChange.CurrentDeckSize);
        List<SharedCard> cards = reply.StateChange.InitialSharedCards;
        assertEquals(Arrays.asList(name(top), name(bottom)), Arrays.asList(cards.get(0).CardName, cards.get(1).CardName));
        assertEquals(0, cards.get(0).OffsetFromLeft);
        assertEquals(0, cards.get(0).OffsetFromTop);
        assertEquals(100, cards.get(1).OffsetFromLeft);
        assertEquals(100, cards.get(1).OffsetFromTop);
    }

    @Test
    public void theHostAnswersCardRequestsFromItsDeck() throws IOException {
        vibrateOnCardDrawn();
        MainActivity activity = start(true);
        Peer peer = host(activity);

        peer.send(message(GameMessage.MessageType_RequestCard));
        GameMessage one = peer.await(GameMessage.MessageType_ResponseCard);
        assertNotNull(Card.fromStringValue(one.ResponseCard));
        // A single-card request takes one card from the host's own deck and reports 51 left. The
        // host also vibrates because the saved setting is on.
        assertEquals(51, one.StateChange.CurrentDeckSize);
        assertEquals(150, vibratedMillis());

        GameMessage request = message(GameMessage.MessageType_RequestCard);
        request.RequestedCardsCount = 5;
        peer.send(request);
        GameMessage five = peer.await(GameMessage.MessageType_ResponseCard);
        // Five distinct cards, none equal to the first one, leave 46, and the host's own counter
        // shows the same number.
        assertEquals(5, new HashSet<>(five.ResponseCards).size());
        assertFalse(five.ResponseCards.contains(one.ResponseCard));
        assertEquals(46, five.StateChange.CurrentDeckSize);
        assertEquals("46", text(activity, R.id.txtPlaceholder));
    }

    @Test
    public void joiningConnectsToThePickedPhoneSaysHelloAndTakesItsTable() throws IOException {
        MainActivity activity = start(true);
        Peer peer = join(activity);

        GameMessage hello = peer.await(GameMessage.MessageType_Hello);
        // The joining phone addresses its Hello to the picked device and also names that device as
        // the host.
        assertEquals(PEER_ADDRESS, hello.RecipientId);
        assertEquals(PEER_ADDRESS, hello.HostId);
        assertEquals(BluetoothCardService.STATE_CONNECTED, service(activity).getState());
        assertTrue(text(activity, R.id.txtStatus).startsWith("Connected to"));

        GameMessage reply = message(GameMessage.MessageType_HelloReply);
        reply.RecipientId = CLIENT_ID;
        reply.NewSettings = new GameSettings();
        reply.NewSettings.SharedAreaLarger = true;
        reply.StateChange = new GameStateChange();
        reply.StateChange.CurrentDeckSize = 40;
        reply.StateChange.InitialSharedCards = Arrays.asList(sharedCard("HEART_5", 50, 50));
        peer.send(reply);

        // The reply's RecipientId becomes this phone's own id. Its settings apply straight away:
        // the larger shared area swaps the labels.
        assertEquals(CLIENT_ID, GameSettings.LoadFromSharedPreferences(context).OwnDeviceId);
        assertEquals("Shared area", text(activity, R.id.txtLeftArea));
        assertEquals("40", text(activity, R.id.txtPlaceholder));
        assertEquals(CardMover.CardStatus_Shared, status(card(activity, "HEART_5")));

        touchDeck(activity);
        // A touch on the deck asks the host for a card with count 0. Take 2 asks with count 2. The
        // card only appears once the host's answer arrives.
        assertEquals(0, peer.await(GameMessage.MessageType_RequestCard).RequestedCardsCount);
        click(activity, "Take 2");
        assertEquals(2, peer.await(GameMessage.MessageType_RequestCard).RequestedCardsCount);
        GameMessage card = message(GameMessage.MessageType_ResponseCard);
        card.ResponseCard = "CLUB_7";
        card.StateChange = new GameStateChange();
        card.StateChange.CurrentDeckSize = 39;
        peer.send(card);
        assertEquals(CardMover.CardStatus_Movable, status(card(activity, "CLUB_7")));
        assertEquals("39", text(activity, R.id.txtPlaceholder));
    }

    @Test
    public void aJoiningPhoneTakesEachWholeMessageHoweverTheLinkSplitsOrJoinsThem() throws IOException {
        MainActivity activity = start(true);
        Peer peer = join(activity);
        peer.await(GameMessage.MessageType_Hello);

        GameMessage reply = message(GameMessage.MessageType_HelloReply);
        reply.RecipientId = CLIENT_ID;
        reply.NewSettings = new GameSettings();
        reply.StateChange = new GameStateChange();
        reply.StateChange.CurrentDeckSize = 40;
        reply.StateChange.InitialSharedCards = new ArrayList<>();
        for (int rank = 1; rank <= 12; rank++)
            reply.StateChange.InitialSharedCards.add(sharedCard("DIAMOND_" + rank, rank * 5, rank * 5));
        // One framed reply is cut in half and fed as two chunks. All 12 cards appear only if the
        // reader joins the parts before it parses them.
        byte[] bytes = Peer.framed(reply);
        peer.feed(Arrays.copyOf(bytes, bytes.length / 2), Arrays.copyOfRange(bytes, bytes.length / 2, bytes.length));
        assertEquals(12, cards(activity).size());

        byte[] ad = Peer.framed(message(GameMessage.MessageType_RequestAdShown));
        GameMessage cleared = stateChange();
        cleared.StateChange.ClearCards = true;
        cleared.StateChange.CurrentDeckSize = 52;
        byte[] clear = Peer.framed(cleared);
        // Two whole frames arrive in a single chunk. Both must be handled: the ad toast from the
        // first and the cleared table from the second.
        peer.feed(ByteBuffer.allocate(ad.length + clear.length).put(ad).put(clear).array());
        waitFor(() -> cards(activity).isEmpty());
        assertEquals("Showing Ad", toast());
        assertEquals("52", text(activity, R.id.txtPlaceholder));
    }

    @Test
    public void theDeviceListShowsPairedAndFoundPhonesAndGivesThePickedOnesAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device("11:11:11:11:11:11", "One"), device("22:22:22:22:22:22", "Two"))));
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();

        // Scanning starts discovery on the adapter. The found broadcast adds a third row after the
        // two paired devices.
        click(list, "Scan for devices");
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = device("33:33:33:33:33:33", "Three");
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();

        ListView devices = list.findViewById(R.id.lstDevices);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < devices.getCount(); i++)
            rows.add(devices.getItemAtPosition(i).toString());
        // The rows are compared as a set because the paired devices come from a HashSet, whose
        // order is not fixed.
        assertTrue(rows.containsAll(Arrays.asList("One\n11:11:11:11:11:11", "Two\n22:22:22:22:22:22", "Three\n33:33:33:33:33:33")));
        assertEquals(3, rows.size());
        // Position 2 is the found device. Picking it stops discovery and returns its address as
        // the result.
        devices.performItemClick(null, 2, 2);
        assertFalse(adapter.isDiscovering());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("33:33:33:33:33:33", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void backFromTheDeviceListLeavesThePhoneStandalone() {
        MainActivity activity = start(true);
        shadowOf(activity).clickMenuItem(R.id.mnuJoinGame);
        assertFalse(enabled(activity, R.id.mnuHostGame));

        // A canceled pick, with no data, re-enables both Host and Join and leaves Stop disabled.
        // The deck then works locally again.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        assertTrue(enabled(activity, R.id.mnuHostGame) && enabled(activity, R.id.mnuJoinGame));
        assertFalse(enabled(activity, R.id.mnuStopMultiplayer));
        touchDeck(activity);
        assertEquals("51", text(activity, R.id.txtPlaceholder));
    }

    @Test
    public void theHostSendsItsTableChangesAndTakesBackReturnedCards() throws IOException {
        MainActivity activity = start(true);
        noChanceAds(activity);
        Peer peer = host(activity);
        View shared = activity.findViewById(R.id.txtRightBg);
        View privateArea = activity.findViewById(R.id.txtLeftBg);
        View deck = activity.findViewById(R.id.txtPlaceholder);
        touchDeck(activity);
        // Each local action on the host is broadcast as a state change, starting with the new deck
        // size after a draw.
        assertEquals(51, peer.await(GameMessage.MessageType_GameStateChange).StateChange.CurrentDeckSize);
        View card = cards(activity).get(0);

        drag(card, shared.getLeft(), shared.getTop());
        assertEquals(name(card), peer.await(GameMessage.MessageType_GameStateChange).StateChange.AddedSharedCard.CardName);
        drag(card, shared.getRight() - card.getWidth(), shared.getTop());
        // The card is dropped against the shared area's right edge, so the offset sent is 100.
        assertEquals(100, peer.await(GameMessage.MessageType_GameStateChange).StateChange.MovedSharedCard.OffsetFromLeft);
        drag(card, privateArea.getLeft() + 10, privateArea.getTop() + 10);
        assertEquals(name(card), peer.await(GameMessage.MessageType_GameStateChange).StateChange.RemovedSharedCard.CardName);
        drag(card, deck.getLeft(), deck.getTop());
        GameMessage returned = peer.await(GameMessage.MessageType_GameStateChange);
        // A card dropped on the host's deck is reported by name, together with the new count of
        // 52.
        assertEquals(name(card), returned.StateChange.CardReturnedToDeck);
        assertEquals(52, returned.StateChange.CurrentDeckSize);

        click(activity, "Take 1");
        peer.await(GameMessage.MessageType_GameStateChange);
        String taken = name(cards(activity).get(0));
        // When the peer returns a card taken on the host, the host removes the view, restores the
        // count and broadcasts the new size.
        GameMessage back = stateChange();
        back.StateChange.CardReturnedToDeck = taken;
        peer.send(back);
        assertTrue(cards(activity).isEmpty());
        assertEquals("52", text(activity, R.id.txtPlaceholder));
        assertEquals(52, peer.await(GameMessage.MessageType_GameStateChange).StateChange.CurrentDeckSize);

        click(activity, "Shuffle");
        GameMessage shuffled = peer.await(GameMessage.MessageType_GameStateChange);
        assertTrue(shuffled.StateChange.ClearCards);
        assertEquals("Deck shuffled", shuffled.DisplayMessage);

        AdInfo info = AdInfo.LoadFromSharedPreferences(context);
        // With 5 shuffles since the last ad, the next shuffle sends an ad request to the peer as
        // well.
        info.ShuffesSinceAd = 5;
        info.SaveToSharedPreferences(context);
        click(activity, "Shuffle");
        assertTrue(peer.await(GameMessage.MessageType_RequestAdShown).ShowAdvert);
    }

    @Test
    public void aClientTableFollowsTheHostsMessages() throws IOException {
        vibrateOnCardDrawn();
        MainActivity activity = start(true);
        Peer peer = join(activity);
        peer.await(GameMessage.MessageType_Hello);

        GameMessage added = stateChange();
        // Offset 0, 0 places the card at the shared area's left edge. Buzz makes the client
        // vibrate.
        added.StateChange.AddedSharedCard = sharedCard("SPADE_1", 0, 0);
        added.StateChange.CurrentDeckSize = 30;
        added.Buzz = true;
        peer.send(added);
        View card = card(activity, "SPADE_1");
        View shared = activity.findViewById(R.id.txtRightBg);
        assertEquals(shared.getLeft(), card.getLeft());
        assertEquals("30", text(activity, R.id.txtPlaceholder));
        assertEquals(150, vibratedMillis());

        GameMessage moved = stateChange();
        // Offset 100, 100 puts the card's right and bottom edges on the area's edges. Sideways
        // rotates it by 90 degrees.
        moved.StateChange.MovedSharedCard = sharedCard("SPADE_1", 100, 100);
        moved.StateChange.MovedSharedCard.Sideways = true;
        peer.send(moved);
        assertEquals(shared.getRight() - card.getWidth(), card.getLeft());
        assertEquals(shared.getBottom() - card.getHeight(), card.getTop());
        assertEquals(90f, card.getRotation(), 0.1f);

        GameMessage removed = stateChange();
        removed.StateChange.RemovedSharedCard = sharedCard("SPADE_1", 0, 0);
        peer.send(removed);
        assertNull(card(activity, "SPADE_1"));

        GameMessage more = stateChange();
        more.StateChange.AddedSharedCard = sharedCard("HEART_2", 10, 10);
        peer.send(more);
        GameMessage returned = stateChange();
        returned.StateChange.CardReturnedToDeck = "HEART_2";
        peer.send(returned);
        assertNull(card(activity, "HEART_2"));

        // On a client, Shuffle does not clear the table, so the card added again stays. Only the
        // host's ClearCards message removes it.
        peer.send(more);
        click(activity, "Shuffle");
        assertNotNull(card(activity, "HEART_2"));
        GameMessage cleared = stateChange();
        cleared.StateChange.ClearCards = true;
        peer.send(cleared);
        assertTrue(cards(activity).isEmpty());

        peer.send(message(GameMessage.MessageType_Poke));
        assertEquals("Poke!", toast());
        peer.send(message(GameMessage.MessageType_RequestAdShown));
        assertEquals("Showing Ad", toast());
    }

    @Test
    public void settingsAndScoresAreSentToTheOtherPhoneAndReceivedOnesAreKept() throws IOException {
        ArrayList<ScoreObject> scores = new ArrayList<>();
        // The stored score and settings both carry HOST_ID, so the host's own entry can be matched
        // when scores come back.
        ScoreObject own = new ScoreObject("Me", 1);
        own.setPlayerId(HOST_ID);
        scores.add(own);
        ScoreObject.SaveToSharedPreferences(context, scores);
        GameSettings settings = new GameSettings();
        settings.OwnDeviceId = HOST_ID;
        settings.SaveToSharedPreferences(context);
        MainActivity activity = start(true);
        Peer peer = host(activity);

        // The joker count is saved before the settings screen opens, so the screen loads 4 and
        // saves it again. The main screen then sends it to the peer.
        settings.NumberOfJokers = 4;
        settings.SaveToSharedPreferences(context);
        saveFrom(activity, R.id.mnuSettings, SettingsActivity.class);
        assertEquals(4, peer.await(GameMessage.MessageType_GameSettingsChange).NewSettings.NumberOfJokers);

        saveFrom(activity, R.id.mnuScore, ScoreActivity.class);
        List<ScoreObject> sent = peer.await(GameMessage.MessageType_ScoreChange).Scores;
        assertEquals(HOST_ID, sent.get(0).getPlayerId());
        assertEquals(1, sent.get(0).getScore());

        GameMessage change = message(GameMessage.MessageType_GameSettingsChange);
        change.NewSettings = new GameSettings();
        change.NewSettings.SharedAreaLarger = true;
        peer.send(change);
        assertTrue(GameSettings.LoadFromSharedPreferences(context).SharedAreaLarger);
        assertEquals("Shared area", text(activity, R.id.txtLeftArea));

        GameMessage received = message(GameMessage.MessageType_ScoreChange);
        ScoreObject mine = new ScoreObject("Me", 6);
        mine.setPlayerId(HOST_ID);
        ScoreObject theirs = new ScoreObject("Peer", -1);
        theirs.setPlayerId(PEER_ADDRESS);
        received.Scores = Arrays.asList(mine, theirs);
        // A received score list updates the entry with this phone's id to 6 and adds the peer's
        // entry at the end of the stored list.
        peer.send(received);
        List<ScoreObject> kept = ScoreObject.LoadFromSharedPreferences(context);
        assertEquals(6, kept.get(0).getScore());
        assertEquals(PEER_ADDRESS, kept.get(kept.size() - 1).getPlayerId());
        assertEquals(-1, kept.get(kept.size() - 1).getScore());
    }

    @Test
    public void stoppingMultiplayerTellsTheOtherPhoneAndGoesStandalone() throws IOException {
        MainActivity activity = start(true);
        Peer peer = host(activity);

        // Stopping sends StopMultiplayer to the other phone, returns the service to its idle state
        // and empties the connected-device list.
        shadowOf(activity).clickMenuItem(R.id.mnuStopMultiplayer);

        peer.await(GameMessage.MessageType_StopMultiplayer);
        assertEquals(BluetoothCardService.STATE_NONE, service(activity).getState());
        assertTrue(connectedDevices(activity).isEmpty());
        assertEquals("Not connected", text(activity, R.id.txtStatus));
        assertTrue(enabled(activity, R.id.mnuHostGame) && enabled(activity, R.id.mnuJoinGame));
    }

    @Test
    public void aClientStopsWhenTheHostStops() throws IOException {
        MainActivity activity = start(true);
        Peer peer = join(activity);
        peer.await(GameMessage.MessageType_Hello);

        // A StopMultiplayer from the host makes the client stop too. Its deck then works locally
        // again.
        peer.send(message(GameMessage.MessageType_StopMultiplayer));

        assertTrue(ShadowToast.showedToast("Host stopped multiplayer"));
        assertEquals(BluetoothCardService.STATE_NONE, service(activity).getState());
        assertTrue(connectedDevices(activity).isEmpty());
        touchDeck(activity);
        assertEquals("51", text(activity, R.id.txtPlaceholder));

        // the shadows hand out one socket until reset
        ShadowBluetoothDevice.reset();
        // Joining a different host afterwards must send exactly one Hello, addressed to the new
        // host.
        assertEquals(Arrays.asList(OTHER_HOST_ADDRESS), hellosTo(join(activity, OTHER_HOST_ADDRESS)));
    }

    @Test
    public void aClientThatStopsSaysOneHelloWhenItJoinsTheSamePhoneAgain() throws IOException {
        MainActivity activity = start(true);
        hellosTo(join(activity));

        shadowOf(activity).clickMenuItem(R.id.mnuStopMultiplayer);
        // The stop is processed on the main looper, so idle() runs it before the device list is
        // checked.
        idle();
        assertTrue(connectedDevices(activity).isEmpty());

        ShadowBluetoothDevice.reset();
        // Joining the same phone again must send one Hello to it, not a second one for the earlier
        // connection.
        assertEquals(Arrays.asList(PEER_ADDRESS), hellosTo(join(activity)));
    }

    @Test
    public void aLostLinkRemovesThePhoneAndSaysSo() throws IOException {
        MainActivity activity = start(true);
        Peer peer = host(activity);

        // Closing the peer's end makes the host's read fail. The host shows the lost toast,
        // forgets the device and goes back to listening.
        peer.close();

        waitFor(() -> "Device connection was lost".equals(toast()));
        assertEquals("Not connected", text(activity, R.id.txtStatus));
        assertTrue(connectedDevices(activity).isEmpty());
        assertEquals(BluetoothCardService.STATE_LISTEN, service(activity).getState());
    }

    @Test
    public void aFailedConnectReturnsToStandalone() throws IOException {
        MainActivity activity = start(true);
        // a closed socket refuses to connect
        device(PEER_ADDRESS, "Host").createRfcommSocketToServiceRecord(UUID.randomUUID()).close();

        // Connecting to a closed socket fails. The app shows a toast and re-enables Host and Join,
        // and local draws keep working.
        join(activity);

        waitFor(() -> "Unable to connect device".equals(toast()));
        assertTrue(enabled(activity, R.id.mnuHostGame) && enabled(activity, R.id.mnuJoinGame));
        touchDeck(activity);
        assertEquals("51", text(activity, R.id.txtPlaceholder));
    }
}
