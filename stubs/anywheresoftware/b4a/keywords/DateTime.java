// Stand-in for the B4A runtime class DateTime, written from this project's callers.
package anywheresoftware.b4a.keywords;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import anywheresoftware.b4a.BA;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DateTime {
    public static final long TicksPerSecond = 1000L;
    public static final long TicksPerMinute = 60 * TicksPerSecond;
    public static final long TicksPerHour = 60 * TicksPerMinute;
    public static final long TicksPerDay = 24 * TicksPerHour;
    private static String dateFormat = "MM/dd/yyyy";
    private static String timeFormat = "HH:mm:ss";
    private static TimeZone zone = TimeZone.getDefault();

    public static long getNow() { return System.currentTimeMillis(); }
    public static String getDateFormat() { return dateFormat; }
    public static void setDateFormat(String f) { dateFormat = f; }
    public static void setTimeFormat(String f) { timeFormat = f; }
    public static void SetTimeZone(double hours) { zone = new SimpleTimeZone((int) Math.round(hours * TicksPerHour), "GMT"); }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(zone);
        return f;
    }

    private static Calendar calendar(long ticks) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(ticks);
        return c;
    }

    public static String Date(long ticks) { return format(dateFormat).format(new Date(ticks)); }
    public static String Time(long ticks) { return format(timeFormat).format(new Date(ticks)); }
    public static long DateParse(String date) throws ParseException { return format(dateFormat).parse(date).getTime(); }

    // Milliseconds since midnight for a time of day.
    public static long TimeParse(String time) throws ParseException {
        // Unlike B4A, whose TimeParse gives the ticks of that time on today's date, this stub
        // returns only the offset from midnight, so 08:00:00 gives 28,800,000.
        Calendar c = calendar(format(timeFormat).parse(time).getTime());
        return ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000 + c.get(Calendar.MILLISECOND);
    }

    public static long DateTimeParse(String date, String time) throws ParseException { return DateParse(date) + TimeParse(time); }
    public static int GetSecond(long ticks) { return calendar(ticks).get(Calendar.SECOND); }
    public static int GetMinute(long ticks) { return calendar(ticks).get(Calendar.MINUTE); }
    public static int GetHour(long ticks) { return calendar(ticks).get(Calendar.HOUR_OF_DAY); }
    public static int GetDayOfWeek(long ticks) { return calendar(ticks).get(Calendar.DAY_OF_WEEK); }

    public static void ListenToExternalTimeChanges(BA ba) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { ba.raiseEvent(null, "DateTime_TimeChanged"); }
        };
        if (Build.VERSION.SDK_INT >= 33) BA.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else BA.applicationContext.registerReceiver(receiver, filter);
    }
}
