// Stand-in for the B4A runtime class RuntimePermissions, written from this project's callers.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.BA;

public class RuntimePermissions {
    public String GetSafeDirDefaultExternal(String sub) {
        // There is no fallback to File.DirInternal when external storage is missing, unlike B4A.
        java.io.File dir = new java.io.File(BA.applicationContext.getExternalFilesDir(null), sub);
        dir.mkdirs();
        return dir.toString();
    }
}
