/*
 * Robolectric tests that drive the single-phone game screen through the shared harness helpers:
 * starting the activity, touching the deck, pressing buttons, dragging and tapping card views.
 * Each test then checks the deck count text, the card views' status tags and pictures, or what was
 * saved to SharedPreferences through GameSettings, AdInfo and ScoreObject. Several tests save
 * settings through the test's context, either before the activity starts or between actions, and
 * then check that the next draw or shuffle follows them. The helpers below work out a card's
 * expected drawable, read the drawable a card view shows, and open a menu screen as a real
 * activity.
 */
package com.jalrelia.sharedcarddeck;

import static com.jalrelia.sharedcarddeck.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application context is shared with the activities under test, so settings saved through
     * it are read back by the screen, as the no-return-to-deck test relies on.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Works out the drawable a face-up card should show from its name alone, so the test does not
     * depend on the app's own lookup.
     */
    private static int picture(Context context, String cardName) {
        Card card = Card.fromStringValue(cardName);
        // A joker always maps to one fixed name. Any other card becomes "ic_", then the first
        // letter of its lower-cased suit, then the character at rank minus one in the 13-character
        // table. For example, HEART_12 gives 'h' and charAt(11) = 'q', so the name is "ic_hq".
        String name = card.getSuit() == Card.Suit.JOKER ? "ic_red_joker"
                : "ic_" + card.getSuit().name().toLowerCase().charAt(0) + "123456789tjqk".charAt(card.getRank() - 1);
        // getIdentifier returns 0 when no drawable has that name, so a wrong card name makes the
        // later equality check fail rather than throw.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private static int shownPicture(View card) {
        // The shadow remembers which resource id the drawable was created from, which is the only
        // way here to tell the card back from a face.
        return shadowOf(((ImageView) card).getDrawable()).getCreatedFromResId();
    }

    /**
     * Opens a screen the way a user does: it clicks the menu item, checks that the started intent
     * targets the expected class, and then builds and sets up that activity with the same intent,
     * so extras reach it unchanged.
     */
    private static <T extends Activity> T open(MainActivity activity, int menuItem, Class<T> screen) {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void startShowsAShuffledFullDeckAndAsksToTurnBluetoothOn() {
        MainActivity activity = start(false);

        assertEquals("52", text(activity, R.id.txtPlaceholder));
        assertEquals("Private area", text(activity, R.id.txtLeftArea));
        assertEquals("Shared area", text(activity, R.id.txtRightArea));
        assertEquals("Not connected", text(activity, R.id.txtStatus));
        // Starting the screen must also start the card service and ask the system to enable
        // Bluetooth. Both show up as started components on the shadow.
        assertEquals(BluetoothCardService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertNotNull(service(activity));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        click(activity, "Take 5");
        List<String> taken = new ArrayList<>();
        for (View card : cards(activity))
            taken.add(name(card));
        // A fresh, ordered deck would give these five spades from the top in this order. Any other
        // order shows the deck was shuffled at start, although a random shuffle could in rare
        // cases produce this same run.
        assertNotEquals(Arrays.asList("SPADE_13", "SPADE_12", "SPADE_11", "SPADE_10", "SPADE_9"), taken);
    }

    @Test
    public void touchingTheDeckDrawsEachCardOnceWithItsPictureUntilItIsEmpty() {
        MainActivity activity = start(true);

        touchDeck(activity);
        assertEquals("51", text(activity, R.id.txtPlaceholder));
        View first = cards(activity).get(0);
        assertEquals(picture(context, name(first)), shownPicture(first));
        // A freshly drawn card is movable, not shared. The drag tests depend on this starting
        // status.
        assertEquals(CardMover.CardStatus_Movable, status(first));

        // One card was already drawn, so 51 more touches empty the 52-card deck. The set below
        // must then hold 52 distinct names, which proves no card came out twice.
        for (int i = 0; i < 51; i++)
            touchDeck(activity);
        Set<String> names = new HashSet<>();
        for (View card : cards(activity)) {
            names.add(name(card));
            assertEquals(picture(context, name(card)), shownPicture(card));
        }
        assertEquals(52, names.size());
        assertEquals("0", text(activity, R.id.txtPlaceholder));

        // Touching an empty deck only shows a toast. No card view is added, so the count stays at
        // 52.
        touchDeck(activity);
        assertEquals("Deck empty", toast());
        assertEquals(52, cards(activity).size());
    }

    @Test
    public void takeButtonsPutOneTwoOrFiveCardsInThePrivateArea() {
        MainActivity activity = start(true);
        View privateArea = activity.findViewById(R.id.txtLeftBg);

        click(activity, "Take 5");
        click(activity, "Take 2");
        click(activity, "Take 1");

        // Take 5, Take 2 and Take 1 remove 8 cards, so 52 - 8 leaves 44. Each card must land fully
        // inside the private area's bounds.
        assertEquals("44", text(activity, R.id.txtPlaceholder));
        assertEquals(8, cards(activity).size());
        for (View card : cards(activity)) {
            assertEquals(CardMover.CardStatus_Movable, status(card));
            assertTrue(card.getLeft() >= privateArea.getLeft() && card.getRight() <= privateArea.getRight());
            assertTrue(card.getTop() >= privateArea.getTop() && card.getBottom() <= privateArea.getBottom());
        }
    }

    @Test
    public void draggingACardSharesMovesUnsharesAndReturnsIt() {
        MainActivity activity = start(true);
        View shared = activity.findViewById(R.id.txtRightBg);
        View privateArea = activity.findViewById(R.id.txtLeftBg);
        View deck = activity.findViewById(R.id.txtPlaceholder);
        touchDeck(activity);
        View card = cards(activity).get(0);

        // Dropping a card inside the shared area's bounds turns its status to shared.
        drag(card, shared.getLeft() + 10, shared.getTop() + 10);
        assertEquals(CardMover.CardStatus_Shared, status(card));

        drag(card, shared.getLeft() + 20, shared.getTop() + 30);
        assertEquals(CardMover.CardStatus_Shared, status(card));
        // A shared card moved within the shared area keeps exactly the drop position, with no
        // snapping: left is the area's left + 20 and top is the area's top + 30.
        assertEquals(shared.getLeft() + 20, card.getLeft());
        assertEquals(shared.getTop() + 30, card.getTop());

        // Dragging back into the private area makes the card movable again, which undoes the
        // share.
        drag(card, privateArea.getLeft() + 10, privateArea.getTop() + 10);
        assertEquals(CardMover.CardStatus_Movable, status(card));

        // A drop just inside the deck placeholder returns the card. Its view is removed and the
        // count goes back from 51 to 52.
        drag(card, deck.getLeft() + 2, deck.getTop() + 2);
        assertTrue(cards(activity).isEmpty());
        assertEquals("52", text(activity, R.id.txtPlaceholder));
    }

    @Test
    public void aCardStaysOnTheTableWhenCardsMayNotGoBackToTheDeck() {
        GameSettings settings = new GameSettings();
        // The setting is saved before start, so the activity reads it from preferences when it
        // opens.
        settings.AllowCardBackToDeck = false;
        settings.SaveToSharedPreferences(context);
        MainActivity activity = start(true);
        View deck = activity.findViewById(R.id.txtPlaceholder);
        touchDeck(activity);
        View card = cards(activity).get(0);

        drag(card, deck.getLeft() + 30, deck.getTop() + 40);
        drag(card, deck.getLeft() + 2, deck.getTop() + 2);

        // With returns forbidden, both drops onto the deck leave the card on the table and the
        // deck at 51.
        assertEquals(1, cards(activity).size());
        assertEquals("51", text(activity, R.id.txtPlaceholder));
    }

    @Test
    public void tappingACardTurnsItOrFlipsItWhenCardsAreTakenFaceDown() {
        MainActivity activity = start(true);
        View privateArea = activity.findViewById(R.id.txtLeftBg);
        touchDeck(activity);
        View card = cards(activity).get(0);
        drag(card, privateArea.getLeft() + 100, privateArea.getTop() + 100);

        tap(card);
        // Tapping a face-up card rotates it by 90 degrees and records this as the string "true" in
        // the rotated tag, not as a Boolean.
        assertEquals(90f, card.getRotation(), 0.1f);
        assertEquals("true", card.getTag(R.id.TagId_Rotated));

        GameSettings settings = GameSettings.LoadFromSharedPreferences(context);
        settings.CardsFaceDownOnDraw = true;
        settings.SaveToSharedPreferences(context);
        // The face-down setting is changed after the activity has started. It still applies to
        // this draw, so it is read again when a card is taken.
        click(activity, "Take 1");
        // Index 1 is the newly taken card. Index 0 is the card drawn earlier.
        View faceDown = cards(activity).get(1);
        assertEquals(R.drawable.cardback, shownPicture(faceDown));

        // On a face-down card, a tap turns it face up (the tag becomes "false") and a second tap
        // shows the back again, instead of rotating it.
        tap(faceDown);
        assertEquals(picture(context, name(faceDown)), shownPicture(faceDown));
        assertEquals("false", faceDown.getTag(R.id.TagId_FaceDown));
        tap(faceDown);
        assertEquals(R.drawable.cardback, shownPicture(faceDown));
    }

    @Test
    public void shuffleClearsTheTableAndGathersTheDeckWithTheJokersSetAndCountsShuffles() {
        MainActivity activity = start(true);
        noChanceAds(activity);
        click(activity, "Take 5");
        GameSettings settings = GameSettings.LoadFromSharedPreferences(context);
        settings.NumberOfJokers = 2;
        settings.SaveToSharedPreferences(context);

        // The joker count saved earlier only takes effect at the shuffle: 52 + 2 jokers = 54, and
        // the table is cleared.
        click(activity, "Shuffle");
        assertTrue(cards(activity).isEmpty());
        assertEquals("54", text(activity, R.id.txtPlaceholder));

        // A second activity instance shares the stored AdInfo, so the counters add up across
        // screens: one shuffle each gives 2 and 2.
        MainActivity again = start(true);
        noChanceAds(again);
        click(again, "Shuffle");
        AdInfo info = AdInfo.LoadFromSharedPreferences(context);
        assertEquals(2, info.TotalShuffles);
        assertEquals(2, info.ShuffesSinceAd);
    }

    @Test
    public void anAdShowsEveryFewShufflesAndTheShuffleFollowsWhenItClosesOrWhenNoneHasLoaded() {
        AdInfo info = new AdInfo();
        // With 4 shuffles since the last ad, this shuffle makes the ad due. The totals then become
        // 5 and 0.
        info.TotalShuffles = 4;
        info.ShuffesSinceAd = 4;
        info.SaveToSharedPreferences(context);
        MainActivity activity = start(true);
        click(activity, "Take 5");

        click(activity, "Shuffle");

        // The toast shows that the ad path was taken. The shuffle still clears the table once the
        // ad closes.
        assertEquals("Showing Ad", toast());
        info = AdInfo.LoadFromSharedPreferences(context);
        assertEquals(5, info.TotalShuffles);
        assertEquals(0, info.ShuffesSinceAd);
        assertTrue(cards(activity).isEmpty());
        assertEquals("52", text(activity, R.id.txtPlaceholder));

        // Offline: the ad that is due has not loaded, and the deck is shuffled all the same
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity, "mInterstitialAd"), "loaded", false);
        // The counter is set back to 4 so the next shuffle makes an ad due again, this time with
        // the interstitial marked as not loaded.
        info.ShuffesSinceAd = 4;
        info.SaveToSharedPreferences(context);
        click(activity, "Take 5");
        click(activity, "Shuffle");
        assertTrue(cards(activity).isEmpty());
        assertEquals("52", text(activity, R.id.txtPlaceholder));
    }

    @Test
    public void settingsSaveTheSwitchesAndJokersAndApplyAtTheNextShuffle() {
        MainActivity activity = start(true);
        noChanceAds(activity);
        // Every switch is flipped from its default and the joker picker is set to 3, so each saved
        // field can be checked on its own.
        SettingsActivity screen = open(activity, R.id.mnuSettings, SettingsActivity.class);
        ((Switch) screen.findViewById(R.id.swAllowTakingsSharedCards)).setChecked(false);
        ((Switch) screen.findViewById(R.id.swAllowCardsBackToDeck)).setChecked(false);
        ((Switch) screen.findViewById(R.id.swSharedAreaLarge)).setChecked(true);
        ((Switch) screen.findViewById(R.id.swVibrate)).setChecked(true);
        ((Switch) screen.findViewById(R.id.swTakeCardsfaceDown)).setChecked(true);
        ((NumberPicker) screen.findViewById(R.id.nbNumberOfJokers)).setValue(3);

        click(screen, "Save");

        // Save finishes the screen with RESULT_OK, which the main screen can then act on.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        GameSettings saved = GameSettings.LoadFromSharedPreferences(context);
        assertFalse(saved.AllowTakingOfSharedCards);
        assertFalse(saved.AllowCardBackToDeck);
        assertTrue(saved.SharedAreaLarger && saved.VibrateOnCardDrawn && saved.CardsFaceDownOnDraw);
        assertEquals(3, saved.NumberOfJokers);
        // Reopening the screen shows that it loads its switches from the saved preferences.
        SettingsActivity reopened = open(activity, R.id.mnuSettings, SettingsActivity.class);
        assertTrue(((Switch) reopened.findViewById(R.id.swSharedAreaLarge)).isChecked());

        click(activity, "Shuffle");
        // The 3 saved jokers apply at the next shuffle (52 + 3 = 55). The larger-shared-area
        // setting swaps the two area labels, so the left one now reads "Shared area".
        assertEquals("55", text(activity, R.id.txtPlaceholder));
        assertEquals("Shared area", text(activity, R.id.txtLeftArea));
        assertEquals("Private area", text(activity, R.id.txtRightArea));
    }

    @Test
    public void scoresListTheStoredPlayersAndSaveTheirEdits() {
        ArrayList<ScoreObject> players = new ArrayList<>();
        players.add(new ScoreObject("Anna", 3));
        players.add(new ScoreObject("Ben", -2));
        ScoreObject.SaveToSharedPreferences(context, players);
        MainActivity activity = start(true);

        ScoreActivity screen = open(activity, R.id.mnuScore, ScoreActivity.class);
        ListView list = screen.findViewById(R.id.lstScores);
        // Row 1 is the second stored player, Ben. The adapter builds the row view directly, so no
        // layout pass is needed.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Ben", ((EditText) row.findViewById(R.id.txtScorePlayerName)).getText().toString());
        // A player created without an id shows its name in the id field as well.
        assertEquals("Ben", ((TextView) row.findViewById(R.id.txtScorePlayerId)).getText().toString());
        ((EditText) row.findViewById(R.id.txtScorePlayerName)).setText("Benny");
        ((EditText) row.findViewById(R.id.txtScorePlayerScore)).setText("-5");

        // Save writes the edited row back to the same list position, so index 1 now holds the new
        // name and score.
        click(screen, "Save");

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ScoreObject saved = ScoreObject.LoadFromSharedPreferences(context).get(1);
        assertEquals("Benny", saved.getPlayerName());
        assertEquals(-5, saved.getScore());
    }

    @Test
    public void helpOpensFromTheMenu() {
        MainActivity activity = start(true);

        HelpActivity help = open(activity, R.id.mnuHelp, HelpActivity.class);

        assertEquals("Help", help.getTitle());
        ArrayList<View> found = new ArrayList<>();
        // Searching the window's views for the phrase shows that the help text was loaded into the
        // layout.
        help.getWindow().getDecorView().findViewsWithText(found, "shared area", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
    }
}
