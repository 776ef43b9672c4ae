package com.sap.relayserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Matches Outbound Enabler log lines, and names of its archived .nrl logs, against a LogFilter */
class OELogMatcher {
    enum MatchResult { NO_MATCH, MATCH_FOUND, LINE_NEWER }

    /**
     * The milliseconds are optional. A time without them is read as .000 of that second.
     */
    private static final Pattern LINE_TIME = Pattern.compile("(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})(\\.\\d{3})?");
    private final LogFilter lf;
    private final SimpleDateFormat lineTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Stays null until the first timed line, so untimed lines before it pass both time checks.
     */
    private Date lineTime;   // A line without a time of its own continues the line before it

    OELogMatcher(LogFilter lf) { this.lf = lf; }

    MatchResult match(String line) {
        Matcher m = LINE_TIME.matcher(line);
        // find() takes the first timestamp anywhere in the line, not only one at its start.
        if (m.find()) {
            try {
                lineTime = lineTimeFormat.parse(m.group(1) + (m.group(2) == null ? ".000" : m.group(2)));
            } catch (ParseException e) { /* The pattern found admits no text that fails to parse */ }
        }
        // Both bounds are inclusive, so a time equal to begin or end passes.
        if (lineTime != null && lf._end != null && lineTime.after(lf._end)) return MatchResult.LINE_NEWER;
        if (lineTime != null && lf._begin != null && lineTime.before(lf._begin)) return MatchResult.NO_MATCH;
        if (lf._includePatterns.isEmpty()) return MatchResult.MATCH_FOUND;
        for (Pattern p : lf._includePatterns) if (p.matcher(line).find()) return MatchResult.MATCH_FOUND;
        return MatchResult.NO_MATCH;
    }

    // An archive is named yyMMddNN.nrl: the day it was archived and a sequence number of that day.
    private static Date nrlDay(String name) {
        if (!name.matches("\\d{8}\\.nrl")) return null;
        // Non-lenient, so a month of 13 or a day of 32 gives null instead of rolling over.
        SimpleDateFormat day = new SimpleDateFormat("yyMMdd"); day.setLenient(false);
        try { return day.parse(name.substring(0, 6)); } catch (ParseException e) { return null; }
    }
    static boolean isNrlName(String name) { return nrlDay(name) != null; }
    boolean isNrlNameTooOld(String name) {   // The archive's day ends before the filter begins
        if (lf._begin == null) return false;
        // An archive of a given day is too old when the following midnight is at or before begin.
        Calendar dayEnd = Calendar.getInstance(); dayEnd.setTime(nrlDay(name)); dayEnd.add(Calendar.DATE, 1);
        return !dayEnd.getTime().after(lf._begin);
    }
}
