// Stand-in for the B4A runtime class BA, written from this project's callers.
package anywheresoftware.b4a;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class BA {
    public static Context applicationContext;
    public static final ThreadLocal<Object> senderHolder = new ThreadLocal<>();
    // Calls kept for modules that are not running, by module class name (see Common.CallSubDelayed).
    private static final HashMap<String, ArrayList<Runnable>> keptCalls = new HashMap<>();
    public final Context context;
    public Activity activity;
    public Service service;
    public BA processBA;
    public HashMap<String, Method> htSubs;
    public Object eventsTarget;
    public String className;
    private boolean paused;
    private Exception lastException;
    // Wait For registrations: lower-case event -> {ResumableSub, sender filter}
    private final HashMap<String, ArrayList<Object[]>> waits = new HashMap<>();

    public BA(Context context, Object unused, HashMap<String, Method> htSubs, String packageName, String className) {
        this.context = context;
        if (applicationContext == null && context != null)
            applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.activity = context instanceof Activity ? (Activity) context : null;
        this.htSubs = htSubs;
        this.className = className;
        this.paused = true;
    }

    public BA(BA parent, Object eventsTarget, HashMap<String, Method> htSubs, String className) {
        this.context = parent.context;
        this.activity = parent.activity;
        this.service = parent.service;
        this.processBA = parent.processBA != null ? parent.processBA : parent;
        this.eventsTarget = eventsTarget;
        this.htSubs = htSubs;
        this.className = className;
    }

    public void loadHtSubs(Class<?> c) {
        if (htSubs == null) htSubs = new HashMap<>();
        for (Method m : c.getDeclaredMethods())
            if (Modifier.isPublic(m.getModifiers()) && m.getName().startsWith("_"))
                htSubs.put(m.getName().substring(1).toLowerCase(Locale.ROOT), m);
    }

    public Object raiseEvent(Object sender, String event, Object... params) {
        return raiseEvent2(sender, false, event, false, params);
    }

    /**
     * In this stub allowDuringPause is ignored and a paused module still gets the event, unlike
     * the B4A runtime, which logs and drops an event raised while paused unless that flag is set.
     */
    public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissing, Object... params) {
        String key = event.toLowerCase(Locale.ROOT);
        if (params == null) params = new Object[0];
        ArrayList<Object[]> list = waits.get(key);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Object[] w = list.get(i);
                if (w[1] != null && w[1] != sender) continue;
                list.remove(i);
                try {
                    ((ResumableSub) w[0]).resume(this, params);
                } catch (Exception e) {
                    throw rethrow(e);
                }
                return null;
            }
        }
        Method m = htSubs == null ? null : htSubs.get(key);
        if (m == null) {
            if (throwErrorIfMissing) throw new RuntimeException("Sub " + event + " was not found.");
            return null;
        }
        senderHolder.set(sender);
        try {
            return m.invoke(eventsTarget, Arrays.copyOf(params, m.getParameterTypes().length));
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static RuntimeException rethrow(Throwable e) {
        LogInfo(String.valueOf(e));
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    public void addWait(String event, ResumableSub rs, Object sender) {
        waits.computeIfAbsent(event.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(new Object[] {rs, sender});
    }

    public static void keepCall(String className, Runnable call) {
        keptCalls.computeIfAbsent(className, k -> new ArrayList<>()).add(call);
    }

    // Runs the calls kept for this module while it was not running.
    public void runKeptCalls() {
        ArrayList<Runnable> calls = keptCalls.remove(className);
        if (calls != null) for (Runnable r : calls) r.run();
    }

    public boolean subExists(String sub) {
        return htSubs != null && htSubs.containsKey(sub.toLowerCase(Locale.ROOT));
    }

    public void setActivityPaused(boolean paused) {
        this.paused = paused;
        if (!paused && keptCalls.containsKey(className)) new Handler(Looper.getMainLooper()).post(this::runKeptCalls);
    }

    public boolean isActivityPaused() { return paused; }

    public void runHook(String name, Object target, Object[] args) { }

    public void setLastException(Exception e) { lastException = e; }

    public Exception getLastException() { return lastException; }

    public static void LogInfo(String msg) { android.util.Log.i("B4A", msg); }

    public static boolean isShellModeRuntimeCheck(BA ba) { return false; }

    public static boolean fastSubCompare(String a, String b) { return a.equalsIgnoreCase(b); }

    public static int switchObjectToInt(Object test, Object... values) {
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (test instanceof Number && v instanceof Number
                    ? ((Number) test).doubleValue() == ((Number) v).doubleValue() : String.valueOf(test).equals(String.valueOf(v)))
                return i;
        }
        return -1;
    }

    public static String ObjectToString(Object o) {
        return o instanceof Double || o instanceof Float ? NumberToString(((Number) o).doubleValue()) : String.valueOf(o);
    }

    public static String NumberToString(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e18) return Long.toString((long) d);
        return Double.toString(d);
    }

    public static String NumberToString(float f) {
        return f == Math.rint(f) && Math.abs(f) < 1e18 ? Long.toString((long) f) : Float.toString(f);
    }

    public static String NumberToString(int i) { return Integer.toString(i); }

    public static String NumberToString(long l) { return Long.toString(l); }

    public static double ObjectToNumber(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o).trim());
    }

    public static long ObjectToLongNumber(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        String s = String.valueOf(o).trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return (long) Double.parseDouble(s);
        }
    }

    public static boolean ObjectToBoolean(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        String s = String.valueOf(o);
        if (s.equals("true") || s.equals("false")) return s.equals("true");
        throw new RuntimeException("Cannot parse: " + s + " as boolean");
    }

    public static CharSequence ObjectToCharSequence(Object o) {
        return o instanceof CharSequence ? (CharSequence) o : String.valueOf(o);
    }

    // A custom type's text: [field=value, ...] over its public instance fields.
    public static String TypeToString(Object o, boolean x) {
        StringBuilder sb = new StringBuilder("[");
        for (Field f : o.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || !Modifier.isPublic(f.getModifiers())) continue;
            if (sb.length() > 1) sb.append(", ");
            try {
                sb.append(f.getName()).append('=').append(ObjectToString(f.get(o)));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return sb.append(']').toString();
    }

    public interface SubDelegator {
        Object SubNotFound = new Object();
        Object callSub(String sub, Object sender, Object[] args) throws Exception;
    }

    public abstract static class ResumableSub {
        public int state;
        public int catchState;
        public abstract void resume(BA ba, Object[] result) throws Exception;
    }

    public interface IterableList {
        int getSize();
        Object Get(int index);
    }
}
