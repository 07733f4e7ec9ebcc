/*
 * Carries one message of the multiplayer card game and converts it to and from JSON text. ToJson
 * always writes MessageType, Buzz and ShowAdvert, and writes every other field only when it is
 * set. It nests the settings, the scores and a state change whose shared cards go through
 * GetJSonObject. FromJson reads the same key names back, with FromJsonObject rebuilding each
 * shared card, and gives a card response special handling. Parsing errors are logged rather than
 * thrown, so a caller always gets an object, filled up to the first bad or missing required key.
 */
package com.jalrelia.sharedcarddeck;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameMessage {

    /**
     * Message types travel as the MessageType string and are compared with equals when parsed, so
     * both ends must use the same values.
     */
    public static String MessageType_ScoreChange = "ScoreChange";
    public static String MessageType_StopMultiplayer = "StopMultiplayer";
    public static String MessageType_GameStateChange = "StateChange";
    public static String MessageType_Poke = "Poke";
    public static String MessageType_RequestCard = "ReqCard";
    public static String MessageType_ResponseCard = "RespCard";
    public static String MessageType_GameSettingsChange = "SettingChange";
    public static String MessageType_Hello = "Hello";
    public static String MessageType_HelloReply = "HelloReply";
    public static String MessageType_RequestAdShown= "RequestAdShown";

    public String MessageType;
    public boolean Buzz;
    public GameStateChange StateChange;
    /**
     * Zero means no request: ToJson omits a count of zero or less, and FromJson leaves it at zero
     * when the key is absent.
     */
    public int RequestedCardsCount;
    public String ResponseCard;
    /**
     * Written only when it has at least one entry, so an empty list comes back as null after a
     * round trip.
     */
    public List<String> ResponseCards;
    public List<ScoreObject> Scores;
    /**
     * The sender, recipient and host identifiers are each written only when non-null and read back
     * only when present, so null survives a round trip.
     */
    public String SenderId;
    public String RecipientId;
    public String HostId;
    public GameSettings NewSettings;
    public String DisplayMessage;
    public boolean ShowAdvert;

    public String ToJson()
    {
        JSONObject jObject = new JSONObject();
        try {
            if (HostId != null)
            {
                jObject.put("HostId", HostId);
            }
            if (RecipientId != null)
            {
                jObject.put("RecipientId", RecipientId);
            }
            if (SenderId != null)
            {
                jObject.put("SenderId", SenderId);
            }
            if (DisplayMessage != null)
            {
                jObject.put("DisplayMessage", DisplayMessage);
            }
            // These three keys are always written because FromJson reads them with required
            // getters and stops parsing without them.
            jObject.put("Buzz", Buzz);
            jObject.put("MessageType", MessageType);
            jObject.put("ShowAdvert", ShowAdvert);
            
            if (ResponseCard != null)
            {
                jObject.put("ResponseCard", ResponseCard);
            }
            if (ResponseCards != null && ResponseCards.size() > 0)
            {
                JSONArray list = new JSONArray();
                for (int i = 0; i < ResponseCards.size(); i++) {
                    list.put(ResponseCards.get(i));
                }
                jObject.put("ResponseCards", list);
            }
            if (RequestedCardsCount > 0)
            {
                jObject.put("RequestedCardsCount", RequestedCardsCount);
            }
            
            // All six shared settings are sent, but OwnDeviceId is not, so received settings keep
            // that field's default.
            if (NewSettings != null) {
                JSONObject Settings = new JSONObject();
                Settings.put("AllowCardBackToDeck", NewSettings.AllowCardBackToDeck);
                Settings.put("AllowTakingOfSharedCards", NewSettings.AllowTakingOfSharedCards);
                Settings.put("SharedAreaLarger", NewSettings.SharedAreaLarger);
                Settings.put("NumberOfJokers", NewSettings.NumberOfJokers);
                Settings.put("VibrateOnCardDrawn", NewSettings.VibrateOnCardDrawn);
                Settings.put("CardsFaceDownOnDraw", NewSettings.CardsFaceDownOnDraw);
                
                jObject.put("NewSettings", Settings);
            }
            
            // Unlike ResponseCards, an empty score list is still written as an empty array;
            // FromJson creates its list only on the first entry and so returns null for it.
            if (Scores != null) {
                JSONArray list = new JSONArray();
                for (int i = 0; i < Scores.size(); i++) {
                    ScoreObject score = Scores.get(i);
                    JSONObject Jscore = new JSONObject();
                    Jscore.put("PlayerId", score.getPlayerId());
                    Jscore.put("PlayerName", score.getPlayerName());
                    Jscore.put("Score", score.getScore());
                    
                    list.put(Jscore);
                }
                jObject.put("Scores", list);
            }
            
            if (StateChange != null)
            {
                JSONObject jStateChange = new JSONObject();
                if (StateChange.AddedSharedCard != null) {
                    jStateChange.put("AddedSharedCard", GetJSonObject(StateChange.AddedSharedCard));
                }
                if (StateChange.RemovedSharedCard != null) {
                    jStateChange.put("RemovedSharedCard", GetJSonObject(StateChange.RemovedSharedCard));
                }
                if (StateChange.MovedSharedCard != null) {
                    jStateChange.put("MovedSharedCard", GetJSonObject(StateChange.MovedSharedCard));
                }
                
                // Deck size and the clear flag are always written, so a receiver gets -1 when the
                // sender never set a size.
                jStateChange.put("CurrentDeckSize", StateChange.CurrentDeckSize);
                jStateChange.put("ClearCards", StateChange.ClearCards);
                
                if ( StateChange.CardReturnedToDeck != null)
                {
                    jStateChange.put("CardReturnedToDeck", StateChange.CardReturnedToDeck);
                }

                // Empty initial card lists are skipped, matching FromJson, which leaves the list
                // null when none arrive.
                if ( StateChange.InitialSharedCards !=null && StateChange.InitialSharedCards.size() > 0)
                {
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < StateChange.InitialSharedCards.size(); i++) {
                        list.put(GetJSonObject(StateChange.InitialSharedCards.get(i)));
                    }
                    jStateChange.put("InitialSharedCards", list);
                }
                
                jObject.put("StateChange", jStateChange);
            }

            
        } catch (JSONException e)
        {
            // On failure the output holds the keys put so far and is still returned as text.
            Log.e("GameStateChange", e.getMessage());
        }
        
        // Convert JSONObject to String
        return jObject.toString();
    }

    /**
     * Returns null for a null card; otherwise it returns an object with all six card fields, which
     * FromJsonObject reads back. After a failure the partly filled object is still returned.
     */
    private JSONObject GetJSonObject(SharedCard card)
    {
        JSONObject jObject = null;

        if (card != null)
        {
            try {
                jObject = new JSONObject();
                jObject.put("CardName", card.CardName);
                jObject.put("OffsetFromLeft", card.OffsetFromLeft);
                jObject.put("OffsetFromTop", card.OffsetFromTop);
                jObject.put("Elevation", card.Elevation);
                jObject.put("Sideways", card.Sideways);
                jObject.put("FaceDown", card.FaceDown);
            } catch (JSONException e)
            {
                Log.e("GameStateChange", e.getMessage());
            }
        }

        return  jObject;
        
    }

    /**
     * Name, both offsets and elevation are required. Sideways and FaceDown are optional and keep
     * the SharedCard defaults when absent. On a missing required key the card is still returned,
     * filled up to that key, and is never null.
     */
    private static SharedCard FromJsonObject(JSONObject jObject)
    {
        SharedCard card = null;
        try {
            card = new SharedCard();
            
            card.CardName = jObject.getString("CardName");
            
            card.OffsetFromLeft = jObject.getInt("OffsetFromLeft");
            card.OffsetFromTop = jObject.getInt("OffsetFromTop");
            card.Elevation = jObject.getInt("Elevation");
            if (jObject.has("Sideways")) {
                card.Sideways = jObject.getBoolean("Sideways");
            }
            if (jObject.has("FaceDown")) {
                card.FaceDown = jObject.getBoolean("FaceDown");
            }
        } catch (JSONException e)
        {
            Log.e("FromJsonObject", e.getMessage());
        }
        
        return card;
    }
    
    
    /**
     * Required keys are read first: a missing MessageType, ShowAdvert or Buzz stops parsing there
     * and leaves every other field at its default. If the text is not a JSON object, the empty
     * message comes back with MessageType null.
     */
    public static GameMessage FromJson(String data)
    {
        GameMessage message = new GameMessage();
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(data);

            message.MessageType = jObj.getString("MessageType");
            message.ShowAdvert = jObj.getBoolean("ShowAdvert");
            message.Buzz = jObj.getBoolean("Buzz");
            
            if (jObj.has("HostId")) {
                message.HostId = jObj.getString("HostId");
            }
            if (jObj.has("SenderId")) {
                message.SenderId = jObj.getString("SenderId");
            }
            if (jObj.has("RecipientId")) {
                message.RecipientId = jObj.getString("RecipientId");
            }
            if (jObj.has("DisplayMessage")) {
                message.DisplayMessage = jObj.getString("DisplayMessage");
            }
            if (jObj.has("RequestedCardsCount")) {
                message.RequestedCardsCount = jObj.getInt("RequestedCardsCount");
            }

            // Once NewSettings is present, all six of its keys are required; a missing one leaves
            // the settings attached but only partly filled and ends parsing of the whole message.
            if (jObj.has("NewSettings")) {
                GameSettings settings = new GameSettings();
                message.NewSettings = settings;
                JSONObject Jsettings = jObj.getJSONObject("NewSettings");
                settings.AllowCardBackToDeck = Jsettings.getBoolean("AllowCardBackToDeck");
                settings.AllowTakingOfSharedCards = Jsettings.getBoolean("AllowTakingOfSharedCards");
                settings.SharedAreaLarger = Jsettings.getBoolean("SharedAreaLarger");
                settings.NumberOfJokers = Jsettings.getInt("NumberOfJokers");
                settings.VibrateOnCardDrawn = Jsettings.getBoolean("VibrateOnCardDrawn");
                settings.CardsFaceDownOnDraw = Jsettings.getBoolean("CardsFaceDownOnDraw");
            }

            if (jObj.has("ResponseCard")) {
                message.ResponseCard = jObj.getString("ResponseCard");
            }
            if (jObj.has("Scores")) {
                JSONArray arr = jObj.getJSONArray("Scores");
                for (int i = 0; i < arr.length(); i++)
                {
                    JSONObject obj = arr.getJSONObject(i);
                    // The list is created on the first entry, so an empty Scores array leaves
                    // Scores null.
                    if (message.Scores == null)
                    {
                        message.Scores = new ArrayList<>();
                    }
                    ScoreObject score = new ScoreObject();
                    score.setPlayerId(obj.getString("PlayerId"));
                    score.setPlayerName(obj.getString("PlayerName"));
                    score.setScore(obj.getInt("Score"));
                    
                    message.Scores.add(score);
                }
            }
            if (jObj.has("ResponseCards")) {

                // Unlike Scores, this list is created before the loop, so an empty array gives an
                // empty list rather than null.
                message.ResponseCards = new ArrayList<>();
                JSONArray arr = jObj.getJSONArray("ResponseCards");
                for (int i = 0; i < arr.length(); i++)
                {
                    String item = arr.getString(i);
                    
                    message.ResponseCards.add(item);
                }
            }
            if (jObj.has("StateChange")) {

                message.StateChange = new GameStateChange();
                
                JSONObject jStateChange = jObj.getJSONObject("StateChange");
                
                // Inside a state change, ClearCards and CurrentDeckSize are required, while the
                // shared-card entries and the returned card are optional.
                message.StateChange.ClearCards = jStateChange.getBoolean("ClearCards");
                message.StateChange.CurrentDeckSize = jStateChange.getInt("CurrentDeckSize");
                
                if (jStateChange.has("CardReturnedToDeck"))
                {
                    message.StateChange.CardReturnedToDeck = jStateChange.getString("CardReturnedToDeck");
                }
                
                JSONObject addedCard = null;
                JSONObject removedCard = null;
                JSONObject movedCard = null;
                
                if (jStateChange.has("AddedSharedCard")) {
                    addedCard = jStateChange.getJSONObject("AddedSharedCard");
                }
                if (addedCard != null) {
                    message.StateChange.AddedSharedCard = FromJsonObject(addedCard);
                }
                if (jStateChange.has("RemovedSharedCard")) {
                    removedCard = jStateChange.getJSONObject("RemovedSharedCard");
                }
                if (removedCard != null) {
                    message.StateChange.RemovedSharedCard = FromJsonObject(removedCard);
                }
                if (jStateChange.has("MovedSharedCard")) {
                    movedCard = jStateChange.getJSONObject("MovedSharedCard");
                }
                if (movedCard != null) {
                    message.StateChange.MovedSharedCard = FromJsonObject(movedCard);
                }

                if (jStateChange.has("InitialSharedCards")) {
                    JSONArray arr = jStateChange.getJSONArray("InitialSharedCards");
                    // FromJsonObject does not return null, so the list holds one card per object
                    // in the array, even for objects missing fields.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        if (message.StateChange.InitialSharedCards == null)
                        {
                            message.StateChange.InitialSharedCards = new ArrayList<>();
                        }
                        SharedCard item = FromJsonObject(obj);
                        message.StateChange.InitialSharedCards.add(item);
                    }
                }
            }
            
            // Request and state-change messages keep the state change parsed above; these two
            // branches do nothing.
            if ( message.MessageType.equals(MessageType_RequestCard)
            ){}
            else if ( message.MessageType.equals(MessageType_ResponseCard)
            )
            {
                // a card response keeps only the current deck size of the state change
                if (jObj.has("StateChange")) {
                    JSONObject jStateChange = jObj.getJSONObject("StateChange");
                    
                    message.StateChange = new GameStateChange();

                    if(jStateChange.has("CurrentDeckSize"))
                    {
                        message.StateChange.CurrentDeckSize = jStateChange.getInt("CurrentDeckSize");
                    }
                    
                }
                
                
            }
            else if ( message.MessageType.equals(MessageType_GameStateChange)
            )
            {
            }
            

        } catch (JSONException e)
        {
            // The exception message is logged and the partly filled message is returned, so
            // callers must allow for missing fields.
            Log.e("GameMessage", e.getMessage());
        }
        return message;
    }
    
}
