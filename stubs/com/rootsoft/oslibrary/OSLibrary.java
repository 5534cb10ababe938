// Stand-in for the OSLibrary (free internal space only), written from this project's callers.
package com.rootsoft.oslibrary;

import anywheresoftware.b4a.BA;

public class OSLibrary {
    private BA ba;

    public void Initialize(BA ba, String eventName) {
        this.ba = ba;
    }

    /** Bytes free for the app in its files dir. */
    public long getAvailableInternalMemorySize() {
        android.content.Context c = ba != null && ba.context != null ? ba.context : BA.applicationContext;
        return c.getFilesDir().getUsableSpace();
    }
}
