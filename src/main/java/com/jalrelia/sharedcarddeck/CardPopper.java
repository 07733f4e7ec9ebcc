/*
 * Draws a new card from the deck through the registered MainActivity as soon as a touch goes down
 * on the view. Touches are ignored before registration, and every event is consumed.
 */
package com.jalrelia.sharedcarddeck;

import android.view.MotionEvent;
import android.view.View;

public class CardPopper implements View.OnTouchListener {
    private MainActivity myMainActivity;

    public void RegisterMainActivity(MainActivity mainActivity)
    {
        this.myMainActivity = mainActivity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (myMainActivity != null)
        {
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                    myMainActivity.DrawNewCardFromDeck(view);
                    break;
            }
        }
        return true;
    }
}
