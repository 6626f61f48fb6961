package com.ibm.collaboration.realtime.chatwindow.conversation;

import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <b>Moment</b> is a concept used to determine how to automatically<br/>
 * format any date (typical for label boxes) for display consistency.
 */
public enum Moment {
    /**
     * Order matters because valueOf returns the first match. Days ago: 0 is Today, 1 is Yesterday,
     * 2 to 8 is FewDaysAgo, and 9 or more is OverWeekAgo. Null or future dates (negative days)
     * match none and fall to Invalid.
     */
    Today(date -> date != null && 0 == days(date), () -> new Object[] {ImChatPlugin.getDefault()
        .getDateFormatFromPrefs(false, false)}, "{0}")
    , Yesterday(date -> date != null && 1 == days(date), () -> new Object[] {"'Yesterday'"}, "{0}")
    , FewDaysAgo(date -> date != null && 1 < days(date) && 9 > days(date), () -> new Object[] {"E"}, "{0}")
    , OverWeekAgo(date -> date != null && 8 < days(date), () -> new Object[] {"MMM", "d"}, "{0} {1}")
    , Invalid(date -> false, () -> new Object[] {}, "")
    ;

    protected static final Logger logger = Logger.getLogger(Moment.class.getName());
    protected static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");

    protected Predicate<Date> predicate;
    protected Supplier<Object[]> supplier;
    protected String pattern;

    /**
     * Associate a Date evaluator, a method to return a formatting tokens, and a MessageFormat pattern.<br/>
     * Using the tokens from supplier, the default MessageFormat pattern will be used if it is not<br/>
     * null and no externally provided MessageFormat pattern is.
     *
     * @param predicate
     * Comparison method
     *
     * @param supplier
     * Formatting tokens supplier (i.e., SimpleDateFormat patterns, DateFormat)
     *
     * @param pattern
     * Default formatted string pattern
     */
    Moment(Predicate<Date> predicate, Supplier<Object[]> supplier, String pattern) {
        this.predicate = predicate;
        this.supplier = supplier;
        this.pattern = pattern;
    }

