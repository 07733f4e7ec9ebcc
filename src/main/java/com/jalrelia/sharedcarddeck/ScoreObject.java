/*
 * Holds one player's id, name and score, and stores a whole list of them as one JSON string under
 * the key ScoreRoot in a private SharedPreferences file. Saving turns the list into that string
 * with ToJSonString and commits it. Loading reads the string back, rebuilds the list with
 * FromJsonString, then fills any missing id with the player name. Both conversion methods log JSON
 * errors instead of throwing them.
 */
package com.jalrelia.sharedcarddeck;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreObject {

    private static String Score_File_Name = "GameSettings_Score";

    private String playerId;

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    private String playerName;

    public int getScore() {
        return score;
    }

    /**
     * Formats the score with an explicit sign for gains: 5 gives "+5", -3 gives "-3" and 0 gives
     * "0".
     */
    public String getScoreString()
    {
        String bufr="";
        if(score == 0 ){
            bufr = "0";
        } else if (score < 0) {
            bufr = "" + score;
        } else if (score > 0) {
            bufr = "+" + score;
        }
        return bufr;
    }

    public void setScore(int score) {
        this.score = score;
    }

    private int score;

    public ScoreObject(){}

    public ScoreObject(String name, int score){
        playerName = name;
        this.score = score;
    }

    /**
     * Produces {"ScoreObjects":[{"playerId":...,"playerName":...,"score":...},...]} in list order,
     * and a null or empty list gives null. org.json leaves out any key whose value is null, so a
     * missing id is simply absent from the output.
     */
    public static String ToJSonString(ArrayList<ScoreObject> Scores)
    {
        JSONObject jsonRoot;
        String returnValue=null;
        if(Scores == null || Scores.size() <=0 )
        {
            return null;
        }

        try
        {
            jsonRoot = new JSONObject();

            JSONArray jsonScores = new JSONArray();
            for( int i=0; i< Scores.size(); i++)
            {
                JSONObject jsonScore = new JSONObject();
                ScoreObject thisScore = Scores.get(i);

                jsonScore.put("playerId", thisScore.playerId);
                jsonScore.put("playerName", thisScore.playerName);
                jsonScore.put("score", thisScore.score);
                jsonScores.put(jsonScore);
            }
            jsonRoot.put("ScoreObjects", jsonScores);

            returnValue = jsonRoot.toString();

        } catch (JSONException ex) {
            Log.e("ScoreObject.ToJSonString", ex.getMessage());
        }
        return returnValue;

    }

    /**
     * Reverses ToJSonString, reading each field only if it is present, so absent keys leave the
     * default null or 0. The list is created at the first element, so null or blank input, a root
     * without ScoreObjects, or an empty array all give null. A JSONException part-way through the
     * array returns the entries read before it.
     */
    public static ArrayList<ScoreObject> FromJsonString(String SettingsJSON)
    {
        JSONObject jsonRoot;

        ArrayList<ScoreObject> returnList = null;
        if( SettingsJSON == null) {
            return null;
        } else if( SettingsJSON.trim().length() <=0 ) {
            return null;
        }

        try
        {
            jsonRoot = new JSONObject(SettingsJSON);
            if( jsonRoot.has("ScoreObjects") ) {
                JSONArray jsonScoreObjects = jsonRoot.getJSONArray("ScoreObjects");

                for (int i = 0; i < jsonScoreObjects.length(); i++) {

                    JSONObject scoreObject = jsonScoreObjects.getJSONObject(i);

                    if( returnList == null) {
                        returnList = new ArrayList<ScoreObject>();
                    }

                    ScoreObject newScore = new ScoreObject();
                    if(scoreObject.has("playerName")) {
                        newScore.playerName = scoreObject.getString("playerName");
                    }
                    if(scoreObject.has("playerId")) {
                        newScore.playerId = scoreObject.getString("playerId");
                    }
                    if(scoreObject.has("score")) {
                        newScore.score = scoreObject.getInt("score");
                    }
                    returnList.add(newScore);
                }
            }

        } catch (JSONException ex) {
            Log.e("ScoreObject.FromJsonString", ex.getMessage());
        }
        return returnList;

    }

    public static ArrayList<ScoreObject> LoadFromSharedPreferences(Context context) {
        ArrayList<ScoreObject> returnScores;
        // An empty store yields an empty list, not null.
        SharedPreferences scores = context.getSharedPreferences(Score_File_Name, Context.MODE_PRIVATE);
        String jsonScores = scores.getString("ScoreRoot", "");
        if (jsonScores == null || jsonScores.trim().length() <= 0) {
            returnScores = new ArrayList<ScoreObject>();
        } else {
            returnScores = ScoreObject.FromJsonString(jsonScores);
        }

        //Fill any missing IDs
        for( int ct=0; ct < returnScores.size(); ct++ ) {
            ScoreObject thisScore = returnScores.get(ct);
            // An entry stored without an id takes its player name as the id, so the row still has
            // an id to show.
            if(thisScore.getPlayerId() == null) {
                thisScore.setPlayerId(thisScore.getPlayerName() );
            }
        }


        return returnScores;

    }

    public static void SaveToSharedPreferences(Context context, ArrayList<ScoreObject> scores) {

        // A null or empty list returns before storage is touched, so any scores saved earlier stay
        // in the file.
        if( scores == null || scores.size() == 0) {
            return;
        }

        SharedPreferences settings = context.getSharedPreferences(Score_File_Name, Context.MODE_PRIVATE);
        String jsonScores = ScoreObject.ToJSonString(scores);

        SharedPreferences.Editor editor;
        editor = settings.edit();
        editor.putString("ScoreRoot", jsonScores);

        // commit writes synchronously on the calling thread and returns whether the write
        // succeeded; that result is not checked here.
        editor.commit();
    }
}
