/*
 * Tests the player's key-value store and the INI parser under Robolectric. Values of five kinds
 * are written with the store password and must read back after a relaunch. A wrong password and a
 * missing key must give the default, and removal and clearing must show in a store newly opened on
 * the same Db file. INI lookups must ignore case and fall back to defaults.
 */
package com.syverel.pearl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Test
    public void valuesSurviveARestart() throws Exception {
        Host.launch();
        rboxplayer p = starter._rboxplayer;
        HashMap<Object, Object> map = new HashMap<>();
        map.put("a", 1);
        p._store._put("Text", "café", p._storepassword);
        p._store._put("Number", 42.5, p._storepassword);
        p._store._put("Flag", true, p._storepassword);
        p._store._put("List", new java.util.ArrayList<Object>(Arrays.asList("x", 2)), p._storepassword);
        p._store._put("Map", map, p._storepassword);
        Host.launch();
        // The player is fetched again after relaunching, so the reads below see the store as a
        // restarted app would.
        p = starter._rboxplayer;
        assertEquals("café", p._store._get("Text", "", p._storepassword));
        // The store must return a Double equal to 42.5 here, whatever type the default 0 has.
        assertEquals(42.5, p._store._get("Number", 0, p._storepassword));
        assertEquals(true, p._store._get("Flag", false, p._storepassword));
        assertEquals(Arrays.asList("x", 2), p._store._get("List", null, p._storepassword));
        assertEquals(map, p._store._get("Map", null, p._storepassword));
    }

    @Test
    public void wrongPasswordMissingKeyRemoveAndClear() throws Exception {
        Host.launch();
        rboxplayer p = starter._rboxplayer;
        keyvaluestore s = p._store;
        s._put("A", "1", p._storepassword);
        s._put("B", "2", p._storepassword);
        assertEquals("def", s._get("A", "def", "wrong"));
        assertEquals("def", s._get("Nope", "def", p._storepassword));
        s._remove("A");
        // A fresh store on the same folder and Db name shows the removal reached storage, not just
        // this instance.
        keyvaluestore again = new keyvaluestore();
        again._initialize(p.getBA(), p._internaldir, "Db");
        assertFalse(again._containskey("A"));
        assertEquals("2", again._get("B", "", p._storepassword));
        s._clear();
        again = new keyvaluestore();
        again._initialize(p.getBA(), p._internaldir, "Db");
        assertFalse(again._containskey("B"));
        assertFalse(again._containskey("Host"));
    }

    @Test
    public void iniKeysSectionsDefaultsWithoutCase() throws Exception {
        Host.launch();
        iniparser ini = new iniparser();
        // The text mixes CRLF and LF line ends, a ; comment line and spaces around an equals sign.
        ini._initialize(starter._rboxplayer.getBA(), "; comment\r\n[SCHEDULE]\r\nID=12\r\nNumberOfEvents = 2\r\n"
                + "[Event_1]\nStartTime=08:00:00\nUrl=/x?a=b\n[EVENT_2]\nStatus=Stop\n");
        assertEquals("12", ini._getvalue("SCHEDULE", "ID", "0"));
        assertEquals("2", ini._getvalue("schedule", "numberOfEvents", "0"));
        assertEquals("08:00:00", ini._getvalue("EVENT_1", "STARTTIME", ""));
        // Only the first = separates key from value, so the query in the URL keeps its =.
        assertEquals("/x?a=b", ini._getvalue("EVENT_1", "Url", ""));
        assertEquals("Stop", ini._getvalue("event_2", "Status", ""));
        assertEquals("none", ini._getvalue("EVENT_2", "StartTime", "none"));
        assertEquals("none", ini._getvalue("EVENT_3", "Status", "none"));
    }
}
