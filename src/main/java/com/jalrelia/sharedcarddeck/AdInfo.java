/*
 * Keeps two shuffle counters in the private preferences file AdInfo_Prefs: SaveToSharedPreferences
 * writes both, and LoadFromSharedPreferences rebuilds an instance from them.
 */
package com.jalrelia.sharedcarddeck;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the shuffles, to tell when the next interstitial ad is due.
 */
public class AdInfo {

    public static String AdInfo_File_Name = "AdInfo_Prefs";

    public int TotalShuffles = 0;
    public int ShuffesSinceAd = 0;

    public void SaveToSharedPreferences(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(AdInfo_File_Name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("TotalShuffles", TotalShuffles);
        editor.putInt("ShuffesSinceAd", ShuffesSinceAd);
        // commit writes to disk before it returns, so a load right after sees both values.
        editor.commit();
    }

    /**
     * Null when none was ever saved.
     */
    public static AdInfo LoadFromSharedPreferences(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(AdInfo_File_Name, Context.MODE_PRIVATE);
        // Only TotalShuffles is checked, so a missing ShuffesSinceAd falls back to the field's 0.
        if (!prefs.contains("TotalShuffles"))
            return null;

        AdInfo info = new AdInfo();
        info.TotalShuffles = prefs.getInt("TotalShuffles", info.TotalShuffles);
        info.ShuffesSinceAd = prefs.getInt("ShuffesSinceAd", info.ShuffesSinceAd);
        return info;
    }
}
