// Stand-in for the B4A runtime class LayoutBuilder, written from this project's callers (designerscripts, ActivityWrapper).
package anywheresoftware.b4a.keywords;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ButtonWrapper;
import anywheresoftware.b4a.objects.EditTextWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.ProgressBarWrapper;
import anywheresoftware.b4a.objects.ViewWrapper;

public class LayoutBuilder {
    public static class ViewWrapperAndAnchor {
        public ViewWrapper<?> vw;
    }

    public interface DesignerTextSizeMethod {
        void setTextSize(float size);
    }

    private static double scaleRate;
    private static int width, height;
    private static float density = 1f;

    public static void setScaleRate(double rate) {
        scaleRate = rate;
    }

    public static boolean isPortrait() {
        return height >= width;
    }

    // Moves and sizes every view by 1 + rate * (screen size / 320x480 design size - 1).
    public static void scaleAll(LinkedHashMap<String, ViewWrapperAndAnchor> views) {
        double delta = (width + height) / ((320.0 + 480.0) * density) - 1;
        double s = 1 + scaleRate * delta;
        // B4A's AutoScaleAll also scales each view's text size, but this stub changes only left,
        // top, width and height.
        for (ViewWrapperAndAnchor v : views.values()) {
            ViewWrapper<?> w = v.vw;
            w.setLeft((int) (w.getLeft() * s));
            w.setTop((int) (w.getTop() * s));
            w.setWidth((int) (w.getWidth() * s));
            w.setHeight((int) (w.getHeight() * s));
        }
    }

    // Layout naming rule: B4A layout "<name>" is the resource R.layout.layout<name> (layout "1" -> res/layout/layout1.xml).
    public static void LoadLayout(ViewGroup parent, String name, BA ba) throws Exception {
        Activity act = ba.activity;
        // Unlike B4A, which loads the Designer's .bal layout file from the assets, this stub
        // inflates an Android XML layout resource and then runs the matching designer script class
        // through reflection.
        int id = act.getResources().getIdentifier("layout" + name, "layout", act.getPackageName());
        if (id == 0)
            throw new RuntimeException("Layout not found: " + name);
        View root = LayoutInflater.from(act).inflate(id, parent, false);
        parent.addView(root);
        LinkedHashMap<String, ViewWrapperAndAnchor> views = new LinkedHashMap<>();
        collect(root, views, ba);
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        width = parent.getWidth() > 0 ? parent.getWidth() : dm.widthPixels;
        height = parent.getHeight() > 0 ? parent.getHeight() : dm.heightPixels;
        density = dm.density;
        Class<?> ls = Class.forName(act.getClass().getPackage().getName() + ".designerscripts.LS_" + name);
        ls.getMethod("LS_general", LinkedHashMap.class, int.class, int.class, float.class)
                .invoke(null, views, width, height, density);
    }

    private static void collect(View v, LinkedHashMap<String, ViewWrapperAndAnchor> views, final BA ba) throws Exception {
        if (v.getTag() instanceof String) {
            final String tag = ((String) v.getTag()).toLowerCase();
            ViewWrapper<?> w;
            if (v instanceof EditText) w = new EditTextWrapper();
            else if (v instanceof Button) w = new ButtonWrapper();
            else if (v instanceof TextView) w = new LabelWrapper();
            else if (v instanceof ProgressBar) w = new ProgressBarWrapper();
            else w = new ViewWrapper<View>();
            AbsObjectWrapper.ConvertToWrapper(w, v);
            ViewWrapperAndAnchor a = new ViewWrapperAndAnchor();
            a.vw = w;
            views.put(tag, a);
            try {
                Field f = ba.activity.getClass().getField("_" + tag);
                if (f.getType().isInstance(w))
                    f.set(ba.activity, w);
            } catch (NoSuchFieldException e) {
                // a view the activity does not name
            }
            if (ba.subExists(tag + "_click")) {
                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ba.raiseEvent(view, tag + "_click");
                    }
                });
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                collect(g.getChildAt(i), views, ba);
        }
    }
}
