/*
 * Describes one change to the shared table; null fields mean no such change, and a CurrentDeckSize
 * of -1 means the size was not set.
 */
package com.jalrelia.sharedcarddeck;

import java.util.List;

public class GameStateChange {
    public SharedCard AddedSharedCard = null;
    public SharedCard RemovedSharedCard = null;
    public SharedCard MovedSharedCard = null;
    public String CardReturnedToDeck = null;
    public List<SharedCard> InitialSharedCards = null;
    public int CurrentDeckSize = -1;
    public boolean ClearCards = false;
}
