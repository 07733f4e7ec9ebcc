/*
 * Turns touch events on a card view into drags and, on release, into game callbacks. On touch-down
 * it stores the finger's offset from the card's left and top margins and lifts the card to the
 * highest elevation. Each move rewrites the margins from that offset. On release it reads the
 * card's laid-out position, tests it against the shared area and the deck, updates the card's
 * status tag and reports to the registered ICardGame. Without a registered game the card still
 * moves and its tag still changes, but nothing is reported.
 */
package com.jalrelia.sharedcarddeck;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class CardMover implements View.OnTouchListener {
    
    /**
     * A card is SHARED when it was last dropped inside the shared area and MOVABLE otherwise; the
     * values are compared with equals on each release.
     */
    public static String CardStatus_Movable = "MOVABLE";
    public static String CardStatus_Shared = "SHARED";
    
    @SuppressWarnings("FieldCanBeLocal")
    private ViewGroup mainLayout;
    /**
     * Holds the finger position minus the card's margins at touch-down, reused on each move so the
     * card keeps its grip point: a touch at raw x 300 on a card with left margin 250 gives 50, and
     * moving the finger to 340 sets the margin to 290.
     */
    private int xDelta;
    private int yDelta;
    @SuppressWarnings("FieldCanBeLocal")
    private Context context;
    private View sharedCards;
    private View deck;
    /**
     * Null until RegisterGame is called, or again after UnRegisterGame; while null, releases
     * update the status tag but call nothing back and skip the deck test.
     */
    private ICardGame currentGame;
    @SuppressWarnings("FieldCanBeLocal")
    private int maxElevation;
    @SuppressWarnings("FieldCanBeLocal")
    private int baseElevation;


    public CardMover(ViewGroup mainLayout, Context context, View sharedCards, View deck, int baseElevation, int maxElevation)
    {
        this.mainLayout = mainLayout;
        this.context = context;
        this.sharedCards = sharedCards;
        this.deck = deck;
        this.maxElevation = maxElevation;
        this.baseElevation = baseElevation;
    }

    public void RegisterGame(ICardGame currentGame)
    {
        this.currentGame = currentGame;
    }

    public void RegisterSharedCardsArea(View sharedCardArea) { this.sharedCards = sharedCardArea; }

    public void UnRegisterGame()
    {
        this.currentGame = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                ConstraintLayout.LayoutParams lParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
                xDelta = X - lParams.leftMargin;
                yDelta = Y - lParams.topMargin;

                // Raises the card above the others while it is dragged; its final elevation is
                // settled on release.
                ViewCompat.setElevation(view, maxElevation);
                break;

            case MotionEvent.ACTION_UP:
                // Uses the laid-out position rather than the margins, so the tests below see where
                // layout actually placed the card.
                int newX = view.getLeft();
                int newY = view.getTop();

                int width = view.getWidth();
                int height = view.getHeight();

                Utils.SetCardElevationAfterMovementStopped(view,
                        Utils.GetAllCardViews(mainLayout),
                        baseElevation,
                        newX,
                        newY);

                //Card sharing
                int sharedLeft = sharedCards.getLeft();
                int sharedTop = sharedCards.getTop();
                int sharedWidth = sharedCards.getWidth();
                int sharedHeight = sharedCards.getHeight();

                // only the bottom edge may stick out of the shared area
                boolean isShared = newX >= sharedLeft
                        && newY >= sharedTop
                        && newX + width <= sharedLeft+sharedWidth;
                
                int cardOffsetFromSharedLeft = newX - sharedLeft;
                int cardOffsetFromSharedTop = newY - sharedTop;

                // Both the status tag and the card-string tag must be set on every card view
                // before it is dragged, since toString is called on each.
                String cardStatus = view.getTag(R.id.TagId_CardStatus).toString();
                boolean CardStatusChanged = false;
                // The change flag decides below whether the game hears CardShared or CardNotShared
                // or, for a card that stays shared, SharedCardMoved.
                if (isShared) {
                    view.setTag(R.id.TagId_CardStatus, CardStatus_Shared);
                    if (!cardStatus.equals(CardStatus_Shared)) CardStatusChanged = true;
                } else {
                    view.setTag(R.id.TagId_CardStatus, CardStatus_Movable);
                    if (!cardStatus.equals(CardStatus_Movable)) CardStatusChanged = true;
                }

                String cardStringAtEnd = view.getTag(R.id.TagId_CardString).toString();
                
                if (currentGame !=null)
                {
                    // CardMoved is always reported first. A tap is reported in addition to the
                    // sharing callbacks, not instead of them, and a card that stays outside the
                    // area gets only these two.
                    currentGame.CardMoved(cardStringAtEnd);
                    // Offsets are measured against the span the card's left or top edge can travel
                    // inside the area, that is, the area size minus the card size.
                    int percentHort = Utils.GetPercentage(cardOffsetFromSharedLeft, sharedWidth - width);
                    int percentVert = Utils.GetPercentage(cardOffsetFromSharedTop, sharedHeight - height);

                    long downTime = event.getDownTime();
                    long timeDifference = event.getEventTime() - downTime;
                    if (timeDifference < 120)// a short touch counts as a tap
                    {
                        currentGame.CardTapped(view, cardStringAtEnd, percentHort, percentVert);
                    }

                    if (CardStatusChanged)
                    {
                        if (isShared)
                        {
                            currentGame.CardShared(cardStringAtEnd, view, percentHort, percentVert);
                        }
                        else
                        {
                            currentGame.CardNotShared(cardStringAtEnd);
                        }
                    }
                    else if (isShared)
                    {
                        int elevation = Math.round(ViewCompat.getElevation(view));
                        currentGame.SharedCardMoved(cardStringAtEnd, view, percentHort, percentVert, elevation);
                    }
                }
                
                // Only a card dropped outside the shared area can go back to the deck, so
                // CardNotShared and CardReturnedToDeck may both fire on one release.
                if (currentGame != null && !isShared && currentGame.GetGameSettings().AllowCardBackToDeck)
                {
                    int left = deck.getLeft();
                    int top = deck.getTop();
                    int deckWidth = deck.getWidth();
                    int deckHeight = deck.getHeight();

                    // The tolerance is a fifth of the deck size: a 100 by 150 deck accepts a drop
                    // whose top-left corner is within 20 by 30 pixels of the deck's.
                    int deckWidthFifth = deckWidth/5;
                    // Integer division means a deck under five pixels wide or high gives a
                    // tolerance of zero, and because the test below is strict, no drop then counts
                    // as returned.
                    int deckHeightFifth = deckHeight/5;
                    
                    int xDiff = Math.abs(left-newX);
                    int yDiff = Math.abs(top-newY);
                    
                    if (xDiff < deckWidthFifth && yDiff < deckHeightFifth)
                    {
                        currentGame.CardReturnedToDeck(cardStringAtEnd);
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
                layoutParams.leftMargin = X - xDelta;
                layoutParams.topMargin = Y - yDelta;
                // Right and bottom margins are cleared so only the left and top margins carry the
                // drag position.
                layoutParams.rightMargin = 0;
                layoutParams.bottomMargin = 0;
                view.setLayoutParams(layoutParams);
                break;
            default:
                break;
        }
        mainLayout.invalidate();
        // Consuming every event, including the down, keeps the move and up events of the gesture
        // coming to this listener.
        return true;

    }
}
