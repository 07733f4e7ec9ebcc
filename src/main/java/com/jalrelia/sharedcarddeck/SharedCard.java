/*
 * Plain record of one shared-area card: its name, facing, offsets, elevation and sideways
 * rotation.
 */
package com.jalrelia.sharedcarddeck;

public class SharedCard {

    public String CardName;
    public boolean FaceDown;
    public int OffsetFromTop;
    public int OffsetFromLeft;
    public int Elevation;
    public boolean Sideways;

}
