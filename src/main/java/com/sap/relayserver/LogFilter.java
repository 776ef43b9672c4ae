package com.sap.relayserver;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** The time window and the patterns of a log extraction; a null time leaves that side open */
public class LogFilter {
    Timestamp _begin, _end;
    /**
     * An empty list matches every line inside the time window. Otherwise a line matches if any
     * single pattern is found in it.
     */
    List<Pattern> _includePatterns = new ArrayList<Pattern>();

    public void excludeEarlierEvents(Timestamp begin) { _begin = begin; }
    public void excludeLaterEvents(Timestamp end) { _end = end; }
    public void includePattern(Pattern regex) { _includePatterns.add(regex); }
}
