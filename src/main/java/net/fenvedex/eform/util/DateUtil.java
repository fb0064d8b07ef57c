/*
 * Formats a Date, a millisecond timestamp or a date string with one of a fixed set of patterns
 * chosen by an enum. Each call builds a new SimpleDateFormat with the default locale and time
 * zone.
 */
package net.fenvedex.eform.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * Each constant selects the pattern string of the same name below; constant names do not
     * always match the pattern letters.
     */
    public enum DateType {
        yyyyMMdd,
        yyyyMMdd_hhmm,
        yyyyMMdd_hhmmss,
        CONTRACT_DATE_FORMAT,
        yyyy_MM_dd,
        yyyy_MM_dd_HH_mm_ss,
        yyMMdd_HHmm,
        yyMMdd_HHmm2;
    }

    private static final String yyyyMMdd = "yyyy/MM/dd";
    /**
     * Uses HH, so hours are on the 24-hour clock even though the name says hhmm.
     */
    private static final String yyyyMMdd_hhmm = "yyyy/MM/dd HH:mm";
    private static final String yyyyMMdd_hhmmss = "yyyy/MM/dd HH:mm:ss";
    /**
     * Gives 17 digits with no separators, down to milliseconds.
     */
    private static final String CONTRACT_DATE_FORMAT = "yyyyMMddHHmmssSSS";
    private static final String yyyy_MM_dd = "yyyy-MM-dd";
    private static final String yyyy_MM_dd_HH_mm_ss = "yyyy-MM-dd HH:mm:ss";
    /**
     * The newline puts the time on a second line below the date.
     */
    private static final String yyMMdd_HHmm = "yy.MM.dd\nHH:mm";
    private static final String yyMMdd_HHmm2 = "yy.MM.dd HH:mm";

    public static String getDateTo(DateType dateType, Date date) {
        SimpleDateFormat dateFormat;
        switch (dateType) {
            case yyyyMMdd_hhmm :
                dateFormat = new SimpleDateFormat(yyyyMMdd_hhmm);
                return dateFormat.format(date);
            case yyyyMMdd_hhmmss :
                dateFormat = new SimpleDateFormat(yyyyMMdd_hhmmss);
                return dateFormat.format(date);
            case CONTRACT_DATE_FORMAT :
                dateFormat = new SimpleDateFormat(CONTRACT_DATE_FORMAT);
                return dateFormat.format(date);
            case yyyy_MM_dd :
                dateFormat = new SimpleDateFormat(yyyy_MM_dd);
                return dateFormat.format(date);
            case yyyy_MM_dd_HH_mm_ss :
                dateFormat = new SimpleDateFormat(yyyy_MM_dd_HH_mm_ss);
                return dateFormat.format(date);
            case yyMMdd_HHmm :
                dateFormat = new SimpleDateFormat(yyMMdd_HHmm);
                return dateFormat.format(date);
            case yyMMdd_HHmm2 :
                dateFormat = new SimpleDateFormat(yyMMdd_HHmm2);
                return dateFormat.format(date);
            // Only yyyyMMdd reaches this branch, since every other constant has its own case.
            default :
                dateFormat = new SimpleDateFormat(yyyyMMdd);
                return dateFormat.format(date);
        }

    }

    /**
     * The string is parsed by Date's String constructor, which throws IllegalArgumentException on
     * text it cannot read.
     */
    public static String getDateTo(DateType dateType, String rawTimestamp) {
        return getDateTo(dateType, new Date(rawTimestamp));
    }

    public static String getDateTo(DateType dateType, long timestamp) {
        return getDateTo(dateType, new Date(timestamp));
    }

}
