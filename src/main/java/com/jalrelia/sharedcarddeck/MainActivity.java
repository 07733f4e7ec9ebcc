/*
 * Runs the card table screen: cards drawn from a local CardDeck become ImageViews on a
 * ConstraintLayout, where they can be moved, flipped, rotated, shared or sent back to the deck.
 * The activity works in standalone, host or client mode. Host and standalone draw from their own
 * deck, while a client asks the host for cards through a bound BluetoothCardService, using
 * GameMessage objects sent as JSON bytes. Incoming bytes reach handleMessage, are parsed and
 * passed to HandleIncomingMessage, which updates cards, deck count, settings, scores and device
 * ids, and may answer through SendGameMessage and sendMessage. Settings, scores and shuffle
 * counters are read from shared preferences on each use and saved after each change. A shuffle may
 * be replaced by an interstitial ad, and in that case the shuffle itself runs when the ad closes.
 */
package com.jalrelia.sharedcarddeck;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity
        extends AppCompatActivity
        implements ICardGame, Handler.Callback {


    /**
     * Mode values compared against CurrentGameMode. Standalone and Host own the deck and may draw
     * and shuffle. Client asks the host for cards and cannot shuffle.
     */
    private static int GameMode_Host = 1;
    private static int GameMode_Client = 2;
    private static int GameMode_Standalone = 3;
    /**
     * Offset, in percent, added to the positions from GetMultipleTakenCardLocations so that one
     * batch of drawn cards does not land on top of the previous one. ShuffleDeck and CardMoved
     * reset it to 0.
     */
    private int _multipleCardOffset = 0;

    /**
     * Peers linked over Bluetooth. handleMessage adds them on STATE_CONNECTED or
     * MESSAGE_DEVICE_NAME and removes them on MESSAGE_CONNECTTION_LOST. SendGameMessage writes one
     * message per entry, so when the list is empty nothing goes out.
     */
    private ArrayList<ConnectedDevice> connectedDevices = new ArrayList<ConnectedDevice>();
    /**
     * Assigned only in mConnection.onServiceConnected, so it stays null until the first binding
     * completes. That is why connectDevice, HostGameButtonPressed and JoinGameButtonPressed check
     * it before use.
     */
    private BluetoothCardService mCardService = null;

    /**
     * Set true in onServiceConnected and false again in onServiceDisconnected or onStop. It keeps
     * setupCardService and bindCardService from binding again while a binding is held.
     */
    boolean mBound = false;

    /**
     * Compile-time switch for the ad flow. When false, no interstitial is created and
     * CallShuffleDeck goes straight to ShuffleDeck.
     */
    private static final boolean UseAds = true;
    /**
     * Set just before ShowAd displays an interstitial. onAdClosed uses it to tell an ad started
     * here, which must be followed by the deferred shuffle, from any other close. A failed load
     * clears it.
     */
    private boolean CurrentlyShowingAd = false;

    // AdMob AdUnit and Application IDs
    private static final String MyAdMob_ApplicationId  = "ca-app-pub-0000000000000000~0000000000";
    private static final String MyAdMob_AdUnitId       = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Deck that host and standalone draw from and return cards to. A client also builds one in
     * onCreate, but its displayed count comes from the host's messages.
     */
    private CardDeck deck;
    private Random myRandom = new Random(); //Ensure that theres only one instance in the app
    private CardPopper cardPopper = null;
    /**
     * Restored from the saved instance state in onCreate, so recreating the activity keeps the
     * mode. It falls back to Standalone when multiplayer stops, when a connection attempt fails or
     * is cancelled, or when Bluetooth is missing or refused.
     */
    private int CurrentGameMode = GameMode_Standalone;
    /**
     * Follows the connection states reported to handleMessage. Shuffle, shared-card, settings and
     * score sync messages are only built while it is true.
     */
    public boolean IsCurrentlyConnected = false;

    private static final String TAG = "BluetoothCardDeckAct";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    /**
     * The settings and score screens are started with these codes. Their results carry a
     * PublishSettings or PublishScore extra that onActivityResult checks before broadcasting.
     */
    private static final int REQUEST_SETTINGS = 4;
    private static final int REQUEST_SCORE = 5;

    private TextView txtPlaceholder;
    private TextView newCardPlaceHolder;
    private ViewGroup mainLayout;
    /**
     * Lowest elevation a card view gets: 2 above the private-area label, or above the shared
     * background when that label is absent. The maximum is 52 higher. Both values are computed in
     * onCreate and passed to CardMover.
     */
    private int baseCardElevation;
    private int maxCardElevation;
    private CardMover cardMover;
    private InterstitialAd mInterstitialAd;

    /**
     * Labels over the two halves of the table. UpdateUIBasedOnSettings swaps which of them reads
     * "Shared area".
     */
    private TextView txtLeftArea;
    private TextView txtRightArea;
    /**
     * Backgrounds of the two halves. The one on the SharedAreaLarger side acts as the shared area,
     * and the other one receives batches of drawn cards (see GetViewWhereToPlaceMultipleCards).
     */
    private TextView txtLeftBg;
    private TextView txtRightBg;
    private TextView txtStatus;

    /**
     * Null until onCreateOptionsMenu has run, so every piece of code that enables or disables menu
     * items checks it first.
     */
    private Menu myMenu;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.setTitle("Shared Card Deck");

        // Initialises the mobile ads SDK with the application id before any interstitial is built.
        MobileAds.initialize(this, MyAdMob_ApplicationId);

        if (UseAds) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(MyAdMob_AdUnitId);

            AdRequest ad = BuildAd();
            // The first interstitial is requested at startup so one is likely loaded when
            // IsItTimeForAnAd first returns true. CallShuffleDeck also checks isLoaded before
            // calling ShowAd.
            mInterstitialAd.loadAd(ad);

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.i(TAG, "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.i(TAG, "onAdFailedToLoad, errorCode = " + errorCode);

                    CurrentlyShowingAd = false;
                }

                @Override
                public void onAdOpened() {
                    Log.i(TAG, "onAdOpened");
                }

                @Override
                public void onAdLeftApplication() {
                    Log.i(TAG, "onAdLeftApplication");
                }

                // A new ad is requested at once, so the next ShowAd has a loaded interstitial to
                // display.
                @Override
                public void onAdClosed() {
                    Log.i(TAG, "onAdClosed");

                    AdRequest ad = BuildAd();
                    mInterstitialAd.loadAd(ad);

                    // Only ShowAd sets this flag. For host and standalone, this is where the
                    // shuffle deferred by CallShuffleDeck finally happens, after the since-ad
                    // counter is cleared. A client that showed the ad at the host's request skips
                    // the shuffle, because the host shuffles and then syncs.
                    if (CurrentlyShowingAd) {
                        CurrentlyShowingAd = false;

                        if (CurrentGameMode == GameMode_Host || CurrentGameMode == GameMode_Standalone) {
                            ResetShufflesSinceAd();
                            ShuffleDeck();
                        }
                    }
                }
            });
        }

        // A fresh start is always standalone. After recreation, the mode stored by
        // onSaveInstanceState is read back.
        if (savedInstanceState == null)
            CurrentGameMode = GameMode_Standalone;
        else
            CurrentGameMode = savedInstanceState.getInt("CurrentGameMode");
        //Initialise everything
        GameSettings settings = GetGameSettings();
        // The deck is built with the configured joker count and shuffled at once, so every mode
        // starts with a full local deck.
        deck = new CardDeck(this,settings.NumberOfJokers);
        deck.Shuffle();
        GetViewReferences();
        // Change layout
        UpdateUIBasedOnSettings();

        // The placeholder text shows how many cards are left. Every draw, return, shuffle and
        // deck-size sync rewrites it through ShowCurrentDeck.
        ShowCurrentDeck(deck.getCardsLeft());

        // Elevation is sampled from the shared background or, when it exists, the private-area
        // label, so cards stay above both. For example, a label elevation of 4.0 gives a base of 6
        // and a maximum of 58.
        View sharedCardsBg = GetSharedAreaView();
        float sharedCardAreaElevation = ViewCompat.getElevation(sharedCardsBg);

        float sample = sharedCardAreaElevation;
        if (txtLeftArea != null)
            sample = ViewCompat.getElevation(txtLeftArea);
        baseCardElevation = Math.round(sample) + 2;
        maxCardElevation = baseCardElevation + 52;
        // CardMover receives the layout, the shared area, the draw pile placeholder and the
        // elevation range. It then registers this activity, the ICardGame implementing CardShared,
        // SharedCardMoved, CardReturnedToDeck, CardTapped and CardMoved.
        cardMover = new CardMover(mainLayout,this,sharedCardsBg,newCardPlaceHolder,
                baseCardElevation,maxCardElevation);
        cardMover.RegisterGame(this);

        // Check and alert if bluetooth not available
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No default adapter means the device has no Bluetooth. The menu items can only be
        // disabled here if the menu already exists. onCreateOptionsMenu repeats the check through
        // ShowOrHideMultiplayer.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();

            // Disable multiplayer
            if (myMenu != null) {
                MenuItem item;
                item = myMenu.findItem(R.id.mnuHostGame);
                item.setEnabled(false);
                item = myMenu.findItem(R.id.mnuJoinGame);
                item.setEnabled(false);
                item = myMenu.findItem(R.id.mnuStopMultiplayer);
                item.setEnabled(false);
                CurrentGameMode = GameMode_Standalone;
                IsCurrentlyConnected = false;
            }
        }
        else {
            // Bluetooth is available
            AddOwnDeviceToScores();
        }

        // Must run after cardMover is created, because it hands the current shared background to
        // it.
        RegisterNewSharedArea();

        // popper
        cardPopper = new CardPopper();
        // The popper handles touches on the draw pile placeholder and keeps a reference back to
        // this activity.
        cardPopper.RegisterMainActivity(this);
        txtPlaceholder.setOnTouchListener(cardPopper);
    }

    /**
     * Decides at random whether the current shuffle is replaced by an ad. More than 4 shuffles
     * since the last ad forces true. Otherwise the chance depends on both counters. For example,
     * 50 total and 3 since the ad gives 30 percent, and 250 total and 4 since gives 70.
     */
    private boolean IsItTimeForAnAd() {
        // Add some randomness to this
        boolean show = false;
        AdInfo info = GetCurrentAdInfo();

        if (info.ShuffesSinceAd > 4)
            show = true;

        int chancePercent = 30;

        // Above 200 total shuffles, the odds rise at 3 and 4 shuffles since the last ad. Counts of
        // 0 or 1, and of 5 or more, get 10 percent, although 5 or more is already forced by the
        // rule above.
        if (info.TotalShuffles > 200) {
            if (info.ShuffesSinceAd > 1) {

                if (info.ShuffesSinceAd == 2)
                    chancePercent = 30;
                else if (info.ShuffesSinceAd == 3)
                    chancePercent = 50;
                else if (info.ShuffesSinceAd == 4)
                    chancePercent = 70;
                else
                    chancePercent = 10;
            }
            else
                chancePercent = 10;
        }
        else {
            // Up to 200 total shuffles: 0 or 1 since the ad gives 5 percent, 2 gives 20, 3 gives
            // 30, and 4 or more gives 10.
            if (info.ShuffesSinceAd <= 1)
                chancePercent = 5;
            else if (info.ShuffesSinceAd == 2)
                chancePercent = 20;
            else if (info.ShuffesSinceAd == 3)
                chancePercent = 30;
            else
                chancePercent = 10;
        }

        // nextInt(100) returns 0 to 99, and the draw passes when it is at most chancePercent. With
        // 30, the values 0 through 30 pass, which is 31 of the 100.
        if (chancePercent > 0) {
            boolean chance = myRandom.nextInt(100) <= chancePercent;
            if (chance)
                show = true;
        }

        return show;
    }

    /**
     * Called from onAdClosed after an ad this activity started. The since-ad counter starts over
     * while TotalShuffles keeps growing.
     */
    private void ResetShufflesSinceAd() {
        AdInfo info = GetCurrentAdInfo();
        info.ShuffesSinceAd = 0;
        // Ad is shown
        info.SaveToSharedPreferences(this);
    }

    /**
     * Reads the counters from shared preferences. On a first run nothing is stored yet, so a new
     * AdInfo is created and saved, and later loads find it.
     */
    private AdInfo GetCurrentAdInfo() {
        AdInfo info = AdInfo.LoadFromSharedPreferences(this);
        if (info == null) {
            info = new AdInfo();
            info.SaveToSharedPreferences(this);
        }

        return info;
    }

    /**
     * Each load, change and save round trip persists at once, so the counters survive restarts.
     * CallShuffleDeck calls it before IsItTimeForAnAd so the current shuffle is already counted.
     */
    private void IncrementShuffleCounter() {
        AdInfo info = GetCurrentAdInfo();
        info.TotalShuffles++;
        info.ShuffesSinceAd++;
        info.SaveToSharedPreferences(this);
    }

    /**
     * A plain request with no extra options. It serves both the first load and every reload after
     * an ad closes.
     */
    private AdRequest BuildAd() {
        AdRequest.Builder builder = new AdRequest.Builder();
        return builder.build();
    }

    @Override
    protected void onDestroy() {

        // Stops the service's connection only when the service is not already idle. The binding
        // itself was released earlier, in onStop.
        super.onDestroy();
        if (mCardService != null) {
            if (mCardService.getState() != BluetoothCardService.STATE_NONE) {
                mCardService.stop();
            }
        }
    }

    /**
     * A 150 ms pulse, gated by the VibrateOnCardDrawn setting. It fires when a host serves cards
     * to a client and when an incoming message has Buzz set.
     */
    private void BuzzForNotification() {
        GameSettings settings = GetGameSettings();
        if (settings.VibrateOnCardDrawn) {
            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            // VibrationEffect exists from API 26. Older versions use the millisecond overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(150);
            }
        }
    }

    private void GetViewReferences() {

        mainLayout = findViewById(R.id.main);
        // newCardPlaceHolder and txtPlaceholder both point to the same view. The code uses it for
        // the draw position and deck count, for sizing new cards, and as the popper's touch
        // target.
        newCardPlaceHolder = findViewById(R.id.txtPlaceholder);
        txtStatus = findViewById(R.id.txtStatus);

        txtRightBg = findViewById(R.id.txtRightBg);
        txtLeftBg = findViewById(R.id.txtLeftBg);
        txtLeftArea = findViewById(R.id.txtLeftArea);
        txtRightArea = findViewById(R.id.txtRightArea);
        txtPlaceholder = findViewById(R.id.txtPlaceholder);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so that later state changes can enable or disable the multiplayer items.
        myMenu = menu;
        if (BluetoothAdapter.getDefaultAdapter() == null)
            ShowOrHideMultiplayer(false);
        return true;
    }

    /**
     * Enables Host and Join and disables Stop when multiplayer is off, and does the reverse when
     * it is on. Without a Bluetooth adapter, all three are disabled and the mode is forced to
     * standalone, whatever the argument. Before the menu exists, it returns without doing
     * anything.
     */
    private void ShowOrHideMultiplayer(boolean multiplayerEnabled) {
        if (myMenu == null)
            return;

        MenuItem itemStopMultiplayer = null;
        MenuItem itemHostGame = null;
        MenuItem itemJoinGame = null;

        itemStopMultiplayer = myMenu.findItem(R.id.mnuStopMultiplayer);
        itemHostGame = myMenu.findItem(R.id.mnuHostGame);
        itemJoinGame = myMenu.findItem(R.id.mnuJoinGame);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Disable multiplayer
            itemStopMultiplayer.setEnabled(false);
            itemHostGame.setEnabled(false);
            itemJoinGame.setEnabled(false);
            CurrentGameMode = GameMode_Standalone;
            IsCurrentlyConnected = false;
            return;
        }

        if (multiplayerEnabled) {
            if (itemHostGame != null)
                itemHostGame.setEnabled(false);
            if (itemJoinGame != null)
                itemJoinGame.setEnabled(false);
            if (itemStopMultiplayer != null)
                itemStopMultiplayer.setEnabled(true);
        }
        else {
            if (itemHostGame != null)
                itemHostGame.setEnabled(true);
            if (itemJoinGame != null)
                itemJoinGame.setEnabled(true);
            if (itemStopMultiplayer != null)
                itemStopMultiplayer.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = null;
        int id = item.getItemId();

        switch (id){
            case R.id.mnuHelp:
                // Start help activity
                intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                break;

            case R.id.mnuHostGame:
                // Start host game mode
                HostGameButtonPressed(null);
                ShowOrHideMultiplayer(true);
                break;

            case R.id.mnuJoinGame:
                //Start join game mode
                JoinGameButtonPressed(null);
                ShowOrHideMultiplayer(true);
                break;

            case R.id.mnuScore:
                // Before the score screen opens, every connected peer and this device get an entry
                // with score 0 if they lack one, so the screen lists all players.
                intent = new Intent(this, ScoreActivity.class);

                // When score screen is opened, add online devices to score
                AddCurrentlyConnectedDevicesToScores();
                // Add your own device to score
                AddOwnDeviceToScores();
                // The result comes back to onActivityResult as REQUEST_SCORE, which may broadcast
                // the scores.
                startActivityForResult(intent, REQUEST_SCORE);
                break;

            case R.id.mnuStopMultiplayer:
                PerformStopMultiplayer();
                break;

            case R.id.mnuSettings:
                intent = new Intent(this, SettingsActivity.class);
                // The result comes back as REQUEST_SETTINGS, which may push the new settings to
                // peers.
                startActivityForResult(intent, REQUEST_SETTINGS);
                break;

            default: return super.onOptionsItemSelected(item);
        }

        return true;
    }

    // Called when connected party announces it's stopping multiplayer
    private void ConnectedPartyStoppedMultiplayer() {
        // Only a client reacts: it closes its own link and drops to standalone. A host that
        // receives StopMultiplayer leaves its state unchanged.
        if (CurrentGameMode == GameMode_Client) {
            if (mCardService != null)
                mCardService.stop();

            CurrentGameMode = GameMode_Standalone;
            ShowToast("Host stopped multiplayer");
        }
    }

    /**
     * The peer is told first, while the link is still up, and then the service is stopped. The
     * mode switches to standalone before ShuffleDeck runs, so a host's reshuffle clears its own
     * table without broadcasting.
     */
    private void PerformStopMultiplayer() {
        boolean shuffle = false;

        if (CurrentGameMode == GameMode_Client || CurrentGameMode == GameMode_Host) {

            if (IsCurrentlyConnected) {
                // Connected to other party
                // Notify connected party that we stopped multiplayer
                GameMessage message = new GameMessage();
                message.MessageType = GameMessage.MessageType_StopMultiplayer;
                SendGameMessage(message);

                // Stop Bluetooth connection
                if (mCardService != null)
                    mCardService.stop();
                if (CurrentGameMode == GameMode_Host)
                    shuffle = true;
            }

            // Go to standalone mode locally
            CurrentGameMode = GameMode_Standalone;
            // Shuffle deck if host
            if (shuffle == true)
                ShuffleDeck();
        }
        // Toggle UI button visibilities
        ShowOrHideMultiplayer(false);
    }

    /**
     * Reads the local adapter name through the bound service, so nothing is added while the
     * service is unbound. The entry uses the id from settings, which may still be
     * DeviceId_Unknown. FixOwnIdInScore later renames that entry once a peer supplies the real id.
     */
    private void AddOwnDeviceToScores() {
        // Add your own device to score
        String deviceName = null;
        BluetoothAdapter btAdapter = null;
        if (mBound)
            btAdapter = mCardService.getBTAdapter();
        if (btAdapter != null) {
            deviceName = btAdapter.getName();

            AddDeviceToScores(GetOwnDeviceId(),deviceName);
        }
    }

    // Returns your own device id from settings or DeviceId_Unknown if not found (or empty)
    private String GetOwnDeviceId() {
        // Callers such as HandleIncomingMessage, SendGameMessage and FixOwnIdInScore depend on
        // this normalisation, so a single equals against DeviceId_Unknown detects that no id is
        // known yet.
        String ownDeviceId = GameSettings.DeviceId_Unknown;
        GameSettings settings = GetGameSettings();
        if (settings != null) {
            ownDeviceId = settings.OwnDeviceId;

            if (ownDeviceId == null || ownDeviceId.trim().length() == 0 ||
                    ownDeviceId.equals(GameSettings.DeviceId_Unknown))
                ownDeviceId = GameSettings.DeviceId_Unknown;
        }

        return ownDeviceId;
    }

    /**
     * Adds a player with score 0 unless a player with the same id is already stored. Blank ids are
     * skipped, and a null name falls back to the id. Duplicates are detected by id only, so two
     * devices sharing a name both appear.
     */
    private void AddDeviceToScores(String deviceId, String deviceName) {
        // Add device information to score
        if (deviceId == null || deviceId.trim().length() == 0)
            return;

        // The whole list is loaded here and, if a player is added, saved back in full.
        ArrayList<ScoreObject> scores = ScoreObject.LoadFromSharedPreferences(this);

        boolean deviceFound = false;
        for (int a=0; a < scores.size(); a++) {
            ScoreObject existingPlayer = scores.get(a);
            if (existingPlayer.getPlayerId().equals(deviceId)) {
                deviceFound = true;
                break;
            }
        }

        if (deviceFound == false) {
            ScoreObject newplayer = new ScoreObject();
            newplayer.setScore(0);

            if (deviceName == null)
                deviceName = deviceId;
            newplayer.setPlayerName(deviceName);
            newplayer.setPlayerId(deviceId);
            scores.add(newplayer);

            ScoreObject.SaveToSharedPreferences(this,scores);
        }
    }

    /**
     * Calls AddDeviceToScores once per peer. Each call loads the score list and may save it.
     */
    private void AddCurrentlyConnectedDevicesToScores(){
        // Add all devices connected via Bluetooth
        for (int a=0; a < connectedDevices.size(); a++) {
            ConnectedDevice newDevice = connectedDevices.get(a);
            AddDeviceToScores(newDevice.getDeviceId(), newDevice.getDeviceName());
        }
    }

    /**
     * With SharedAreaLarger set, the left background is the shared area; otherwise the right one
     * is. Every position percentage sent or received is relative to this view. Peers stay in
     * agreement because the host sends its settings in HelloReply and in shuffle messages.
     */
    private View GetSharedAreaView() {
        View view = txtRightBg;
        GameSettings settings = GetGameSettings();
        if (settings.SharedAreaLarger)
            view = txtLeftBg;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume. The service is asked to start again, but the bind is skipped once
        // mBound is true.
        setupCardService();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save our own state
        super.onSaveInstanceState(savedInstanceState);

        // Only the mode is saved. Cards on the table, the peer list and the deck are not saved and
        // are rebuilt empty or new in onCreate.
        savedInstanceState.putInt("CurrentGameMode",CurrentGameMode);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registers this activity with the application object before the service is started and
        // bound. setupCardService does the same registration again.
        SharedCardDeckAppliction appClass = (SharedCardDeckAppliction)getApplication();
        if (appClass != null) {
            appClass.setCallBack(this);
        }

        setupCardService();

        // If BT is not enabled, ask the user to enable it
        BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
        // A refusal reaches onActivityResult as REQUEST_ENABLE_BT, which disables the multiplayer
        // menu items.
        if (bAdapter == null || !bAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent,REQUEST_ENABLE_BT);
        }
        else {
            if (mCardService == null)
                setupCardService();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbinding here pairs with the bind in onStart. Because the service was also started with
        // startService, it keeps running after the unbind.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Binds only when no binding is held. Binding completes later in mConnection, so mCardService
     * may still be null right after this returns.
     */
    private void bindCardService(){

        if (!mBound) {
            Intent intent = new Intent(this, BluetoothCardService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Starts the service and binds to it. Because the service is started and not only bound, it
     * survives the unbind in onStop.
     */
    private void setupCardService(){
        Log.d(TAG, "setupCardService()");
        SharedCardDeckAppliction appClass = (SharedCardDeckAppliction)getApplication();
        if (appClass != null) {
            appClass.setCallBack(this);
        }

        Intent intent = new Intent(this,BluetoothCardService.class);
        startService(intent);
        if (mBound == false)
            bindService(intent,mConnection,Context.BIND_AUTO_CREATE);
    }

    /**
     * Both status setters write to the same text view. This one takes any CharSequence.
     */
    private void setStatus(CharSequence subTitle) {

        txtStatus.setText(subTitle);
    }

    private void setStatusString(String subtitle){
        txtStatus.setText(subtitle);
    }


    /**
     * Receives the local binder from BluetoothCardService. The cast assumes the service runs in
     * this process and returns its LocalBinder.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BluetoothCardService.LocalBinder binder = (BluetoothCardService.LocalBinder)iBinder;
            mCardService = binder.getService();
            Log.i(TAG, "Bound to service!");
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; mCardService keeps its last reference.
            mBound = false;
            Log.i(TAG, "Disconnected from bound service!");
        }
    };

    /**
     * Broadcast form: the message goes to every connected device.
     */
    private void SendGameMessage(GameMessage message) {
        SendGameMessage(message,null);
    }

    /**
     * Fills in the routing fields and hands the same message object to sendMessage once per
     * matching device, so it is serialised once per recipient. After the loop, RecipientId holds
     * the last matched device's id. When specialRecipient is given, only the device with that id
     * receives it.
     */
    private void SendGameMessage(GameMessage message,String specialRecipient) {

        if (message == null)
            return;

        // SenderId is always replaced by this device's id, whatever the caller set. An unknown id
        // goes out as an empty string.
        message.SenderId = GetOwnDeviceId();
        if (message.SenderId == GameSettings.DeviceId_Unknown)
            message.SenderId = "";

        for (int a=0; a < connectedDevices.size(); a++) {
            ConnectedDevice client = connectedDevices.get(a);

            // If specialRecipient is given, only send to it
            boolean sendMessage = true;
            // A blank specialRecipient counts as none, so the message goes to every device.
            if (specialRecipient != null && specialRecipient.trim().length() != 0) {
                if (specialRecipient.equals(client.getDeviceId()))
                    message.RecipientId = specialRecipient;
                else
                    sendMessage = false;
            }
            else {
                message.RecipientId = client.getDeviceId();
            }

            // A client's only peer is its host, so the recipient id also becomes HostId. The
            // host's Hello handling reads this field to learn its own id.
            if (sendMessage) {
                // For clients, RecipientId == HostId
                if (CurrentGameMode == GameMode_Client)
                    message.HostId = message.RecipientId;

                // sendMessage drops the message, with a toast outside standalone mode, when the
                // service is not connected.
                sendMessage(message);
            }
        }
    }

    /**
     * Must run after any SharedAreaLarger change, so CardMover's shared area matches
     * GetSharedAreaView. onCreate, ShuffleDeck and both settings paths in HandleIncomingMessage
     * call it.
     */
    private void RegisterNewSharedArea() {
        // Tell the CardMover which part of the screen should be considered shared card area
        GameSettings settings = GetGameSettings();

        TextView textView = txtRightBg;
        if (settings.SharedAreaLarger)
            textView = txtLeftBg;

        cardMover.RegisterSharedCardsArea(textView);
    }

    /**
     * Changes only the label texts. The view that acts as the shared area is chosen by
     * GetSharedAreaView and RegisterNewSharedArea, which read the same setting.
     */
    private void UpdateUIBasedOnSettings() {

        GameSettings settings = GetGameSettings();

        //  Modify the UI to reflect setting SharedAreaLargerSetting
        if (settings.SharedAreaLarger) {
            txtLeftArea.setText("Shared area");
            txtRightArea.setText("Private area");
        }
        else {
            txtRightArea.setText("Shared area");
            txtLeftArea.setText("Private area");
        }
    }


    // Detect and use real device id on settings in device_id tag
    private void FixOwnIdInScore() {
        // Runs once this device's real id is stored. If an entry with that id already exists, the
        // DeviceId_Unknown entry is dropped. Otherwise the unknown entry is renamed to the real id
        // and keeps its score. For example, entries {unknown: 7} with no own entry become {ownId:
        // 7}.
        GameSettings settings = GetGameSettings();
        if (settings == null)
            return;

        // Nothing can be merged until an id has been stored.
        String ownId = GetOwnDeviceId();
        if (ownId.equals(GameSettings.DeviceId_Unknown))
            return;

        // Load scores and remove/replace unknown ID
        ArrayList<ScoreObject> scores = ScoreObject.LoadFromSharedPreferences(this);
        ScoreObject unknownPlayer = null;
        ScoreObject ownIdPlayer = null;
        // When several entries share an id, the last one found is the one used.
        for (int a=0; a < scores.size(); a++) {
            ScoreObject player = scores.get(a);

            if (player.getPlayerId().equals(GameSettings.DeviceId_Unknown))
                unknownPlayer = player;

            if ((player.getPlayerId().equals(ownId)))
                ownIdPlayer = player;
        }

        boolean changed = false;

        if (ownIdPlayer != null) {
            // There is already a player with the device id, so delete the unknown player
            if (unknownPlayer != null) {
                scores.remove(unknownPlayer);
                changed = true;
            }
        }
        else {
            // Own id not found in scores. Replace unknown id player with "ownId" if found
            if (unknownPlayer != null) {
                unknownPlayer.setPlayerId(ownId);
                changed = true;
            }
        }

        if (changed == true)
            ScoreObject.SaveToSharedPreferences(this, scores);

    }

    // This is where most of the actual logic happens
    public void HandleIncomingMessage(GameMessage message) {

        // Handles one message in fixed stages and sends at most one response, to all connected
        // devices, at the end. The stages are: the recipient filter, handshake and control types,
        // card request and response, buzz, settings, then either a state change or scores, and
        // finally the display text.
        GameMessage response = null;

        // Discard message if not for me
        String ownId = GetOwnDeviceId();
        // Until this device knows its own id, every message is accepted, because the filter has
        // nothing to compare with. A null RecipientId is always accepted.
        if (!ownId.equals(GameSettings.DeviceId_Unknown)) {
            // My id was found from settings
            if (message.RecipientId != null && message.RecipientId.equals(ownId) == false)
                // Message is not for me
                return;
        }

        // Set when HelloReply has merged NewSettings field by field, so the general settings stage
        // below does not apply them a second time.
        boolean settingsHandled = false;

        // This chain covers handshake and control types. The chain starting at RequestCard is
        // separate, so each message is checked against both.
        if (message.MessageType.equals(GameMessage.MessageType_Hello)) {
            // Incoming hello
            if (CurrentGameMode == GameMode_Host) {
                // Only a host answers Hello. newHostId stays null when the host already has an id.
                String newHostId = null;

                GameSettings settings = GetGameSettings();

                // A host with no id takes the one the client addressed it by, from the client's
                // HostId. It saves that id and then renames its placeholder score entry.
                if (settings != null && (settings.OwnDeviceId == null ||
                        settings.OwnDeviceId.trim().length() == 0 ||
                        settings.OwnDeviceId.equals(GameSettings.DeviceId_Unknown))) {
                    // We don't have ID set in settings
                    // Use device id received from client
                    newHostId = message.HostId;
                    if (newHostId != null && newHostId.trim().length() > 0) {
                        settings.OwnDeviceId = newHostId;
                        settings.SaveToSharedPreferences(this);

                        // Attempt replacing unknown device id
                        FixOwnIdInScore();
                    }
                }

                // Play with client, send response
                response = new GameMessage();
                // SendGameMessage later replaces SenderId and RecipientId. The RecipientId the
                // client finally sees comes from connectedDevices, which is the id the host's link
                // uses for that client.
                response.MessageType = GameMessage.MessageType_HelloReply;
                // Set from client to make sure Hosts ID is not overwritten with client id
                response.RecipientId = message.SenderId;
                response.SenderId = newHostId;
                response.HostId = newHostId;
                // The host's full settings go out with the reply so the client adopts the same
                // layout and rules.
                response.NewSettings = GetGameSettings();

                response.StateChange = new GameStateChange();
                // Lets the client show the host's deck count immediately.
                response.StateChange.CurrentDeckSize = deck.getCardsLeft();

                // Initial shared cards
                List<View> allCards = findAllCardViews();
                // Collects every card view tagged as shared, with its position as a pair of
                // percentages, so a client that joins mid-game sees the same shared cards.
                List<SharedCard> sharedCards = new ArrayList<SharedCard>();

                View sharedArea = GetSharedAreaView();
                // Positions are measured against the room the card can move in. For example, area
                // left 100 and width 500, with card left 160 and width 100, gives
                // GetPercentage(60, 400). The client maps the value back with MultiplyByPercentage
                // against its own area's free range.
                int sharedAreaWidth = sharedArea.getWidth();
                int sharedAreaHeight = sharedArea.getHeight();
                int sharedAreaLeft = sharedArea.getLeft();
                int sharedAreaTop = sharedArea.getTop();

                for (int a=0; a < allCards.size(); a++) {
                    View cardView = allCards.get(a);
                    Object status = cardView.getTag(R.id.TagId_CardStatus);
                    // Reads the TagId_CardStatus tag without a null check. Every CreateNewCard
                    // call in this class passes sharedCard true, which sets that tag.
                    if (status.toString().equals(CardMover.CardStatus_Shared)) {
                        SharedCard newCard = new SharedCard();
                        newCard.CardName = cardView.getTag(R.id.TagId_CardString).toString();

                        int cardLeft = cardView.getLeft();
                        int cardTop = cardView.getTop();
                        int cardWidth = cardView.getWidth();

                        int cardLeftPerc = Utils.GetPercentage(cardLeft-sharedAreaLeft,sharedAreaWidth-cardWidth);
                        int cardTopPerc = Utils.GetPercentage(cardTop-sharedAreaTop,sharedAreaHeight-cardView.getHeight());

                        newCard.OffsetFromTop = cardTopPerc;
                        newCard.OffsetFromLeft = cardLeftPerc;
                        sharedCards.add(newCard);
                    }
                }

                // InitialSharedCards stays null when nothing is shared. The receiver checks for
                // null before looping.
                if (sharedCards.size() > 0)
                    response.StateChange.InitialSharedCards = sharedCards;

            }
        }
        else if (message.MessageType.equals(GameMessage.MessageType_HelloReply)) {

            // Response to hello (sent by this app)
            // Update settings with your OwnDeviceId that was sent back by host
            String newOwnId = message.RecipientId;
            // The client learns its own id from the reply's RecipientId, that is, the id the
            // host's link uses for it. Blank values and the unknown marker are ignored.
            if (newOwnId != null && newOwnId.trim().length() > 0 &&
                    newOwnId.equals(GameSettings.DeviceId_Unknown) == false) {
                // Store our own Id in settings if it's not set yet
                GameSettings settings = GetGameSettings();
                if (settings == null)
                    settings = GameSettings.LoadFromSharedPreferences(this);

                if (settings != null) {
                    // Here an id that is already stored is kept, so the first host reply fixes
                    // this device's id.
                    if (settings.OwnDeviceId == null || settings.OwnDeviceId.trim().length() == 0
                            || settings.OwnDeviceId.equals(GameSettings.DeviceId_Unknown)) {

                        settings.OwnDeviceId = newOwnId;
                        settings.SaveToSharedPreferences(this);
                        FixOwnIdInScore();
                    }

                    // Only fields that differ are copied, and only a SharedAreaLarger change
                    // triggers relabelling and re-registering. VibrateOnCardDrawn is not copied on
                    // this path.
                    if (message.NewSettings != null) {

                        boolean settingsUpdated = false;
                        boolean performLayoutChanges = false;
                        if (settings.SharedAreaLarger != message.NewSettings.SharedAreaLarger) {
                            settings.SharedAreaLarger = message.NewSettings.SharedAreaLarger;
                            settingsUpdated = true;
                            performLayoutChanges = true;
                        }

                        if (settings.CardsFaceDownOnDraw != message.NewSettings.CardsFaceDownOnDraw) {
                            settings.CardsFaceDownOnDraw = message.NewSettings.CardsFaceDownOnDraw;
                            settingsUpdated = true;
                        }
                        if (settings.NumberOfJokers != message.NewSettings.NumberOfJokers) {
                            settings.NumberOfJokers = message.NewSettings.NumberOfJokers;
                            settingsUpdated = true;
                        }

                        if (settings.AllowTakingOfSharedCards != message.NewSettings.AllowTakingOfSharedCards) {
                            settings.AllowTakingOfSharedCards = message.NewSettings.AllowTakingOfSharedCards;
                            settingsUpdated = true;
                        }

                        if (settings.AllowCardBackToDeck != message.NewSettings.AllowCardBackToDeck) {
                            settings.AllowCardBackToDeck = message.NewSettings.AllowCardBackToDeck;
                            settingsUpdated = true;
                        }

                        if (settingsUpdated == true) {
                            settings.SaveToSharedPreferences(this);
                            if (performLayoutChanges == true) {
                                UpdateUIBasedOnSettings();
                                RegisterNewSharedArea();
                            }
                        }

                        // Marks the settings as handled even when nothing differed, so the general
                        // block below cannot overwrite VibrateOnCardDrawn.
                        settingsHandled = true;
                    }
                }
            }
        }
        else if (message.MessageType.equals(GameMessage.MessageType_Poke))
            ShowToast("Poke!");
        else if (message.MessageType.equals(GameMessage.MessageType_StopMultiplayer)) {
            ConnectedPartyStoppedMultiplayer();
        } else if (message.MessageType.equals(GameMessage.MessageType_RequestAdShown)) {
            // Only a client obeys the host's ad request. When the ad closes, its onAdClosed skips
            // the shuffle because the mode is Client.
            if (CurrentGameMode == GameMode_Client) {
                // Show ad
                ShowAd();
            }
        }

        // A host serves cards from its own deck. RequestedCardsCount of 0 or less means one card,
        // sent in ResponseCard. A positive count fills ResponseCards instead.
        if (message.MessageType.equals(GameMessage.MessageType_RequestCard)) {
            if (CurrentGameMode == GameMode_Host) {

                if (message.RequestedCardsCount <= 0) {
                    Log.i(TAG,"Host: client requested single card");
                }

                // Request for card received. send card from deck
                response = new GameMessage();
                response.MessageType = GameMessage.MessageType_ResponseCard;
                // An empty deck still produces a reply, carrying only DisplayMessage and no
                // StateChange.
                if (deck.getCardsLeft() <= 0) {
                    // Deck is empty
                    response.DisplayMessage = "Deck empty!"; // Directly shown to connected party
                    Log.i(TAG, "Host: deck empty");
                }
                else {
                    BuzzForNotification();

                    if (message.RequestedCardsCount > 0) {
                        // Multiple cards requested
                        response.ResponseCards = new ArrayList<String>();
                        // Stops early when the deck runs out. With 3 cards left and 5 requested, 3
                        // are sent along with "Deck empty!".
                        for (int a=0; a < message.RequestedCardsCount; a++) {
                            response.ResponseCards.add(deck.draw().getStringValue());

                            if (deck.getCardsLeft() == 0) {
                                // Deck emptied. Don't send more cards.
                                response.DisplayMessage = "Deck empty!"; // Directly shown to connected party
                                break;
                            }
                        }

                        Log.i(TAG, "Host: game client received  " + response.ResponseCards + " cards");
                    }
                    else {
                        response.ResponseCard = deck.draw().getStringValue();
                        Log.i(TAG, "Host: game client card " + response.ResponseCard);
                    }

                    // Update deck info
                    response.StateChange = new GameStateChange();
                    // The reply's deck size updates the client's count, and the host updates its
                    // own display as well.
                    response.StateChange.CurrentDeckSize = deck.getCardsLeft();
                    ShowCurrentDeck(deck.getCardsLeft());
                }
            }
            else {
                ShowToast("Cant serve card in mode " + CurrentGameMode);
            }
        }
        else if (message.MessageType.equals(GameMessage.MessageType_ResponseCard)) {
            // Cards arrive as string values and are rebuilt with Card.fromStringValue.
            if (CurrentGameMode == GameMode_Client) {

                if (message.ResponseCards != null) {
                    // Received multiple cards
                    Log.i(TAG,"Client: received " + message.ResponseCards + " cards from host");
                    // A batch goes to the non-shared half, at the same staggered spots a host uses
                    // for its own batches. A sixth card or later gets a null location.
                    View placement = GetViewWhereToPlaceMultipleCards();
                    List<SharedCardLocation> cardLocations = GetMultipleTakenCardLocations();
                    GameSettings settings = GetGameSettings();

                    for (int a=0; a < message.ResponseCards.size(); a++) {
                        String cardString = message.ResponseCards.get(a);
                        Card card = Card.fromStringValue(cardString);
                        // With a null location, CreateNewCard places the card at the draw pile
                        // position.
                        SharedCardLocation location = a < cardLocations.size() ? cardLocations.get(a) : null;
                        ImageView newImage = CreateNewCard(card,ViewCompat.getElevation(placement)+1,
                                true,settings.AllowTakingOfSharedCards,
                                location,placement,
                                settings.CardsFaceDownOnDraw,false);
                        // CreateNewCard tags the card as shared. It is retagged Movable so that
                        // scans for shared cards skip it.
                        newImage.setTag(R.id.TagId_CardStatus,CardMover.CardStatus_Movable);
                        ViewCompat.setElevation(newImage,baseCardElevation+1);
                    }
                }
                else {
                    Log.i(TAG,"Client: received card from host");
                    // Received single card
                    Card card = Card.fromStringValue(message.ResponseCard);
                    // A single card starts on the draw pile at the pile's elevation, then drops to
                    // baseCardElevation.
                    float elevation = ViewCompat.getElevation(newCardPlaceHolder);
                    ImageView newImage = CreateNewCard(card,elevation);
                    newImage.setTag(R.id.TagId_CardStatus,CardMover.CardStatus_Movable);
                    ViewCompat.setElevation(newImage,baseCardElevation);
                }

                // Update deck info
                if (message.StateChange != null && message.StateChange.CurrentDeckSize >= 0)
                    ShowCurrentDeck(message.StateChange.CurrentDeckSize);
            }
        }

        // Buzz rides along with sync messages, so no separate notification message is needed.
        if (message.Buzz == true) {
            BuzzForNotification();
        }

        // The general settings path, used by GameSettingsChange and shuffle messages. It copies
        // every rule field, including VibrateOnCardDrawn, saves, then reapplies the layout.
        // OwnDeviceId keeps its local value.
        if (message.NewSettings != null && settingsHandled == false) {
            GameSettings settings = GetGameSettings();
            settings.SharedAreaLarger = message.NewSettings.SharedAreaLarger;
            settings.AllowTakingOfSharedCards = message.NewSettings.AllowTakingOfSharedCards;
            settings.AllowCardBackToDeck = message.NewSettings.AllowCardBackToDeck;
            settings.NumberOfJokers = message.NewSettings.NumberOfJokers;
            settings.VibrateOnCardDrawn = message.NewSettings.VibrateOnCardDrawn;
            settings.CardsFaceDownOnDraw = message.NewSettings.CardsFaceDownOnDraw;
            // No need to update own device id

            // Save
            settings.SaveToSharedPreferences(this);

            // Apply
            UpdateUIBasedOnSettings();
            RegisterNewSharedArea();
        }

        // Change state of shared cards
        if (message.StateChange != null) {

            // Only a client takes the deck size from a StateChange; a host's count comes from its
            // own deck. Negative sizes are ignored.
            if (CurrentGameMode == GameMode_Client) {
                if (message.StateChange.CurrentDeckSize >= 0)
                    //Update currentdecksize for client
                    ShowCurrentDeck(message.StateChange.CurrentDeckSize);
            }

            // Positions from the peer are read relative to the shared area as configured on this
            // device.
            View sharedArea = GetSharedAreaView();
            // At most one of moved, initial, added or removed is applied per message, in that
            // order of priority. The returned-to-deck and clear-cards steps below are independent
            // of this choice.
            if (message.StateChange.MovedSharedCard != null) {
                // Shared card moved
                View cardView = findCardView(message.StateChange.MovedSharedCard.CardName);
                // A move for a card that is not on this table produces a toast, and no card is
                // created.
                if (cardView != null)
                    SetSharedCardLocation(sharedArea,cardView, message.StateChange.MovedSharedCard);
                else
                    ShowToast("Could not find shared card " + message.StateChange.MovedSharedCard.CardName);
            }
            else if (message.StateChange.InitialSharedCards != null){
                // Initial game state
                for (int a=0; a < message.StateChange.InitialSharedCards.size(); a++) {
                    AddSharedCard(message.StateChange.InitialSharedCards.get(a));
                }
            }
            else if (message.StateChange.AddedSharedCard != null) {
                // Another card added to shared deck after initial setup
                AddSharedCard(message.StateChange.AddedSharedCard);
            }
            else if (message.StateChange.RemovedSharedCard != null) {
                // Card removed from shared area
                View cardView = findCardView(message.StateChange.RemovedSharedCard.CardName);
                if (cardView != null)
                    RemoveCardView(cardView);
            }

            // Every party removes the returned card's view. Only a host adds the card back to its
            // deck and builds a reply with the new size, which the final stage broadcasts.
            if (message.StateChange.CardReturnedToDeck != null) {
                View cardView = findCardView(message.StateChange.CardReturnedToDeck);
                if (cardView != null)
                    RemoveCardView(cardView);

                if (CurrentGameMode == GameMode_Host) {
                    Card card = Card.fromStringValue(message.StateChange.CardReturnedToDeck);
                    if (card != null) {
                        deck.add(card);
                        ShowCurrentDeck(deck.getCardsLeft());

                        response = new GameMessage();
                        response.MessageType = GameMessage.MessageType_GameStateChange;
                        response.StateChange = new GameStateChange();
                        response.StateChange.CurrentDeckSize = deck.getCardsLeft();
                    }
                }
            }

            // The host sends this after a shuffle, and every card view on this table is removed.
            if (message.StateChange.ClearCards == true) {
                // All cards destroyed
                RemoveAllCards();
            }

        }
        else if (message.Scores != null) {
            // Update scores that differ from the received .Scores object
            StringBuilder changedScores = new StringBuilder();

            // Scores are handled only when the message has no StateChange. Unknown players are
            // added, and any received score that differs from the stored one replaces it, higher
            // or lower. For example, stored 3 and received 5 gives 5; stored 5 and received 3
            // gives 3.
            ArrayList<ScoreObject> existingScores = ScoreObject.LoadFromSharedPreferences(this);
            int changedScoresCount = 0;

            for (int i = 0; i < message.Scores.size(); i++) {

                ScoreObject scoreNew = message.Scores.get(i);

                ScoreObject foundScore = null;
                for (int a = 0; a < existingScores.size(); a++) {
                    ScoreObject scoreExisting = existingScores.get(a);
                    if (scoreExisting.getPlayerId().equals(scoreNew.getPlayerId())) {
                        foundScore = scoreExisting;
                        break;
                    }
                }

                if (foundScore == null) {
                    if (changedScoresCount > 0)
                        changedScores.append("\n");
                    changedScoresCount ++;
                    // New players are listed as "name: score" and changed ones as "name score",
                    // one per line.
                    changedScores.append(scoreNew.getPlayerName() + ": " + scoreNew.getScoreString());

                    // Player does not exist, add it to player
                    existingScores.add(scoreNew);
                }
                else {
                    // Player found
                    if (foundScore.getScore() < scoreNew.getScore()) {
                        if (changedScoresCount > 0)
                            changedScores.append("\n");

                        changedScoresCount ++;

                        foundScore.setScore(scoreNew.getScore());
                        changedScores.append(scoreNew.getPlayerName() + " "+scoreNew.getScoreString());
                    }
                    else if (foundScore.getScore() > scoreNew.getScore()) {
                        if (changedScoresCount > 0)
                            changedScores.append("\n");

                        changedScoresCount ++;

                        foundScore.setScore(scoreNew.getScore());
                        changedScores.append(scoreNew.getPlayerName() + " "+scoreNew.getScoreString());
                    }
                }
            }

            // The list is saved only when something changed, and the changes are shown in a long
            // toast.
            if (changedScoresCount > 0) {
                // Save to storage
                ScoreObject.SaveToSharedPreferences(this, existingScores);
                ShowToast(changedScores.toString(),false);
            }
            else {
                ShowToast("Received " + message.Scores.size() + " scores, but no changes detected.");
            }
        }

        // Display text such as "Deck empty!" or "Deck shuffled" is shown after all other
        // processing.
        if (message.DisplayMessage != null) {
            // Server response available
            ShowToast(message.DisplayMessage);
        }

        // If response message created, send it to all connected clients
        if (response != null)
            SendGameMessage(response);
    }

    /**
     * The card list is collected before any view is removed, and each view then goes through
     * RemoveCardView.
     */
    private void RemoveAllCards() {
        List<View> cards = findAllCardViews();
        for (int a=0; a < cards.size(); a++) {
            View cardV = cards.get(a);
            RemoveCardView(cardV);
        }
    }

    /**
     * Rebuilds a card a peer placed on its shared area. The peer's percentages become CardX and
     * CardY. The card is created as shared, movable only if AllowTakingOfSharedCards is set, and
     * face down and sideways as sent.
     */
    private void AddSharedCard(SharedCard newCard) {

        Card card = Card.fromStringValue(newCard.CardName);
        SharedCardLocation sharedLocation = new SharedCardLocation();
        View sharedCardsArea = GetSharedAreaView();
        sharedLocation.CardX = newCard.OffsetFromLeft;
        sharedLocation.CardY = newCard.OffsetFromTop;

        GameSettings settings = GetGameSettings();

        // Placed two above the shared background so it sits on top of the area.
        CreateNewCard(card,ViewCompat.getElevation(sharedCardsArea)+2,
                true,settings.AllowTakingOfSharedCards,
                sharedLocation,sharedCardsArea,
                newCard.FaceDown, newCard.Sideways);
    }

    /**
     * Applies a peer's move. The percentages are scaled back over the area's free width and
     * height, which is area size minus card size, the same range the sender gave GetPercentage.
     * The card is then pinned to the main layout's top-left through margins.
     */
    private void SetSharedCardLocation(View sharedCardsArea, View cardView, SharedCard card) {

        // Calculate location
        int cardWidth = cardView.getWidth();
        int cardHeight = cardView.getHeight();
        int areaWidth = sharedCardsArea.getWidth() - cardWidth;
        int areaHeight = sharedCardsArea.getHeight() - cardHeight;

        int leftMargin = Utils.MultiplyByPercentage(card.OffsetFromLeft, areaWidth);
        int topMargin = Utils.MultiplyByPercentage(card.OffsetFromTop, areaHeight);

        // Apply margin to cards natural position
        int cardLeft = sharedCardsArea.getLeft() + leftMargin;
        int cardTop = sharedCardsArea.getTop() + topMargin;

        ConstraintLayout.LayoutParams layout = new ConstraintLayout.LayoutParams(cardWidth, cardHeight);
        layout.leftToLeft = mainLayout.getId();
        layout.topToTop = mainLayout.getId();
        layout.leftMargin = cardLeft;
        layout.topMargin = cardTop;
        layout.rightMargin = 0;
        layout.bottomMargin = 0;

        // Replaces the layout params outright, so any earlier constraints on the card are dropped.
        cardView.setLayoutParams(layout);

        // Update sideways
        if (card.Sideways)
            cardView.setRotation(90);
        else
            cardView.setRotation(0);

        // Update face down state
        ImageView cardImageView = (ImageView)cardView;
        if (cardImageView != null) {
            if (card.FaceDown == true)
                cardImageView.setImageResource(R.drawable.cardback);
            else
                cardImageView.setImageResource(GetCardPicture(Card.fromStringValue(card.CardName)));
        }

        // Restacks the elevations of all cards around the moved card at its new corner, starting
        // from baseCardElevation.
        List<View> allCard = Utils.GetAllCardViews(mainLayout);
        Utils.SetCardElevationAfterMovementStopped(cardView,allCard,baseCardElevation, cardLeft, cardTop);
    }

    /**
     * Called for STATE_CONNECTED and MESSAGE_DEVICE_NAME. An id already in the list is ignored, so
     * a peer reported by both events is added once. A client sends Hello only for a newly added
     * device.
     */
    public void AddConnectedDevice(String id, String name) {
        // Check that id was not there already
        boolean deviceChecked = false;
        for (int a=0; a < connectedDevices.size(); a++) {
            ConnectedDevice existingDevice = connectedDevices.get(a);
            if (existingDevice.getDeviceId().equals(id)) {
                deviceChecked = true;
                break;
            }
        }

        if (deviceChecked == false) {
            ConnectedDevice device = new ConnectedDevice();
            device.setDeviceId(id);
            device.setDeviceName(name);
            connectedDevices.add(device);

            // If in client mode, send hello message to host
            if (CurrentGameMode == GameMode_Client) {
                // The Hello has no payload. SendGameMessage adds SenderId and, on a client, HostId
                // equal to this id, which a host without an id adopts as its own.
                GameMessage msg = new GameMessage();
                msg.MessageType = GameMessage.MessageType_Hello;
                msg.RecipientId = id;
                SendGameMessage(msg);
            }
        }
    }

    /**
     * Removes the first device with this id; unknown ids are ignored. Neither the mode nor
     * IsCurrentlyConnected changes here.
     */
    public void RemoveConnectedDevice(String id) {
        // Remove the device with the given id from list
        ConnectedDevice toBeRemoved = null;
        for (int a=0; a < connectedDevices.size(); a++) {
            ConnectedDevice device = connectedDevices.get(a);
            if (device.getDeviceId().equals(id)) {
                toBeRemoved = device;
                break;
            }
        }
        if (toBeRemoved != null) {
            connectedDevices.remove(toBeRemoved);
        }
    }

    /*
    * This is the handler that will manage the connection and send and receive messages
    */
    private final Handler mHandler = new Handler(this);
    /**
     * Runs on the main thread, because mHandler was created with the looper of the thread that
     * built the activity, so views can be changed directly. It returns true for every message.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Constants.MESSAGE_STATE_CHANGE:
                // Connection state changed; arg1 holds the new service state
                switch (msg.arg1){
                    // Listening for incoming connections counts as not connected.
                    case BluetoothCardService.STATE_NONE:
                    case BluetoothCardService.STATE_LISTEN:
                        setStatusString("Not connected");
                        IsCurrentlyConnected = false;
                        break;
                    case BluetoothCardService.STATE_CONNECTING:
                        setStatusString("Connecting...");
                        IsCurrentlyConnected = false;
                        break;

                    case BluetoothCardService.STATE_CONNECTED:

                        // The service puts the peer's name and id in the message bundle. The id
                        // becomes the key for this peer in connectedDevices and in score entries.
                        String deviceName = msg.getData().getString(Constants.DEVICE_NAME);
                        String deviceId = msg.getData().getString(Constants.DEVICE_ID);
                        setStatus("Connected to " + deviceName);
                        AddConnectedDevice(deviceId,deviceName);
                        IsCurrentlyConnected = true;

                        // A standalone device that is connected to becomes host automatically. A
                        // client stays a client.
                        if (CurrentGameMode == GameMode_Standalone) {
                            // A client connected to this device, so become host
                            CurrentGameMode = GameMode_Host;
                        }
                        break;
                }

                break;

            // msg.arg1 is the number of valid bytes in the buffer. The String constructor decodes
            // with the platform default charset, which matches getBytes() in sendMessage.
            case Constants.MESSAGE_READ:
                // Message read from the connection
                byte[] readBuf = (byte[])msg.obj;

                // Construct a string out of the byte buffer
                String readMessage = new String(readBuf,0,msg.arg1);

                // Handle game messages
                if (readMessage != null && readMessage.length() > 0) {
                    // Deserialize
                    GameMessage gameMessage = GameMessage.FromJson(readMessage);
                    // Set sender id
                    gameMessage.SenderId = msg.getData().getString(Constants.DEVICE_ID);
                    // SenderId is taken from the link, not from the JSON, so HandleIncomingMessage
                    // sees the id of the device the bytes came from.
                    HandleIncomingMessage(gameMessage);
                }
                break;

            // A second route by which a peer is registered. AddConnectedDevice filters out
            // duplicates.
            case Constants.MESSAGE_DEVICE_NAME:
                // Connected device name received
                String deviceNameDeviceList  = msg.getData().getString(Constants.DEVICE_NAME);
                String deviceIdDeviceList  = msg.getData().getString(Constants.DEVICE_ID);
                AddConnectedDevice(deviceIdDeviceList,deviceNameDeviceList);
                Toast.makeText(this,"Connected to "+deviceNameDeviceList,Toast.LENGTH_SHORT).show();
                break;

            case Constants.MESSAGE_TOAST:
                // Toast from the service
                Bundle msgBundle = msg.getData();

                // The service marks failed connection attempts with a ConnectFailed extra. That
                // resets the mode and menu before the toast is shown.
                boolean connectionFailed  = msgBundle.getBoolean("ConnectFailed", false);
                if (connectionFailed) {
                    // Set normal mode
                    CurrentGameMode = GameMode_Standalone;
                    ShowOrHideMultiplayer(false);
                }

                Toast.makeText(this,msgBundle.getString(Constants.TOAST),Toast.LENGTH_SHORT).show();
                break;

            // Only the peer list is updated here.
            case Constants.MESSAGE_CONNECTTION_LOST:
                // Device disconnected
                String removedDeviceId  = msg.getData().getString(Constants.DEVICE_ID);
                RemoveConnectedDevice(removedDeviceId);

                Toast.makeText(this,msg.getData().getString(Constants.TOAST),Toast.LENGTH_SHORT).show();

                break;
        }
        return true;
    }

    /**
     * Routes results by request code. Device picking, Bluetooth enabling, settings and scores each
     * have their own branch.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");

        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                Log.i(TAG, "REQUEST_CONNECT_DEVICE_SECURE");

                // when DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(TAG, "resultCode == Activity.RESULT_OK");

                    // Cards from an earlier game are cleared before connecting, since the host
                    // sends its own shared cards in HelloReply.
                    RemoveAllCards();
                    connectDevice(data,true);
                }
                else {
                    // Cancelling the device picker undoes the Client mode set in
                    // JoinGameButtonPressed.
                    CurrentGameMode = GameMode_Standalone;
                    ShowOrHideMultiplayer(false);
                }
                break;

            case REQUEST_CONNECT_DEVICE_INSECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Remove old cards and connect to other device
                    RemoveAllCards();
                    connectDevice(data,false);
                }
                else {
                    CurrentGameMode = GameMode_Standalone;
                    ShowOrHideMultiplayer(false);
                }
                break;

            case REQUEST_ENABLE_BT:
                // User attempted to enable Bluetooth
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now on, so the service can be started and bound.
                    setupCardService();
                }
                else {
                    Log.d(TAG, "BT not enabled");
                    // A refusal disables all three multiplayer items, when the menu exists, and
                    // pins the mode to standalone.
                    if (myMenu != null) {
                        MenuItem item;
                        item = myMenu.findItem(R.id.mnuStopMultiplayer);
                        item.setEnabled(false);
                        item = myMenu.findItem(R.id.mnuJoinGame);
                        item.setEnabled(false);
                        item = myMenu.findItem(R.id.mnuHostGame);
                        item.setEnabled(false);
                        IsCurrentlyConnected = false;
                        CurrentGameMode = GameMode_Standalone;
                    }
                    Toast.makeText(this, R.string.bt_not_enabled, Toast.LENGTH_SHORT).show();
                }
                break;

            // The settings and score screens request a broadcast with a boolean extra. A null
            // result Intent means no broadcast.
            case REQUEST_SETTINGS:
                if (data != null) {
                    boolean publish = data.getBooleanExtra("PublishSettings",false);
                    if (publish)
                        PublishSettingsToOtherParties();
                }
                break;

            case REQUEST_SCORE:
                if (data != null) {
                    boolean publish = data.getBooleanExtra("PublishScore",false);
                    if (publish)
                        PublishScoreToOtherParties();
                }
                break;
        }
    }

    /**
     * Looks up the remote device from the address the picker returned. If the service is not bound
     * yet, this only requests binding and skips the connect, because mCardService is still null.
     */
    private void connectDevice(Intent data, boolean secure) {
        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

        if (!mBound)
            bindCardService();

        if (mCardService != null) {
            BluetoothDevice device = mCardService.getBTAdapter().getRemoteDevice(address);
            Log.i(TAG, "Connecting to device " + device.getName());

            mCardService.connect(device,secure);
        }
    }

    /**
     * The three take buttons all go through TakeCards. GetMultipleTakenCardLocations prepares five
     * positions per batch.
     */
    public void Take5ButtonPressed(View view) {
        TakeCards(5);
    }

    public void Take2ButtonPressed(View view) {
        TakeCards(2);
    }

    public void Take1ButtonPressed(View view) {
        TakeCards(1);
    }

    /**
     * Returns whichever background is not the shared area, so freshly drawn batches land on the
     * private side.
     */
    private View GetViewWhereToPlaceMultipleCards() {
        View sharedCardArea = GetSharedAreaView();
        // Place taken cards in the non-shared side of the screen
        View returnableView;
        if (sharedCardArea == txtLeftBg)
            returnableView = txtRightBg;
        else
            returnableView = txtLeftBg;

        return returnableView;
    }

    /**
     * Position in percent of the area's free range, which CreateNewCard scales with
     * Utils.MultiplyByPercentage.
     */
    private class SharedCardLocation {
        public int CardX;
        public int CardY;
    }

    /**
     * Always returns five positions and advances _multipleCardOffset so the next batch is shifted.
     * On the right half it makes a column at x = 20 + offset, y = 5, 15, 25, 35, 45, moving right
     * by 10 per batch. On the left half it makes a row at x = 5 to 45, y = 5 + offset, moving down
     * by 7. For example, the second left-half batch gets y = 12.
     */
    private List<SharedCardLocation> GetMultipleTakenCardLocations() {

        // Find a suiting location for the 5 cards
        List<SharedCardLocation> cardLocations = new ArrayList<SharedCardLocation>();

        if (GetSharedAreaView() == txtLeftBg) {
            // Use right area
            for (int a = 0; a < 5; a++) {
                SharedCardLocation location = new SharedCardLocation();
                location.CardX = 20 + _multipleCardOffset;
                location.CardY = 5 + (a * 10);
                cardLocations.add(location);
            }
            _multipleCardOffset += 10;
        }
        else {
            // Use left area
            for (int a = 0; a < 5; a++) {
                SharedCardLocation location = new SharedCardLocation();
                location.CardX = 5 + (a * 10);
                location.CardY = 5 + _multipleCardOffset;
                cardLocations.add(location);
            }
            _multipleCardOffset += 7;
        }

        return cardLocations;
    }

    /**
     * Standalone and host draw locally. A client only sends a request with the count and places
     * the cards when ResponseCard arrives.
     */
    private void TakeCards(int cardCount) {

        List<Card> newCards = new ArrayList<Card>();

        if (CurrentGameMode == GameMode_Standalone || CurrentGameMode == GameMode_Host) {

            // With an empty deck this returns silently. A deck that runs out part way shows "Deck
            // empty" and still places the cards drawn so far.
            if (deck.getCardsLeft() == 0)
                return;

            for (int a=0; a < cardCount; a++) {
                if (deck.getCardsLeft() <= 0) {
                    ShowToast("Deck empty", false);
                    break;
                }
                Card card =  deck.draw();
                newCards.add(card);
            }

            View placement = GetViewWhereToPlaceMultipleCards();
            List<SharedCardLocation> cardLocations = GetMultipleTakenCardLocations();

            GameSettings settings = GetGameSettings();

            for (int a=0; a <newCards.size(); a++) {

                Card card = newCards.get(a);
                // Each card is created at the next prepared location, face down when
                // CardsFaceDownOnDraw is set, and then retagged Movable.
                ImageView newImage = CreateNewCard(card,ViewCompat.getElevation(placement)+1,
                        true,settings.AllowTakingOfSharedCards,
                        cardLocations.get(a), placement,settings.CardsFaceDownOnDraw,false);
                newImage.setTag(R.id.TagId_CardStatus,CardMover.CardStatus_Movable);

                if (settings.CardsFaceDownOnDraw)
                    newImage.setTag(R.id.TagId_FaceDown, "true");
            }

            // A host tells its clients the new deck size. Buzz also makes them vibrate if their
            // own setting allows it.
            if (CurrentGameMode == GameMode_Host) {
                // Send synchronization message
                GameMessage message = new GameMessage();
                message.MessageType = GameMessage.MessageType_GameStateChange;
                message.StateChange = new GameStateChange();
                message.StateChange.CurrentDeckSize = deck.getCardsLeft();
                message.Buzz = true;    // Saves a sync message

                SendGameMessage(message);
            }

            ShowCurrentDeck(deck.getCardsLeft());

        }
        else if (CurrentGameMode == GameMode_Client) {
            // Request card from host
            GameMessage msg = new GameMessage();
            msg.MessageType = GameMessage.MessageType_RequestCard;
            msg.RequestedCardsCount = cardCount;
            SendGameMessage(msg);
            Log.i(TAG,"Client: requesting " + cardCount + " cards");
        }
    }

    /**
     * A host first asks its clients to show an ad, then shows its own, and the shuffle waits for
     * onAdClosed. When no ad is loaded, only a toast appears and CurrentlyShowingAd stays false,
     * so no deferred shuffle follows.
     */
    private void ShowAd() {

        if (mInterstitialAd.isLoaded()) {

            if (CurrentGameMode == GameMode_Host) {
                // Send message to other device that we show an ad now
                GameMessage msg = new GameMessage();
                msg.MessageType = GameMessage.MessageType_RequestAdShown;
                msg.ShowAdvert = true;

                SendGameMessage(msg);
            }

            ShowToast("Showing Ad");
            CurrentlyShowingAd = true;
            mInterstitialAd.show();
        } else {
            ShowToast("Problem loading ad.");
            Log.d(TAG, "The interstitial wasn't loaded yet.");
        }
    }

    public void TestAdButtonPressed(View view) {
        ShowAd();
    }

    /**
     * From standalone, this becomes host, asks for discoverability and starts listening unless the
     * service is already listening. As an unconnected host, it only asks for discoverability
     * again. A client gets no reaction.
     */
    public void HostGameButtonPressed(View view) {

        // If in standalone mode, become host
        if (CurrentGameMode == GameMode_Standalone) {

            ensureDiscoverable();

            CurrentGameMode = GameMode_Host;
            if (mCardService != null) {
                // If the service is not bound yet, the mode still becomes Host but no listening is
                // started here.
                if (mCardService.getState() != BluetoothCardService.STATE_LISTEN) {
                    // Listen to clients
                    mCardService.start();
                }
            }
        }
        else if (CurrentGameMode == GameMode_Host) {
            if (IsCurrentlyConnected == false)
                ensureDiscoverable();
        }
    }

    /**
     * Works from standalone or client; a host only gets a toast. The service is started if idle,
     * and then the device picker opens. Its result returns as REQUEST_CONNECT_DEVICE_SECURE.
     */
    public void JoinGameButtonPressed(View view) {

        if (CurrentGameMode == GameMode_Standalone) {
            // Don't announce that this device is discoverable
            if (mCardService != null) {
                int state = mCardService.getState();
                if (state == BluetoothCardService.STATE_NONE || state == BluetoothCardService.STATE_LISTEN)
                    mCardService.start();
            }
            // Launch the DeviceListActivity to see devices and do scan
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
            // The mode switches to client before any device is chosen. onActivityResult reverts it
            // if the picker is cancelled.
            CurrentGameMode = GameMode_Client;
        }
        else if (CurrentGameMode == GameMode_Client) {
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
        }
        else
            ShowToast("Cannot join game in this mode.");
    }

    /**
     * The low-level write. The JSON text from GameMessage.ToJson is encoded with the default
     * charset and handed to the service as a single write. When not connected, the message is
     * dropped. It relies on mCardService having been set by mConnection.
     */
    private void sendMessage(GameMessage msg) {
        // Check that we're actually connected before trying anything
        if (mCardService.getState() != BluetoothCardService.STATE_CONNECTED) {

            if (CurrentGameMode != GameMode_Standalone)
                Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            else {
                // Does not matter if we're not connected, because we're in standalone state
            }
            return;
        }

        // Check that there's actually something to send
        if (msg != null) {
            // Get the message bytes and tell the BluetoothCardService to write
            String serializedMessage = msg.ToJson();

            if (serializedMessage.length() > 0) {
                byte[] send = serializedMessage.getBytes();
                mCardService.write(send);
            }
        }
    }

    public void SendMessageButtonPressed(View view) {
    }

    // Make this device discoverable when hosting
    private void ensureDiscoverable() {

        // 300 = should be discoverable for 5 minutes
        int discoveryTimeout = 300;

        // Asks the system for discoverability only when the adapter is not already connectable and
        // discoverable, passing the timeout as the duration extra. Both branches set the status to
        // "Hosting.".
        if (BluetoothAdapter.getDefaultAdapter().getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {

            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                    discoveryTimeout);
            startActivity(discoverableIntent);

            ShowToast("Ready to receive clients");
            txtStatus.setText("Hosting.");
        }
        else {
            txtStatus.setText("Hosting.");
        }
    }

    /**
     * Short form used for single draws: a movable card tagged shared, placed at the draw pile.
     * Callers retag it Movable afterwards.
     */
    private ImageView CreateNewCard(Card card, float elevation) {
        return CreateNewCard(card,elevation,true,true);
    }

    private ImageView CreateNewCard(Card card, float elevation, boolean sharedCard, boolean allowMove) {

        return CreateNewCard(card,elevation,sharedCard,allowMove,null,null,false,false);
    }

    /**
     * Builds a card ImageView, tagging it with its string value, status, face state and rotation.
     * It gets the draw pile's size and is placed either on the pile or at a percentage location
     * inside sharedCardsArea. The view is then added to mainLayout and all elevations are
     * restacked. The face and rotation tags are the strings "true" or "false", which CardShared,
     * SharedCardMoved and CardTapped compare against.
     */
    private ImageView CreateNewCard(Card card, float elevation, boolean sharedCard,
                                    boolean allowMove, SharedCardLocation sharedCardPosition,
                                    View sharedCardsArea, boolean isFacedown, boolean rotate)
    {
        ImageView newImage = new ImageView(this);
        newImage.setTag(R.id.TagId_CardString, card.getStringValue());
        if (sharedCard)
            newImage.setTag(R.id.TagId_CardStatus, CardMover.CardStatus_Shared);

        if (isFacedown)
            newImage.setTag(R.id.TagId_FaceDown,"true");
        else
            newImage.setTag(R.id.TagId_FaceDown,"false");

        if (rotate)
            newImage.setTag(R.id.TagId_Rotated,"true");
        else
            newImage.setTag(R.id.TagId_Rotated,"false");

        // findCardView uses TagId_IsCard to tell card views from the other children of mainLayout.
        newImage.setTag(R.id.TagId_IsCard, true);
        // Set facedown or regular
        if (isFacedown)
            newImage.setImageResource(R.drawable.cardback);
        else
            newImage.setImageResource(GetCardPicture(card));

        newImage.setId(View.generateViewId());

        int width = txtPlaceholder.getWidth();
        int height = txtPlaceholder.getHeight();

        // Start the image in the middle of the deck to give feeling
        // of getting the image from the deck
        float x = newCardPlaceHolder.getLeft();
        float y = newCardPlaceHolder.getTop();

        // Compute actual location
        if (sharedCardPosition != null) {
            // When only a location is given, the area defaults to the current shared area.
            if (sharedCardsArea == null)
                sharedCardsArea = GetSharedAreaView();

            int areaLeft = sharedCardsArea.getLeft();
            int areaTop = sharedCardsArea.getTop();

            // The free range is area size minus card size, the same range the sender's
            // GetPercentage used for the percentage.
            int areaWidth = sharedCardsArea.getWidth() - width;
            int areaHeight = sharedCardsArea.getHeight() - height;

            int leftMargin = Utils.MultiplyByPercentage(sharedCardPosition.CardX, areaWidth);
            int topMargin = Utils.MultiplyByPercentage(sharedCardPosition.CardY, areaHeight);

            x = areaLeft + leftMargin;
            y = areaTop + topMargin;
        }

        // The position becomes absolute left and top margins from the main layout's corner: the
        // area's own left or top plus the scaled offset.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(width, height);
        layoutParams.leftToLeft = mainLayout.getId();
        layoutParams.topToTop = mainLayout.getId();
        layoutParams.leftMargin = (int)x;
        layoutParams.topMargin = (int)y;
        layoutParams.rightMargin = 0;
        layoutParams.bottomMargin = 0;

        newImage.setLayoutParams(layoutParams);

        // Set the elevation
        ViewCompat.setElevation(newImage,elevation);

        // Alter views
        mainLayout.addView(newImage);
        // Movement depends on allowMove. The batch and shared-card paths pass
        // AllowTakingOfSharedCards, and the single-card path passes true.
        if (allowMove)
            newImage.setOnTouchListener(cardMover);

        if (rotate)
            newImage.setRotation(90);


        // Restacks all card elevations around the new card at its starting corner.
        List<View> allCards = findAllCardViews();
        Utils.SetCardElevationAfterMovementStopped(newImage,allCards,baseCardElevation,(int)x,(int)y);

        return newImage;
    }

    /**
     * Standalone and host draw one card onto the draw pile, and a host then syncs the deck size
     * with a buzz. A client sends RequestCard without a count, so the host serves a single card.
     */
    public void DrawNewCardFromDeck(View view) {

        if (CurrentGameMode == GameMode_Standalone || CurrentGameMode == GameMode_Host) {

            if (deck.getCardsLeft() <= 0) {
                ShowToast("Deck empty", false);
                return;
            }

            Card card = deck.draw();
            // The card starts at the elevation of the view passed in and is set back to it after
            // CreateNewCard has restacked.
            float deckElevation = ViewCompat.getElevation(view);
            ImageView cardView = CreateNewCard(card,deckElevation);
            cardView.setTag(R.id.TagId_CardStatus,CardMover.CardStatus_Movable);

            ShowCurrentDeck(deck.getCardsLeft());
            ViewCompat.setElevation(cardView, deckElevation);

            if (CurrentGameMode == GameMode_Host) {
                // Send deck size synchronization message to client
                GameMessage msg = new GameMessage();
                msg.MessageType = GameMessage.MessageType_GameStateChange;
                msg.StateChange = new GameStateChange();
                msg.StateChange.CurrentDeckSize = deck.getCardsLeft();
                msg.Buzz = true;
                SendGameMessage(msg);
            }

        }
        else if (CurrentGameMode == GameMode_Client) {
            // Request card from host
            GameMessage msg = new GameMessage();
            msg.MessageType = GameMessage.MessageType_RequestCard;
            SendGameMessage(msg);
            Log.i(TAG,"Client: requesting message");
        }
    }

    /**
     * Returns the card views that Utils finds among mainLayout's children.
     */
    private List<View> findAllCardViews() {
        return Utils.GetAllCardViews(mainLayout);
    }

    /**
     * Linear search over mainLayout's direct children for a view marked TagId_IsCard whose card
     * string matches. It returns the first match, or null if none matches.
     */
    private View findCardView(String cardString) {
        for (int a=0; a < mainLayout.getChildCount(); a++) {
            View v = mainLayout.getChildAt(a);
            if (v != null && v.getTag(R.id.TagId_IsCard) != null) {
                if (v.getTag(R.id.TagId_CardString).toString().equals(cardString))
                    return v;
            }
        }
        return null;
    }

    /**
     * Counts the shuffle, then either shows an ad, with the shuffle deferred to onAdClosed, or
     * shuffles at once. Clients do nothing here.
     */
    public void CallShuffleDeck(View view){
        if (CurrentGameMode == GameMode_Host || CurrentGameMode == GameMode_Standalone) {

            IncrementShuffleCounter();

            if (UseAds && IsItTimeForAnAd() && mInterstitialAd.isLoaded())
                ShowAd();
            else
                ShuffleDeck();
        }
    }

    /**
     * Clears the whole table, shuffles the deck and reapplies the layout settings. A connected
     * host then broadcasts ClearCards with the new deck size and its current settings so clients
     * match.
     */
    public void ShuffleDeck(){
        // Reset in every mode so the next batch starts at the first positions.
        _multipleCardOffset = 0;

        if (CurrentGameMode == GameMode_Host || CurrentGameMode == GameMode_Standalone) {
            // Remove all cards from the table
            List<View> allCards = findAllCardViews();
            for (int a=0; a < allCards.size(); a++) {
                View v = allCards.get(a);
                RemoveCardView(v);
            }

            //Shuffle our local deck
            deck.Shuffle();

            // Show card count in place holder UI
            ShowCurrentDeck(deck.getCardsLeft());

            UpdateUIBasedOnSettings();
            // Redefine which part of the screen is the shared area
            RegisterNewSharedArea();

            if (CurrentGameMode == GameMode_Host && IsCurrentlyConnected) {
                // Send shuffle message to client (==synchronize)
                GameMessage msg = new GameMessage();
                msg.MessageType = GameMessage.MessageType_GameStateChange;
                msg.StateChange = new GameStateChange();
                msg.DisplayMessage = "Deck shuffled";
                // Receivers apply the settings before ClearCards, so one message both reconfigures
                // and clears their table.
                msg.StateChange.ClearCards = true;
                msg.StateChange.CurrentDeckSize = deck.getCardsLeft();
                msg.NewSettings = GetGameSettings();

                SendGameMessage(msg);
            }
        }
        else if (CurrentGameMode == GameMode_Client) {
            // In client mode it's not possible to shuffle the deck
            // Display the shuffle message on screen
            ShowToast("Only host can shuffle deck!");
        }
    }

    /**
     * The deck count is shown as the draw pile placeholder's text.
     */
    private void ShowCurrentDeck(int cardsLeft){
        newCardPlaceHolder.setText("" + cardsLeft);
    }

    /**
     * Maps a suit and rank from 1 to 13 to a drawable. Any other combination falls back to ic_h1,
     * and every joker uses the same image.
     */
    private int GetCardPicture(Card card) {

        int picture = R.drawable.ic_h1;
        if (card.getSuit() == Card.Suit.CLUB) {
            if (card.getRank() == 1)
                picture = R.drawable.ic_c1;
            if (card.getRank() == 2)
                picture = R.drawable.ic_c2;
            if (card.getRank() == 3)
                picture = R.drawable.ic_c3;
            if (card.getRank() == 4)
                picture = R.drawable.ic_c4;
            if (card.getRank() == 5)
                picture = R.drawable.ic_c5;
            if (card.getRank() == 6)
                picture = R.drawable.ic_c6;
            if (card.getRank() == 7)
                picture = R.drawable.ic_c7;
            if (card.getRank() == 8)
                picture = R.drawable.ic_c8;
            if (card.getRank() == 9)
                picture = R.drawable.ic_c9;
            if (card.getRank() == 10)
                picture = R.drawable.ic_ct;
            if (card.getRank() == 11)
                picture = R.drawable.ic_cj;
            if (card.getRank() == 12)
                picture = R.drawable.ic_cq;
            if (card.getRank() == 13)
                picture = R.drawable.ic_ck;

        } else if (card.getSuit() == Card.Suit.DIAMOND) {
            if (card.getRank() == 1)
                picture = R.drawable.ic_d1;
            if (card.getRank() == 2)
                picture = R.drawable.ic_d2;
            if (card.getRank() == 3)
                picture = R.drawable.ic_d3;
            if (card.getRank() == 4)
                picture = R.drawable.ic_d4;
            if (card.getRank() == 5)
                picture = R.drawable.ic_d5;
            if (card.getRank() == 6)
                picture = R.drawable.ic_d6;
            if (card.getRank() == 7)
                picture = R.drawable.ic_d7;
            if (card.getRank() == 8)
                picture = R.drawable.ic_d8;
            if (card.getRank() == 9)
                picture = R.drawable.ic_d9;
            if (card.getRank() == 10)
                picture = R.drawable.ic_dt;
            if (card.getRank() == 11)
                picture = R.drawable.ic_dj;
            if (card.getRank() == 12)
                picture = R.drawable.ic_dq;
            if (card.getRank() == 13)
                picture = R.drawable.ic_dk;

        } else if (card.getSuit() == Card.Suit.HEART) {
            if (card.getRank() == 1)
                picture = R.drawable.ic_h1;
            if (card.getRank() == 2)
                picture = R.drawable.ic_h2;
            if (card.getRank() == 3)
                picture = R.drawable.ic_h3;
            if (card.getRank() == 4)
                picture = R.drawable.ic_h4;
            if (card.getRank() == 5)
                picture = R.drawable.ic_h5;
            if (card.getRank() == 6)
                picture = R.drawable.ic_h6;
            if (card.getRank() == 7)
                picture = R.drawable.ic_h7;
            if (card.getRank() == 8)
                picture = R.drawable.ic_h8;
            if (card.getRank() == 9)
                picture = R.drawable.ic_h9;
            if (card.getRank() == 10)
                picture = R.drawable.ic_ht;
            if (card.getRank() == 11)
                picture = R.drawable.ic_hj;
            if (card.getRank() == 12)
                picture = R.drawable.ic_hq;
            if (card.getRank() == 13)
                picture = R.drawable.ic_hk;

        } else if (card.getSuit() == Card.Suit.SPADE) {
            if (card.getRank() == 1)
                picture = R.drawable.ic_s1;
            if (card.getRank() == 2)
                picture = R.drawable.ic_s2;
            if (card.getRank() == 3)
                picture = R.drawable.ic_s3;
            if (card.getRank() == 4)
                picture = R.drawable.ic_s4;
            if (card.getRank() == 5)
                picture = R.drawable.ic_s5;
            if (card.getRank() == 6)
                picture = R.drawable.ic_s6;
            if (card.getRank() == 7)
                picture = R.drawable.ic_s7;
            if (card.getRank() == 8)
                picture = R.drawable.ic_s8;
            if (card.getRank() == 9)
                picture = R.drawable.ic_s9;
            if (card.getRank() == 10)
                picture = R.drawable.ic_st;
            if (card.getRank() == 11)
                picture = R.drawable.ic_sj;
            if (card.getRank() == 12)
                picture = R.drawable.ic_sq;
            if (card.getRank() == 13)
                picture = R.drawable.ic_sk;

        } else if (card.getSuit() == Card.Suit.JOKER) {
            picture = R.drawable.ic_red_joker;
        }

        return picture;
    }

    /**
     * Reloads settings from preferences so the values the settings screen just saved are the ones
     * sent. Nothing is sent unless connected.
     */
    public void PublishSettingsToOtherParties() {

        GameSettings settings = GameSettings.LoadFromSharedPreferences(this);
        if (settings != null && IsCurrentlyConnected) {
            GameMessage msg = new GameMessage();
            msg.MessageType = GameMessage.MessageType_GameSettingsChange;
            msg.NewSettings = settings;
            SendGameMessage(msg);
        }
    }

    /**
     * Sends one ScoreChange with the entries for this device and for currently connected peers.
     * Entries with the unknown id are left out, and nothing is sent if the filtered list is empty.
     */
    public void PublishScoreToOtherParties() {
        if (IsCurrentlyConnected) {

            // Send all scores as a bulk
            ArrayList<ScoreObject> scores = ScoreObject.LoadFromSharedPreferences(this);
            if (scores == null)
                return;

            String ownDeviceId = GetOwnDeviceId();

            ArrayList<ScoreObject> outgoingScores = new ArrayList<ScoreObject>();
            for (int a=0; a < scores.size(); a++) {
                ScoreObject score = scores.get(a);
                if (score.getPlayerId().equals(GameSettings.DeviceId_Unknown))
                    // Unknown id. Should not be sent out.
                    continue;


                // A player other than this device is kept only if its id matches a connected
                // device, so scores of absent players stay local.
                if (!score.getPlayerId().equals(ownDeviceId)) {
                    // Not your own device. Check if it's connected now
                    String playerId = score.getPlayerId();
                    for (int aInner=0; aInner < connectedDevices.size(); aInner++) {
                        ConnectedDevice device = connectedDevices.get(aInner);
                        if (device.getDeviceId().equals(playerId)) {
                            outgoingScores.add(score);
                            break;
                        }
                    }
                }
                else {
                    // Own device, please send.
                    if (!ownDeviceId.equals(GameSettings.DeviceId_Unknown))
                        outgoingScores.add(score);
                }
            }

            if (outgoingScores.size() > 0) {
                GameMessage msg = new GameMessage();
                msg.MessageType = GameMessage.MessageType_ScoreChange;
                msg.Scores = outgoingScores;
                SendGameMessage(msg);
            }
        }
    }

    //This method displays the toast messages
    private void ShowToast(String message) {
        ShowToast(message , true);
    }

    private void ShowToast(String message, boolean popup) {
        //If pop is true then the toast message will be shown on the screen
        //for a short period of time
        //if pop us false then it will be shown on the screen for a longer period
        int popTime = Toast.LENGTH_LONG;
        if (popup)
            popTime = Toast.LENGTH_SHORT;
        Toast.makeText(this, message, popTime).show();
    }

    /**
     * ICardGame callback for a card placed in the shared area. It broadcasts AddedSharedCard with
     * the card's percentage position and its face and rotation tags. Nothing is sent while
     * disconnected.
     */
    @Override
    public void CardShared(String cardName, View cardView, int offsetFromLeftPercent, int cardTopPercent) {

        if (IsCurrentlyConnected) {
            GameMessage msg = new GameMessage();
            msg.MessageType = GameMessage.MessageType_GameStateChange;
            msg.StateChange = new GameStateChange();
            msg.StateChange.AddedSharedCard = new SharedCard();
            msg.StateChange.AddedSharedCard.CardName = cardName;
            msg.StateChange.AddedSharedCard.OffsetFromLeft = offsetFromLeftPercent;
            msg.StateChange.AddedSharedCard.OffsetFromTop = cardTopPercent;
            msg.StateChange.AddedSharedCard.FaceDown = false;
            msg.StateChange.AddedSharedCard.Sideways = false;

            // The tags are compared as strings, and a missing tag counts as face up and upright.
            Object faceDown = cardView.getTag(R.id.TagId_FaceDown);
            if (faceDown != null && faceDown.toString().equals("true"))
                msg.StateChange.AddedSharedCard.FaceDown = true;

            Object isVertical = cardView.getTag(R.id.TagId_Rotated);
            if (isVertical != null && isVertical.toString().equals("true"))
                msg.StateChange.AddedSharedCard.Sideways = true;

            SendGameMessage(msg);

        }

    }

    /**
     * Tells peers to remove this card's view from their table.
     */
    @Override
    public void CardNotShared(String cardName) {

        if (IsCurrentlyConnected) {
            GameMessage msg = new GameMessage();
            msg.MessageType = GameMessage.MessageType_GameStateChange;
            msg.StateChange = new GameStateChange();
            msg.StateChange.RemovedSharedCard = new SharedCard();
            msg.StateChange.RemovedSharedCard.CardName = cardName;
            SendGameMessage(msg);
        }

    }

    /**
     * Broadcasts a shared card's new position, which the receiver applies through
     * SetSharedCardLocation. The elevation is sent as well, though SetSharedCardLocation restacks
     * elevations on its own.
     */
    @Override
    public void SharedCardMoved(String cardName, View view, int offsetFromLeftPercent,
                                int cardTopPercent, int elevation) {

        if (IsCurrentlyConnected) {
            GameMessage msg = new GameMessage();
            msg.MessageType = GameMessage.MessageType_GameStateChange;
            msg.StateChange = new GameStateChange();
            msg.StateChange.MovedSharedCard = new SharedCard();

            msg.StateChange.MovedSharedCard.CardName = cardName;
            msg.StateChange.MovedSharedCard.OffsetFromLeft = offsetFromLeftPercent;
            msg.StateChange.MovedSharedCard.OffsetFromTop = cardTopPercent;
            msg.StateChange.MovedSharedCard.Elevation = elevation;
            msg.StateChange.MovedSharedCard.Sideways = false;
            msg.StateChange.MovedSharedCard.FaceDown = false;

            Object faceDown = view.getTag(R.id.TagId_FaceDown);
            if (faceDown != null && faceDown.toString().equals("true"))
                msg.StateChange.MovedSharedCard.FaceDown = true;

            Object isVertical = view.getTag(R.id.TagId_Rotated);
            if (isVertical != null && isVertical.toString().equals("true"))
                msg.StateChange.MovedSharedCard.Sideways = true;

            SendGameMessage(msg);
        }
    }

    /**
     * Loads settings from preferences on every call. Callers that change a field save it with
     * SaveToSharedPreferences before other code reads it.
     */
    @Override
    public GameSettings GetGameSettings() {
        return GameSettings.LoadFromSharedPreferences(this);
    }

    private void RemoveCardView(View v) {
        mainLayout.removeView(v);
    }

    /**
     * ICardGame callback. It does nothing unless both the view and a parsable card are found.
     * Standalone and host put the card back into the deck. A client only removes the view and
     * tells the host, which adds the card and replies with the new size. A connected host also
     * sends its new size.
     */
    @Override
    public void CardReturnedToDeck(String cardString) {

        // Return to my deck
        View cardView = findCardView(cardString);
        Card card = Card.fromStringValue(cardString);
        if (card == null || cardView == null)
            return;

        if (CurrentGameMode == GameMode_Standalone || CurrentGameMode == GameMode_Host)
            deck.add(card);

        RemoveCardView(cardView);

        // Update UI when not in client mode
        if (CurrentGameMode == GameMode_Standalone || CurrentGameMode == GameMode_Host)
            ShowCurrentDeck(deck.getCardsLeft());
        // Send message if currently connected
        if (CurrentGameMode != GameMode_Standalone && IsCurrentlyConnected) {
            GameMessage msg = new GameMessage();
            msg.MessageType = GameMessage.MessageType_GameStateChange;
            msg.StateChange = new GameStateChange();
            msg.StateChange.CardReturnedToDeck = cardString;
            if (CurrentGameMode == GameMode_Host)
                msg.StateChange.CurrentDeckSize = deck.getCardsLeft();
            SendGameMessage(msg);
        }
    }

    /**
     * A tap's effect depends on CardsFaceDownOnDraw. When it is set, a tap flips the card between
     * its back and its face. Otherwise the card rotates a further 90 degrees with an animation and
     * the Rotated tag toggles. Neither change is broadcast.
     */
    @Override
    public void CardTapped(View cardView, String cardString, int cardLeft, int cardTop) {
        GameSettings settings = GetGameSettings();

        String cardStatus = cardView.getTag(R.id.TagId_CardStatus).toString();
        boolean cardShared = cardStatus.equals(CardMover.CardStatus_Shared);

        boolean cardFaceDown = cardView.getTag(R.id.TagId_FaceDown).toString().equals("true");

        boolean isVertical = false;
        Object objVertical = cardView.getTag(R.id.TagId_Rotated);
        if (objVertical != null && objVertical.toString().equals("true"))
            isVertical = true;

        if (settings.CardsFaceDownOnDraw) {
            // Flip to other side
            ImageView cardImage = (ImageView)cardView;
            if (cardImage != null) {
                Object faceDown = cardImage.getTag(R.id.TagId_FaceDown);
                boolean isFaceDown = faceDown != null && faceDown.toString().equals("true");

                if (isFaceDown) {
                    // Set face up
                    cardImage.setImageResource(GetCardPicture(Card.fromStringValue(cardView.getTag(R.id.TagId_CardString).toString())));
                    cardView.setTag(R.id.TagId_FaceDown,"false");
                }
                else {
                    cardImage.setImageResource(R.drawable.cardback);
                    cardView.setTag(R.id.TagId_FaceDown,"true");
                }
            }
        }
        else {
            // Rotate by 90 degrees
            float currentRotation = cardView.getRotation();
            // The rotation keeps growing (0, 90, 180, ...) while the tag toggles, so the tag reads
            // "true" after an odd number of taps.
            currentRotation += 90;

            cardView.animate().rotation(currentRotation).start();
            if(isVertical) {
                cardView.setTag(R.id.TagId_Rotated, "false");
            } else {
                cardView.setTag(R.id.TagId_Rotated,"true");
            }
        }
    }

    /**
     * Called after a card stops moving. It resets the batch offset and restacks elevations around
     * the card's final corner. Nothing is sent from here.
     */
    @Override
    public void CardMoved(String cardString) {
        // New position. Reset multiplecardoffset
        _multipleCardOffset = 0;

        List<View> views = findAllCardViews();

        View cardView = findCardView(cardString);
        if (cardView == null)
            return;

        int left = cardView.getLeft();
        int top = cardView.getTop();
        if (views != null && views.size() > 0) {
            Utils.SetCardElevationAfterMovementStopped(cardView,views,baseCardElevation,left,top);
        }

    }
}
