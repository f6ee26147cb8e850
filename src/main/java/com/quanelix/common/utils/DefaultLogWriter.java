/*
 * Writes log messages to standard output with a 24-hour timestamp, drops those below a settable
 * level, and prints stack traces there as well.
 */
package com.quanelix.common.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DefaultLogWriter implements LogWriter {

    private static final SimpleDateFormat  TWENTYFOUR_DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy kk:mm:ss");
    public static DateFormat               gDateFormat            = TWENTYFOUR_DATE_FORMAT;

    private int mLevel = Logger.ALL;

	public DefaultLogWriter() {
		super();
	}

	public void setLevel(int level) {
		mLevel = level;
	}
	
	public int getLevel() {
		return mLevel;
	}	
	
	public void writeLogMessage(int level, String msg) {
		// Passes only levels at or above mLevel; the OFF check also stops a level-8 message that
		// would otherwise pass the comparison.
		if (level >= mLevel && mLevel != Logger.OFF) {
			String dateStr = gDateFormat.format(Calendar.getInstance().getTime());
            System.out.println(dateStr + " " + msg);
		}
	}

	public void writeStackTrace(Throwable t) {
		t.printStackTrace(System.out);
	}

	public void init() {
		//nothing to do for default implementation
	}
}
