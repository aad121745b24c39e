/*
 * Turns message timestamps into display strings. The public entry points read the system
 * 12/24-hour setting and the current locale from the application context, then call getTimestamp,
 * which picks a format by how old the timestamp is: just now, minutes ago, today's clock time,
 * weekday, month and day, or full numeric date. For the US locale, the full forms use fixed
 * SimpleDateFormat patterns; other locales use DateUtils flags. Calendar-day counts go through one
 * shared static Time object, guarded by a synchronized method.
 */
package com.brabetia.spamhound.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.google.common.annotations.VisibleForTesting;
import com.brabetia.spamhound.Factory;
import com.brabetia.spamhound.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Methods project wide need from the underlying date/time classes.
 */
public class Dates {
  /**
   * The larger spans are built from the second so that every age comparison below uses plain
   * millisecond deltas.
   */
  public static final long SECOND_IN_MILLIS = 1000;
  public static final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;
  public static final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;
  public static final long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;
  public static final long WEEK_IN_MILLIS = DAY_IN_MILLIS * 7;

  /**
   * Created on first use in getNumberOfDaysPassed and touched nowhere else, so its synchronization
   * covers every access.
   */
  private static Time sThenTime;

  /**
   * One of these two flags is ORed into the DateUtils flags, and getExplicitFormattedTime tests
   * the 24-hour bit to choose its pattern.
   */
  @VisibleForTesting
  public static final int FORCE_24_HOUR = DateUtils.FORMAT_24HOUR;
  @VisibleForTesting
  public static final int FORCE_12_HOUR = DateUtils.FORMAT_12HOUR;

  private Dates() {}

  private static Context getContext() {
    return Factory.get().getApplicationContext();
  }

