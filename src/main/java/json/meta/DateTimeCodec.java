package json.meta;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Abstract class for date-time patterns.
 */
public abstract class DateTimeCodec {
    /**
     * The pattern of the date-time.
     */
    public final String pattern;

    /**
     * Whether the pattern is "millis".
     */
    public final boolean isMillis;

    /**
     * Whether the pattern is "iso8601".
     */
    public final boolean isIso8601;

    /**
     * Whether the pattern is "unixtime".
     */
    public final boolean isUnixtime;

    /**
     * Whether is the full date-time format("yyyyMMddHHmmssSSSZ").
     */
    public final boolean isFullZone;

    /**
     * The locale of the date-time pattern.
     */
    public final Locale locale;

    /**
     * The formatter to format the date-time.
     */
    DateTimeFormatter formatter;

    /**
     * whether the pattern is "yyyyMMddHHmmss".
     */
    protected final boolean compactDateTime;

    /**
     * whether the pattern is "yyyy-MM-dd HH:mm:ss".
     */
    protected final boolean standardDateTime;

    /**
     * whether the pattern is "yyyy-MM-dd HH:mm".
     */
    protected final boolean minuteDateTime;

    /**
     * whether the pattern is "yyyy-MM-dd".
     */
    protected final boolean dateOnly;

    /**
     * whether the pattern is "yyyyMMdd".
     */
    protected final boolean compactDate;

    /**
     * whether the pattern has day.
     */
    protected final boolean hasDay;

    /**
     * whether the pattern has time.
     */
    protected final boolean hasTime;

    /**
     * Constructor.
     * @param pattern the date-time pattern
     */
    public DateTimeCodec(String pattern) {
        this(pattern, null);
    }

    /**
     * Constructor.
     * @param pattern the date-time pattern
     * @param locale the locale, or null
     */
    public DateTimeCodec(String pattern, Locale locale) {
        if (pattern != null) {
            // Doubled am/pm letters collapse to one, so "hh:mm aa" becomes "hh:mm a". Every flag
            // below tests this normalized pattern.
            pattern = pattern.replaceAll("aa", "a");
        }
        this.pattern = pattern;
        this.locale = locale;
        // These flags need an exact match, so a null or any other pattern leaves them false.
        compactDateTime = "yyyyMMddHHmmss".equals(pattern);
        standardDateTime = "yyyy-MM-dd HH:mm:ss".equals(pattern);
        minuteDateTime = "yyyy-MM-dd HH:mm".equals(pattern);
        dateOnly = "yyyy-MM-dd".equals(pattern);
        compactDate = "yyyyMMdd".equals(pattern);

        boolean millis = false
                , iso8601 = false
                , unixtime = false;
        boolean day = false, time = false;
        if (pattern != null) {
            switch (pattern) {
                // The three keywords are not formatter patterns: getFormatter and formatterFor
                // return null for them, and they never set hasDay or hasTime.
                case "millis":
                    millis = true;
                    break;
                case "iso8601":
                    iso8601 = true;
                    break;
                case "unixtime":
                    unixtime = true;
                    break;
                default:
                    // Only 'd' counts as a day, so "yyyy-MM" has no day. Only H, h, K and k count
                    // as time, so "HH:mm" has time but "mm:ss" does not.
                    day = pattern.indexOf('d') != -1;
                    time = pattern.indexOf('H') != -1
                            || pattern.indexOf('h') != -1
                            || pattern.indexOf('K') != -1
                            || pattern.indexOf('k') != -1;
                    break;
            }
        }
        this.isUnixtime = unixtime;
        this.isMillis = millis;
        this.isIso8601 = iso8601;
        this.hasDay = day;
        this.hasTime = time;
        this.isFullZone = "yyyyMMddHHmmssSSSZ".equals(pattern);
    }

    /**
     * Returns the formatter for the pattern, creating it on first use.
     * @return the formatter, or null for a null pattern or the millis, iso8601 and unixtime patterns
     */
    public DateTimeFormatter getFormatter() {
        // Built on first use and cached. formatterFor may later replace the cache with a formatter
        // for another locale, and this method then returns that one.
        if (formatter == null && pattern != null && !isMillis && !isIso8601 && !isUnixtime) {
            if (locale == null) {
                formatter = DateTimeFormatter.ofPattern(pattern);
            } else {
                formatter = DateTimeFormatter.ofPattern(pattern, locale);
            }
        }
        return formatter;
    }

    /**
     * Reuses the cached formatter when the locale matches. Otherwise it builds a new one and
     * overwrites the cache, so alternating locales rebuild each time.
     */
    public DateTimeFormatter formatterFor(Locale locale) {
        if (pattern == null || isMillis || isIso8601 || isUnixtime) {
            return null;
        }
        // when instance.formatter is not null
        if (formatter != null) {
            // if the instance.locale was not set, use default locale
            if (this.locale == null && (locale == null || locale == Locale.getDefault())
                    && formatter.getLocale().equals(locale == null ? Locale.getDefault(Locale.Category.FORMAT) : locale)) {
                return formatter;
            }
            // if the instance.locale was set and same as the locale
            if (this.locale != null && this.locale.equals(locale) && formatter.getLocale().equals(locale)) {
                return formatter;
            }
        }
        // instance.formatter is null or the instance.locale is different
        if (locale == null) {
            // A null request falls back to the instance locale, or to none.
            if (this.locale == null) {
                return formatter = DateTimeFormatter.ofPattern(pattern);
            } else {
                return formatter = DateTimeFormatter.ofPattern(pattern, this.locale);
            }
        } else {
            return formatter = DateTimeFormatter.ofPattern(pattern, locale);
        }
    }
}
