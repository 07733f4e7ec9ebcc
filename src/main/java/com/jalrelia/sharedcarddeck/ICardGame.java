/*
 * Callbacks that CardMover calls when a dragged card is released, plus the settings query it uses
 * to decide whether a card may go back to the deck.
 */
package com.jalrelia.sharedcarddeck;

import android.view.View;

public interface ICardGame {

    public GameSettings GetGameSettings();
    
    public void CardMoved(String cardString);
    
    public void CardTapped(View view, String cardString, int percentHort, int percentVert);
    
    public void CardShared(String cardString, View view, int percentHort, int percentVert);
    
    public void CardNotShared(String cardString);
        
    public void SharedCardMoved(String cardString, View view, int percentHort, int percentVert, int elevation);
    
    public void CardReturnedToDeck(String cardString);

}
