package com.jalrelia.sharedcarddeck;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The deck on the table: 52 cards and the jokers that the settings ask for. The top card is the
 * last one in the list.
 */
public class CardDeck {

    private final Context context;
    private final List<Card> cards = new ArrayList<Card>();

    public CardDeck(Context context, int numberOfJokers)
    {
        this.context = context;
        Gather(numberOfJokers);
    }

    private void Gather(int numberOfJokers)
    {
        cards.clear();
        for (Card.Suit suit : new Card.Suit[] {Card.Suit.CLUB, Card.Suit.DIAMOND, Card.Suit.HEART, Card.Suit.SPADE}) {
            for (int rank = 1; rank <= 13; rank++) {
                cards.add(new Card(suit, rank));
            }
        }
        for (int joker = 1; joker <= numberOfJokers; joker++) {
            cards.add(new Card(Card.Suit.JOKER, joker));
        }
    }

    /**
     * Takes the top card off; callers check getCardsLeft first.
     */
    public Card draw()
    {
        return cards.remove(cards.size() - 1);
    }

    /**
     * Puts a card back on top of the deck.
     */
    public void add(Card card)
    {
        cards.add(card);
    }

    public int getCardsLeft()
    {
        return cards.size();
    }

    /**
     * Gathers the whole deck again, with the number of jokers of the current settings, and
     * shuffles it.
     */
    public void Shuffle()
    {
        Gather(GameSettings.LoadFromSharedPreferences(context).NumberOfJokers);
        Collections.shuffle(cards);
    }
}
