// Stand-in for the B4A runtime class IntentWrapper, written from this project's callers.
package anywheresoftware.b4a.objects;

import android.content.Intent;
import android.net.Uri;

import anywheresoftware.b4a.AbsObjectWrapper;

public class IntentWrapper extends AbsObjectWrapper<Intent> {
    public void Initialize(String action, String uri) {
        setObject(uri == null || uri.length() == 0 ? new Intent(action) : new Intent(action, Uri.parse(uri)));
    }

    public int getFlags() { return getObject().getFlags(); }
    public void setFlags(int flags) { getObject().setFlags(flags); }
    public void SetType(String type) { getObject().setDataAndType(getObject().getData(), type); }
}
