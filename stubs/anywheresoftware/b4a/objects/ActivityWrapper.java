// Stand-in for the B4A runtime class ActivityWrapper, written from this project's callers (main, settings).
package anywheresoftware.b4a.objects;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.LayoutBuilder;

// Wraps the activity's content FrameLayout.
public class ActivityWrapper extends AbsObjectWrapper<FrameLayout> {
    public static class MenuItemEntry {
        public final CharSequence title;
        public final String eventName;
        MenuItemEntry(CharSequence title, String eventName) { this.title = title; this.eventName = eventName; }
    }

    // Read by the activity's onCreateOptionsMenu.
    public final ArrayList<MenuItemEntry> menuItems = new ArrayList<>();

    public void LoadLayout(String name, BA ba) throws Exception {
        LayoutBuilder.LoadLayout(getObject(), name, ba);
    }

    public void AddMenuItem(CharSequence title, String eventName) {
        menuItems.add(new MenuItemEntry(title, eventName));
    }

    public void Finish() {
        ((Activity) getObject().getContext()).finish();
    }

    public void setTitle(CharSequence title) {
        ((Activity) getObject().getContext()).setTitle(title);
    }
}
