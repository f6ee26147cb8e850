/*
 * Contract for pluggable log output: level filtering, message writing and stack traces.
 */
package com.quanelix.common.utils;

public interface LogWriter { 

	public void init();
	public void writeLogMessage(int level, String message);
	public void writeStackTrace(Throwable t);
    public void setLevel(int level);
    public int getLevel();
}
