// Stand-in for the B4A runtime class Common (the keywords), written from this project's callers.
package anywheresoftware.b4a.keywords;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.B4AException;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.streams.File;

import java.nio.charset.Charset;
import java.util.Random;

public class Common {
    public static final boolean True = true;
    public static final boolean False = false;
    public static final File File = new File();
    public static final Bit Bit = new Bit();
    public static final DateTime DateTime = new DateTime();
    public static final Regex Regex = new Regex();
    public static final B4AApplication Application = new B4AApplication();
    public static float Density = android.content.res.Resources.getSystem().getDisplayMetrics().density;
    private static final Random random = new Random();

    public static char Chr(int code) { return (char) code; }
    public static double Abs(double d) { return Math.abs(d); }
    public static int Rnd(int min, int max) { return min + random.nextInt(max - min); }
    public static boolean Not(boolean b) { return !b; }

    public static boolean IsNumber(String s) {
        try {
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String BytesToString(byte[] data, int start, int length, String charset) {
        return new String(data, start, length, Charset.forName(charset));
    }

    public static String NumberFormat(double number, int minimumIntegers, int maximumFractions) {
        java.text.NumberFormat f = java.text.NumberFormat.getInstance();
        f.setMinimumIntegerDigits(minimumIntegers);
        f.setMaximumFractionDigits(maximumFractions);
        return f.format(number);
    }

    public static B4AException LastException(BA ba) {
        B4AException e = new B4AException();
        e.setObject(ba.getLastException());
        return e;
    }

    public static void LogImpl(String id, String msg, int color) { BA.LogInfo(msg); }
    public static void Log(String msg) { BA.LogInfo(msg); }

    public static String SmartStringFormatter(String format, Object o) {
        // The format argument is ignored, so every number prints as BA.NumberToString gives it,
        // unlike B4A, where a format such as 1.2 in a smart string applies number formatting.
        return o instanceof Number ? BA.NumberToString(((Number) o).doubleValue()) : String.valueOf(o);
    }

    // A component is a class instance (its BA) or a module class (its static field processBA).
    private static BA target(Object component) {
        if (component instanceof B4AClass) return ((B4AClass) component).getBA();
        try {
            return (BA) ((Class<?>) component).getField("processBA").get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Context context(BA ba) { return ba.context != null ? ba.context : BA.applicationContext; }

    public static boolean IsPaused(BA ba, Object component) {
        BA t = target(component);
        return t == null || t.isActivityPaused();
    }

    public static Object CallSubNew(BA ba, Object component, String sub) { return CallSubNew3(ba, component, sub); }

    public static Object CallSubNew3(BA ba, Object component, String sub, Object... args) {
        BA t = target(component);
        if (t == null || t.isActivityPaused()) return "";
        return t.raiseEvent(null, sub, args);
    }

    public static void CallSubDelayed(BA ba, Object component, String sub) { delayed(ba, component, sub); }
    public static void CallSubDelayed2(BA ba, Object component, String sub, Object arg) { delayed(ba, component, sub, arg); }

    private static void delayed(BA ba, Object component, String sub, Object... args) {
        Runnable call = () -> target(component).raiseEvent(null, sub, args);
        BA t = target(component);
        if (t != null && !t.isActivityPaused()) {
            new Handler(Looper.getMainLooper()).post(call);
            return;
        }
        Class<?> module = (Class<?>) component;
        BA.keepCall(module.getName(), call);
        if (Service.class.isAssignableFrom(module)) StartService(ba, module);
        else StartActivity(ba, module);
    }

    public static void StartActivity(BA ba, Object component) {
        Context c = context(ba);
        Intent i = component instanceof Class ? new Intent(c, (Class<?>) component)
                : component instanceof IntentWrapper ? ((IntentWrapper) component).getObject() : (Intent) component;
        if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    public static void StartService(BA ba, Object component) {
        Context c = context(ba);
        c.startService(new Intent(c, (Class<?>) component));
    }

    public static void Sleep(BA ba, BA.ResumableSub rs, long ms) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                rs.resume(ba, null);
            } catch (Exception e) {
                BA.LogInfo(String.valueOf(e));
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
        }, ms);
    }

    public static void WaitFor(String event, BA ba, BA.ResumableSub rs, Object sender) { ba.addWait(event, rs, sender); }
}