  /**
   * Formats a timestamp relative to the current time.
   *
   * @return formatted string: x [minutes/hours/days] ago or just now
   */
  public static CharSequence getRelativeTimeSpanString(long timeToUse) {
    final long now = System.currentTimeMillis();
    // A timestamp in the future gives a negative difference, so it also lands here and shows as
    // just now.
    if (now - timeToUse < MINUTE_IN_MILLIS) {
      return getContext().getResources().getText(R.string.posted_just_now);
    }
    try {
      // Passing MINUTE_IN_MILLIS as the minimum resolution keeps the platform from reporting any
      // unit finer than minutes.
      return DateUtils.getRelativeTimeSpanString(
          timeToUse, now, MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    } catch (NullPointerException npe) {
      // The platform formatter may throw; fall back to the short formatter.
      return getShortRelativeTimeSpanString(timeToUse);
    }
  }

  public static CharSequence getConversationTimeString(long timestamp) {
    return getTimeString(timestamp, true /* abbreviated */, false /* ignoreRecent*/);
  }

  /**
   * @return a formatted message detail string.
   */
  public static CharSequence getMessageTimeString(long timestamp) {
    return getTimeString(timestamp, false /* abbreviated */, false /* ignoreRecent*/);
  }

  /**
   * showTodayAs24Hrs only feeds the abbreviated flag; the 12/24-hour choice still comes from the
   * system setting in getTimeString.
   */
  public static CharSequence getWidgetTimeString(long timestamp, boolean showTodayAs24Hrs) {
    return getTimeString(timestamp, showTodayAs24Hrs /* abbreviated */, true /* ignoreRecent*/);
  }

  public static CharSequence getFastScrollPreviewTimeString(long timestamp) {
    // ignoreRecent skips the just-now and minutes-ago branches, so a stamp from five minutes ago
    // shows as today's clock time.
    return getTimeString(timestamp, true /* abbreviated */, true /* ignoreRecent*/);
  }

  /**
   * @return a formatted message detail string but without additional text prepended to the front.
   */
  public static CharSequence getMessageDetailsTimeString(long timestamp) {
    // Skips the age-based choice and always produces the full numeric date with time.
    final Context ctx = getContext();
    int flag = 0;
    if (DateFormat.is24HourFormat(ctx)) {
      flag = FORCE_24_HOUR;
    } else {
      flag = FORCE_12_HOUR;
    }
    Resources res = ctx.getResources();
    Locale currLocale = res.getConfiguration().locale;
    return getOlderThanAYearTimestamp(
        timestamp, currLocale, false /* abbreviated */, flag /* forceFormat */);
  }

  /**
   * @param abbreviated Whether the week day and time string should be abbreviated or long form.
   */
  private static CharSequence getTimeString(long timestamp, boolean abbreviated,
      boolean ignoreRecent) {
    int flag = 0;
    final Context ctx = getContext();
    // Exactly one of the two force flags is chosen here and handed down to every formatter.
    if (DateFormat.is24HourFormat(ctx)) {
      flag = FORCE_24_HOUR;
    } else {
      flag = FORCE_12_HOUR;
    }

    final long now = System.currentTimeMillis();
    Resources res = ctx.getResources();
    Locale currLocale = res.getConfiguration().locale;
    return getTimestamp(timestamp, now, abbreviated, currLocale, flag /* forceFormat */,
        ignoreRecent);
  }

  /*
   * Picks the format by how far the timestamp lies before now.
   */
  @VisibleForTesting
  public static CharSequence getTimestamp(long timestamp, long now, boolean abbreviated, Locale currLocale, int forceFormat, boolean ignoreRecent) {
    // Branches are checked in order, so the earliest match wins. For example, a stamp 3 days old
    // has a nonzero day count and a delta under a week, so it gets the weekday form. Because 52
    // weeks is 364 days, a stamp 365 days old falls through to the older-than-a-year form.
    final long delta = now - timestamp;

    if (!ignoreRecent && delta < MINUTE_IN_MILLIS) {
      return getLessThanAMinuteOldTimeString(abbreviated);
    } else if (!ignoreRecent && delta < HOUR_IN_MILLIS) {
      return getLessThanAnHourOldTimeString(delta, forceFormat);
    } else if (getNumberOfDaysPassed(timestamp, now) == 0) {
      return getTodayTimeStamp(timestamp, forceFormat);
    } else if (delta < WEEK_IN_MILLIS) {
      return getThisWeekTimestamp(timestamp, currLocale, abbreviated, forceFormat);
    } else if (delta < 52 * WEEK_IN_MILLIS) {
      return getThisYearTimestamp(timestamp, currLocale, abbreviated, forceFormat);
    } else {
      return getOlderThanAYearTimestamp(timestamp, currLocale, abbreviated, forceFormat);
    }
  }

  private static CharSequence getLessThanAMinuteOldTimeString(boolean abbreviated) {
    return getContext().getResources()
        .getText(abbreviated ? R.string.posted_just_now : R.string.posted_now);
  }

  private static CharSequence getLessThanAnHourOldTimeString(long delta, int forceFormat) {
    // Integer division truncates, so 119 seconds gives 1. The same count both selects the plural
    // form and fills its placeholder.
    final long minutes = delta / MINUTE_IN_MILLIS;
    Context context = getContext();
    return String.format(context.getResources()
        .getQuantityString(R.plurals.num_minutes_ago, (int) minutes), minutes);
  }

  private static CharSequence getTodayTimeStamp(long timestamp, int forceFormat) {
    return DateUtils.formatDateTime(getContext(), timestamp,
        DateUtils.FORMAT_SHOW_TIME | forceFormat);
  }

  private static CharSequence getExplicitFormattedTime(long timestamp, int forceFormat,
      String format24, String format12) {
    SimpleDateFormat dateFormat = null;
    // Masks out the 24-hour bit, so other flags ORed into forceFormat do not affect the pattern
    // choice.
    if ((forceFormat & DateUtils.FORMAT_24HOUR) == DateUtils.FORMAT_24HOUR) {
      // SimpleDateFormat built without a locale formats month and weekday names in the JVM default
      // locale.
      dateFormat = new SimpleDateFormat(format24);
    } else {
      dateFormat = new SimpleDateFormat(format12);
    }
    return dateFormat.format(new Date(timestamp));
  }

  /*
   * Returns a date string like 'Mon 10:04PM' (US Format) for a week old timestamp.
   * Caller should discount today/yesterday.
   */
  private static CharSequence getThisWeekTimestamp(long timestamp, Locale currLocale,
      boolean abbreviated, int forceFormat) {
    final Context ctx = getContext();
    if (abbreviated) {
      // Without FORMAT_SHOW_TIME, the abbreviated form shows only the weekday name.
      return DateUtils.formatDateTime(ctx, timestamp,
          DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY
              | forceFormat);
    } else {
      if (currLocale.equals(Locale.US)) {
        return getExplicitFormattedTime(timestamp, forceFormat, "EEE HH:mm", "EEE h:mmaa");
      } else {
        return DateUtils.formatDateTime(ctx, timestamp,
            DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME
                | forceFormat);
      }
    }
  }

  /*
   * Returns a date string like 'Jun 28, 2:30AM' (US format) for a year old timestamp.
   * Caller should discount current year.
   */
  private static CharSequence getThisYearTimestamp(long timestamp, Locale currLocale,
      boolean abbreviated, int forceFormat) {
    final Context ctx = getContext();
    if (abbreviated) {
      // The abbreviated form shows month and day with the year suppressed and no time of day.
      return DateUtils.formatDateTime(ctx, timestamp,
          DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
              | forceFormat);
    } else if (currLocale.equals(Locale.US)) {
      return getExplicitFormattedTime(timestamp, forceFormat, "MMM d, HH:mm", "MMM d, h:mmaa");
    } else {
      return DateUtils.formatDateTime(ctx, timestamp,
          DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
              | DateUtils.FORMAT_SHOW_TIME | forceFormat);
    }
  }

  /*
   * Returns a string like '6/30/12, 1:29PM' (US format) for timestamps over a year old.
   */
  private static CharSequence getOlderThanAYearTimestamp(long timestamp, Locale currLocale,
      boolean abbreviated, int forceFormat) {
    final Context ctx = getContext();
    if (abbreviated) {
      if (currLocale.equals(Locale.US)) {
        // Both patterns are the same because this short form carries no time, so the 12/24-hour
        // choice does not matter.
        return getExplicitFormattedTime(timestamp, forceFormat, "M/d/yy", "M/d/yy");
      } else {
        // forceFormat is not ORed in here, since no time is shown.
        return DateUtils.formatDateTime(ctx, timestamp,
            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
      }
    } else if (currLocale.equals(Locale.US)) {
      return getExplicitFormattedTime(
          timestamp, forceFormat, "M/d/yy, HH:mm", "M/d/yy, h:mmaa");
    } else {
      return DateUtils.formatDateTime(ctx, timestamp,
          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE
              | DateUtils.FORMAT_SHOW_TIME | forceFormat);
    }
  }

  /**
   * Formats either minutes/hours/days though like 1 minute/1 hour/5 hours or 7 days ago
   *
   * @return formatted string
   */
  public static CharSequence getShortRelativeTimeSpanString(long timeToUse) {
    final long now = System.currentTimeMillis();
    // Math.abs makes a future timestamp count the same as a past one at the same distance.
    final long delta = Math.abs(now - timeToUse);

    final Context context = getContext();
    long duration;
    int plural;
    if (delta < HOUR_IN_MILLIS) {
      duration = delta / MINUTE_IN_MILLIS;
      plural = R.plurals.num_minutes_ago;
    } else if (delta < DAY_IN_MILLIS) {
      duration = delta / HOUR_IN_MILLIS;
      plural = R.plurals.num_hours_ago;
    } else if (delta >= WEEK_IN_MILLIS) {
      // Giving the same start and end makes formatDateRange print a single date rather than a
      // range.
      return DateUtils.formatDateRange(context, timeToUse, timeToUse,
          DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
    } else {
      // Days are counted in calendar days, so 26 hours can come out as 1 or 2 depending on where
      // midnight falls.
      duration = getNumberOfDaysPassed(timeToUse, now);
      plural = R.plurals.num_days_ago;
    }

    return String.format(context.getResources().getQuantityString(plural, (int) duration), duration);
  }

  /**
   * Gets the absolute difference in calendar days between two timestamps.
   */
  private static synchronized long getNumberOfDaysPassed(long timeFrom, long timeTo) {
    // Created lazily, and safe to do so because this method is synchronized.
    if (sThenTime == null) {
      sThenTime = new Time();
    }
    // Each instant is set before its offset is read, so a daylight-saving change between the two
    // stamps is applied to each one separately.
    sThenTime.set(timeFrom);
    int thenJulianDay = Time.getJulianDay(timeFrom, sThenTime.gmtoff);
    sThenTime.set(timeTo);
    int currentJulianDay = Time.getJulianDay(timeTo, sThenTime.gmtoff);
    // The Julian day difference counts local calendar midnights crossed, and abs makes the
    // argument order irrelevant.
    return Math.abs(currentJulianDay - thenJulianDay);
  }

}
