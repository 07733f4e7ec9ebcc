/*
 * Holds the game options with their defaults and stores them in a private SharedPreferences file.
 * Saving writes each field under its own name. Loading starts from a fresh object and passes each
 * field's default as the fallback, so a key that was never saved keeps its default, and a file
 * that was never written gives an all-default settings object.
 */
package com.jalrelia.sharedcarddeck;

import android.content.Context;
import android.content.SharedPreferences;

public class GameSettings {
    
    public static String Settings_File_Name = "GameSettings_Prefs";
    
    public boolean SharedAreaLarger = false;
    public boolean AllowCardBackToDeck = true;
    public boolean AllowTakingOfSharedCards = true;
    public int NumberOfJokers = 0;
    /**
     * Kept locally: it is saved and loaded here but is not part of the settings sent in a
     * GameMessage.
     */
    public String OwnDeviceId = "";
    public boolean VibrateOnCardDrawn = false;
    public boolean CardsFaceDownOnDraw = false;

    public void SaveToSharedPreferences(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(Settings_File_Name, Context.MODE_PRIVATE);
        // The commit that follows writes synchronously before this method returns.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("SharedAreaLarger", SharedAreaLarger);
        editor.putBoolean("AllowCardBackToDeck", AllowCardBackToDeck);
        editor.putBoolean("AllowTakingOfSharedCards", AllowTakingOfSharedCards);
        editor.putInt("NumberOfJokers", NumberOfJokers);
        editor.putString("OwnDeviceId", OwnDeviceId);
        editor.putBoolean("VibrateOnCardDrawn", VibrateOnCardDrawn);
        editor.putBoolean("CardsFaceDownOnDraw", CardsFaceDownOnDraw);
        // Commit the edits!
        editor.commit();
    }

    public static GameSettings LoadFromSharedPreferences(Context context)
    {
        GameSettings settings = new GameSettings();
        SharedPreferences prefs = context.getSharedPreferences(Settings_File_Name, Context.MODE_PRIVATE);
        settings.SharedAreaLarger = prefs.getBoolean("SharedAreaLarger", settings.SharedAreaLarger);
        settings.AllowCardBackToDeck = prefs.getBoolean("AllowCardBackToDeck", settings.AllowCardBackToDeck);
        settings.AllowTakingOfSharedCards = prefs.getBoolean("AllowTakingOfSharedCards", settings.AllowTakingOfSharedCards);
        settings.NumberOfJokers = prefs.getInt("NumberOfJokers", settings.NumberOfJokers);
        settings.OwnDeviceId = prefs.getString("OwnDeviceId", settings.OwnDeviceId);
        settings.VibrateOnCardDrawn = prefs.getBoolean("VibrateOnCardDrawn", settings.VibrateOnCardDrawn);
        settings.CardsFaceDownOnDraw = prefs.getBoolean("CardsFaceDownOnDraw", settings.CardsFaceDownOnDraw);
        return settings;
    }

    public static String DeviceId_Unknown = "02:00:00:00:00:00";
}
