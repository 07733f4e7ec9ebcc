/*
 * Geometry helpers for dragging cards. They cover percentage conversions, a corner-distance
 * overlap test that honours a rotated tag, and elevation stacking that lifts a dropped card above
 * the highest card it overlaps. GetAllCardViews collects the card-tagged views that the stacking
 * method compares.
 */
package com.jalrelia.sharedcarddeck;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * Rounds value as a percentage of max: GetPercentage(1, 3) is 33, and MultiplyByPercentage(25,
     * 200) reverses the idea to give 50.
     */
    public static int GetPercentage(int value, int max)
    {
        double pct = (double) value / max * 100;
        return (int) Math.round(pct);
    }

    public static int MultiplyByPercentage(int percent, int intValue)
    {
        double retVal = (double) percent / 100 * intValue;
        return (int) Math.round(retVal);

    }

    /**
     * Counts the point as overlapping when it lies within one width horizontally and one height
     * vertically of the view's top-left corner, on either side. A Rotated tag of "true" swaps
     * width and height. For example, with left 100 and width 80, posX 150 overlaps but posX 190
     * does not.
     */
    public static boolean DoViewsOverlap(View view, int posX, int posY)
    {
        int left1 = view.getLeft();
        int top1 = view.getTop();

        int hdist = Math.abs(left1 - posX);
        int vdist = Math.abs(top1 - posY);
        int width1 = view.getWidth();
        int height1 = view.getHeight();


        boolean isRotated = false;
        Object isRotatedObj = view.getTag(R.id.TagId_Rotated);
        if (isRotatedObj != null && isRotatedObj.toString().equals("true"))
        {
            isRotated = true;
        }
        if (isRotated)
        {
            width1 = view.getHeight();
            height1 = view.getWidth();
        }

        if (hdist > width1 || vdist > height1)
        {
            return false;
        }
        return true;
    }

    public static void SetCardElevationAfterMovementStopped(View senderView, List<View> cardViews, int HighestElevation, int xPos, int yPos)
    {
        int currentElevation;

        // Starts just below HighestElevation, so only an overlapped card at that height or above
        // raises it. For example, with HighestElevation 5 and an overlapped card at 7 the sender
        // gets 8; with no overlap it gets 5.
        int ActualHighestElevation = HighestElevation - 1;

        // Loop through all cards to see if there is overlapping, basic collision detection

        for (int i = 0; i < cardViews.size(); i++)
        {
            View subviewToCheck = cardViews.get(i);

            if (subviewToCheck == senderView) // Don't check the view that is sending the touchmove -event
            {
                continue;
            }
            currentElevation = (int) ViewCompat.getElevation(subviewToCheck);

            if (currentElevation > ActualHighestElevation) // Will only keep the highest elevation
            {
                if (DoViewsOverlap(subviewToCheck, xPos, yPos))
                {
                    // Card is on top of this subview

                    ActualHighestElevation = currentElevation;
                }
            }
        }

        ActualHighestElevation++;
        ViewCompat.setElevation(senderView, ActualHighestElevation);

    }

    public static List<View> GetAllCardViews(ViewGroup parent)
    {
        List<View> cardViews = new ArrayList<>();

        for (int i = 0; i < parent.getChildCount(); i++)
        {
            View subView = parent.getChildAt(i);

            if (subView != null)
            {
                Object tagObj = subView.getTag(R.id.TagId_IsCard);

                if (tagObj != null)
                {
                    cardViews.add(subView);
                }

            }

        }

        return cardViews;

    }
}
