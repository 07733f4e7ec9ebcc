package com.jalrelia.sharedcarddeck;

/**
 * One playing card. Its string value, such as "HEART_12" or "JOKER_2", is what travels between
 * the two phones and what a card's view is found by, so every card of a deck has its own.
 */
public class Card {

    public enum Suit { CLUB, DIAMOND, HEART, SPADE, JOKER }

    private final Suit suit;
    // 1 the ace to 13 the king; a joker's number tells the jokers of one deck apart
    private final int rank;

    public Card(Suit suit, int rank)
    {
        this.suit = suit;
        this.rank = rank;
    }

    public Suit getSuit() {
        return suit;
    }

    public int getRank() {
        return rank;
    }

    public String getStringValue()
    {
        return suit.name() + "_" + rank;
    }

    /**
     * Inverse of getStringValue; null for a string that is no card.
     */
    public static Card fromStringValue(String value)
    {
        if (value == null)
            return null;

        int separator = value.indexOf('_');
        if (separator < 0)
            return null;

        try {
            Suit suit = Suit.valueOf(value.substring(0, separator));
            int rank = Integer.parseInt(value.substring(separator + 1));
            if (rank < 1 || (suit != Suit.JOKER && rank > 13))
                return null;

            return new Card(suit, rank);
        } catch (IllegalArgumentException ex) {
            // Unknown suit, or a rank that is no number
            return null;
        }
    }
}