    /**
     * Evaluate the provided date using the associated Moment method.
     * @param date
     * Date to evaluate
     * @return result of registered predicate.test(date)
     */
    public boolean is(Date date) {
        boolean is = this.predicate.test(date);

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("[%d] [%s] is%s [%s]"
                    , (null != date ? date.getTime() : -1)
                    , (null != date ? DATE_FORMAT.format(date) : null)
                    , is ? "" : " NOT"
                    , this));
        }

        return is;
    }

    /**
     * Counts calendar days in the system default zone, not 24-hour spans. For example, 23:50
     * yesterday is 1 day ago at 00:10 today. The result is negative for future dates. The date
     * must be non-null.
     */
    protected static long days(Date date) {
        long days = ChronoUnit.DAYS.between(
                LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneOffset.systemDefault()).truncatedTo(ChronoUnit.DAYS),
                LocalDateTime.now().truncatedTo(ChronoUnit.DAYS));

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("[%d] [%s] was %d days ago"
                    , (null != date ? date.getTime() : -1)
                    , (null != date ? DATE_FORMAT.format(date) : null)
                    , days));
        }

        return days;
    }

    /**
     * Evaluate the provided date to capture the first associated Moment that evaluates true.
     *
     * @param date
     * Date to evaluate
     *
     * @return first Moment enum value that evaluates true
     */
    public static Moment valueOf(Date date) {
        Moment moment = Arrays.asList(Moment.values())
                .stream()
                .filter(value -> value.is(date))
                .findFirst()
                .orElse(Invalid);

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("[%d] [%s] ~ [%s]"
                    , (null != date ? date.getTime() : -1)
                    , (null != date ? DATE_FORMAT.format(date) : null)
                    , moment));
        }

        return moment;
    }
    /**
     * A long always becomes a non-null Date, so the long overloads never take the null-date path.
     */
    public static Moment valueOf(long date) { return valueOf(new Date(date)); }

    /**
     * Applies the Function to this Moment to access any customized formatting pattern.<br/>
     * If the formatter is null or returns null, the default Moment pattern is used.<br/>
     * Using the String pattern and {@link Moment#supplier}, a {@link java.text.MessageFormat#format}<br/>
     * call is made and the returned result is used as the return result.
     * Supported tokens are {@link java.text.SimpleDateFormat} patterns, {@link java.text.DateFormat}
     * and {@link com.ibm.icu.text.DateFormat} formatters.
     *
     * @param date
     * Date to format
     *
     * @param formatter
     * Provides the MessageFormat pattern for this Moment; may be null
     *
     * @return the formatted date, or null if the date is null or formatting fails
     */
    public String toString(Date date, Function<Moment, String> formatter) {
        String formatted = null;

        if (null != date) {
            try {
                String pattern = null;
                // A throwing or null-returning formatter falls back to this Moment's default
                // pattern.
                try { pattern = (null != formatter ? formatter.apply(this) : null); } catch (Throwable ignore) { ignore.printStackTrace(); }
                if (null == pattern) {
                    pattern = this.pattern;

                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer(String.format("[%s] [%s] default pattern [%s]"
                                , this
                                , Locale.getDefault().getCountry()
                                , pattern));
                    }
                }

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer(String.format("[%s] [%s] %d tokens; %s"
                            , this
                            , Locale.getDefault().getCountry()
                            , this.supplier.get().length
                            , Arrays.asList(this.supplier).toString()));
                }

                // Every token yields a string, and an unknown or failing token becomes "". This
                // way each {n} index in the pattern still has an argument.
                Object[] arguments = Arrays.asList(this.supplier.get())
                        .stream()
                        .map(value -> {
                            String token = "";

                            try {
                                if ((null != date && null != value)) {
                                    if (value instanceof String) { token = new SimpleDateFormat((String)value).format(date); } else if (value instanceof DateFormat) { token = ((DateFormat)value).format(date); } else if (value instanceof com.ibm.icu.text.DateFormat) { token = ((com.ibm.icu.text.DateFormat)value).format(date); } else { if (logger.isLoggable(Level.WARNING)) { logger.warning(String.format("unknown formatter [%s]", value.getClass().getName())); } }
                                }
                            } catch (Exception ignore) {
                            }

                            return token;
                        })
                        .toArray();

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer(String.format("[%s] [%s] [%s] %s", this, Locale.getDefault().getCountry(), pattern, Arrays.asList(arguments)));
                }

                // Any failure here leaves formatted null, which is returned. A null date also
                // returns null.
                formatted = MessageFormat.format(pattern, arguments);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("[%s] [%s] [%d] [%s] return [%s]"
                    , this
                    , Locale.getDefault().getCountry()
                    , (null != date ? date.getTime() : -1)
                    , (null != date ? DATE_FORMAT.format(date) : null)
                    , formatted));
        }

        return formatted;
    }
    public String toString(long date, Function<Moment, String> formatter) { return toString(new Date(date), formatter); }
    /**
     * A null format selects this Moment's own pattern, which gives the same result as a null
     * formatter.
     */
    public String toString(Date date, String format) { return toString(date, moment -> (null != format ? format : pattern)); }
    public String toString(long date, String format) { return toString(new Date(date), format); }
    public String toString(Date date) { return toString(date, (Function<Moment, String>) null); }
    public String toString(long date) { return toString(new Date(date), (Function<Moment, String>) null); }

    /**
     * Picks the Moment from the date, then formats with it. A null date gives Invalid, and the
     * result is null.
     */
    public static String format(Date date, Function<Moment, String> formatter) { return valueOf(date).toString(date, formatter); }
    public static String format(long date, Function<Moment, String> formatter) { return format(new Date(date), formatter); }
    public static String format(Date date, String format) { return valueOf(date).toString(date, format); }
    public static String format(long date, String format) { return format(new Date(date), format); }
    public static String format(Date date) { return valueOf(date).toString(date); }
    public static String format(long date) { return format(new Date(date)); }
}
