package com.syverel.pearl;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

public class rboxplayer extends B4AClass.ImplB4AClass implements BA.SubDelegator{
/**
 * Plain value record for a track; Initialize sets IsInitialized and empties the strings so callers
 * can test IsInitialized before reading fields.
 */
public static class _trackinfo{
public boolean IsInitialized;
public String CatalogId;
public String Url;
public void Initialize() {
IsInitialized = true;
CatalogId = "";
Url = "";
}
@Override
 public String toString() {
     return BA.TypeToString(this, false);}
}public static class _trackdata{
public boolean IsInitialized;
public String CatalogId;
public String Title;
public long Duration;
public int PlayListID;
public int PlayType;
public String Url;
public int Volume;
public int TrackIndex;
public boolean IsAlarm;
public String Path;
/**
 * Resets every field to empty or zero, with IsAlarm false, so a reused instance keeps no earlier
 * track's values.
 */
public void Initialize() {
IsInitialized = true;
CatalogId = "";
Title = "";
Duration = 0L;
PlayListID = 0;
PlayType = 0;
Url = "";
Volume = 0;
TrackIndex = 0;
IsAlarm = false;
Path = "";
}
@Override
 public String toString() {
     return BA.TypeToString(this, false);}
}
}
