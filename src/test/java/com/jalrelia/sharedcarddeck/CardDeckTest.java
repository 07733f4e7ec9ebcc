/*
 * Checks Card's string round trip and CardDeck's draw, add and Shuffle under Robolectric, whose
 * application context gives Shuffle the SharedPreferences it reads.
 */
package com.jalrelia.sharedcarddeck;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardDeckTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyCardOfADeckHasItsOwnStringThatGivesTheCardBack() {
        CardDeck deck = new CardDeck(context, 6);
        Set<String> strings = new HashSet<>();
        while (deck.getCardsLeft() > 0) {
            Card card = deck.draw();
            Card back = Card.fromStringValue(card.getStringValue());
            assertEquals(card.getSuit(), back.getSuit());
            assertEquals(card.getRank(), back.getRank());
            strings.add(card.getStringValue());
        }
        // 52 suited cards plus 6 jokers give 58 distinct strings.
        assertEquals(58, strings.size());
    }

    @Test
    public void aStringThatIsNoCardGivesNull() {
        // The cases cover null, no separator, an empty or non-numeric rank, ranks 0 and 14, an
        // unknown suit and a joker of rank 0.
        for (String notACard : new String[] {null, "", "HEART", "HEART_", "HEART_x", "HEART_0", "HEART_14", "KING_1", "JOKER_0"})
            assertNull(notACard, Card.fromStringValue(notACard));
    }

    @Test
    public void shuffleGathersTheWholeDeckWithTheJokersOfTheCurrentSettings() {
        CardDeck deck = new CardDeck(context, 0);
        Card top = deck.draw();
        deck.draw();
        deck.add(top);
        assertEquals(51, deck.getCardsLeft());
        // Drawing two and putting the first back leaves 51, with that card on top again.
        assertSame(top, deck.draw());

        GameSettings settings = new GameSettings();
        settings.NumberOfJokers = 2;
        // Saved before Shuffle, which takes the joker count from the settings and not from the
        // constructor's 0, so 52 plus 2 gives 54.
        settings.SaveToSharedPreferences(context);
        deck.Shuffle();

        assertEquals(54, deck.getCardsLeft());
        Set<String> strings = new HashSet<>();
        int jokers = 0;
        while (deck.getCardsLeft() > 0) {
            Card card = deck.draw();
            strings.add(card.getStringValue());
            if (card.getSuit() == Card.Suit.JOKER)
                jokers++;
        }
        assertEquals(54, strings.size());
        assertEquals(2, jokers);
    }
}
