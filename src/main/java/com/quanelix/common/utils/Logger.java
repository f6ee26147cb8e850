package com.quanelix.common.utils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * implements a LoggingObject for Virtual Viewer or an assembly of Viewer
 * Creates and integrates with an instantiation of java.util.logging.Logger
 */
public class Logger {

	/**
	 * "kk" is the hour of day from 1 to 24.
	 */
	private static final SimpleDateFormat TWENTYFOUR_DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy kk:mm:ss");
	public static DateFormat gDateFormat = TWENTYFOUR_DATE_FORMAT;
	
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	private static Logger gInstance = null;
	
	private LogWriter logWriter;
        private java.util.logging.Logger mJavaLogger;                           // java logging
        private Handler mHandler;
        
        /**
         * Higher means more severe, in the same order as java.util.logging. OFF sits above SEVERE
         * so nothing passes it.
         */
        public static final int OFF = 8;                     // SEVERE+1
        public static final int SEVERE = 7;
        public static final int WARNING = 6;
        public static final int INFO = 5;
        public static final int CONFIG = 4;
        public static final int FINE = 3;
        public static final int FINER = 2;
        public static final int FINEST = 1;
        public static final int ALL = 0;
        
        // Do not add String Constants without a corresponding int
        public static String STR_OFF = "OFF";
        public static String STR_SEVERE = "SEVERE";
        public static String STR_WARNING = "WARNING";
        public static String STR_INFO = "INFO";
        public static String STR_CONFIG = "CONFIG";
        public static String STR_FINE = "FINE";
        public static String STR_FINER = "FINER";
        public static String STR_FINEST = "FINEST";
        public static String STR_ALL = "ALL";

	public void setLevel(int level) {
            // The java logger and its handler each filter by level, so both must be set as well as
            // the writer.
            logWriter.setLevel(level);
            Level javaLevel = getJavaLevel(level);
            mJavaLogger.setLevel(javaLevel);
            mHandler.setLevel(javaLevel);           // deal with the one handler used
	}
        
        public void setLevel(String strLevel) {
                int intLevel = getIntLevel(strLevel);
                setLevel(intLevel);
        }
	
        public static int getIntLevel(String levelStr){
                // Any unrecognized string returns 0 (ALL), which turns on all output. A null
                // levelStr throws NullPointerException.
                int intLevel = ALL;
                if(levelStr.equalsIgnoreCase(STR_SEVERE)) intLevel = SEVERE;
                else if(levelStr.equalsIgnoreCase(STR_WARNING)) intLevel = WARNING;
                else if(levelStr.equalsIgnoreCase(STR_INFO)) intLevel = INFO;
                else if(levelStr.equalsIgnoreCase(STR_CONFIG)) intLevel = CONFIG;
                else if(levelStr.equalsIgnoreCase(STR_FINE)) intLevel = FINE;
                else if(levelStr.equalsIgnoreCase(STR_FINER)) intLevel = FINER;
                else if(levelStr.equalsIgnoreCase(STR_FINEST)) intLevel = FINEST;
                else if(levelStr.equalsIgnoreCase(STR_ALL)) intLevel = ALL;
                else if(levelStr.equalsIgnoreCase(STR_OFF)) intLevel = OFF;
                return intLevel;
        }
	/**
	 * Reports the writer's level, not the java logger's.
	 */
	public int getLevel() {
		return logWriter.getLevel();
	}
	
        // log items are written to System.out via a ConsoleHandler
	private Logger() {
            // AssetManager may return null, and then the default writer class is used.
            AssetManager assets = AssetManager.getInstance();
            mJavaLogger = java.util.logging.Logger.getLogger("VirtualViewer");
            // turn off useParentHandlers so messages are not logged twice
            mJavaLogger.setUseParentHandlers(false);
            // Uses the subclass below so output goes to stdout instead of stderr.
            mHandler = new StdoutConsoleHandler();          // log to stdout
			Formatter myFormatter = new SnowLogFormatter();
			mHandler.setFormatter(myFormatter);
            mJavaLogger.addHandler(mHandler);
            String logWriterClassName;
            if(assets == null){
                 logWriterClassName = "com.quanelix.common.utils.DefaultLogWriter";
            }else{
                 logWriterClassName = assets.getString("logging.logwriter", "com.quanelix.common.utils.DefaultLogWriter");
            }
			
            // Must run after the handler is attached, because the fallback path logs warnings
            // through mJavaLogger.
            setLogWriterFromClassName(logWriterClassName);
	}
        
        /**
         * @param writer The LogWriter to use when output messages are written
         */
	public void setLogWriter(LogWriter writer) {
		this.logWriter = writer;
	}
	
        /**
         * @param logWriterClassName The class name of a class which implements the LogWriter interface.  This class
         * will be instantiated and set as the LogWriter of this instance
         */
	public void setLogWriterFromClassName(String logWriterClassName) {
		try {
			Class logWriterClass = Class.forName(logWriterClassName);
			// getConstructors returns constructors in no particular order, so the class needs a
			// single public no-argument constructor. Any failure, including a class that does not
			// implement LogWriter, falls into the catch.
			setLogWriter((LogWriter)logWriterClass.getConstructors()[0].newInstance());
			logWriter.init();
		} catch (Exception e) {
			// The fallback writer is always used when the named class cannot be built.
			setLogWriter(new DefaultLogWriter());
			logWriter.init();
			log(WARNING, "Unable to create LogWriter class: " + logWriterClassName);
			log(WARNING, "Using DefaultLogWriter");
		}
	}
	
	/**
	 * factory method for a Logger instance
	 * @return the global Logger instance.
	 */
	public static Logger getInstance() {
		// The first call builds the java logger, the handler and the writer.
		if (gInstance == null) {
			gInstance = new Logger();
		}
		return gInstance;
	}

	/**
	 * Prints the stack trace of the Throwable passed in through the LogWriter.
	 * Should be used rarely as calling this method guarantees that
	 * it will print.  log(int, String) should almost always be used
	 * instead and the class's log level obeyed
	 * @param t the Throwable to print
	 */
	public void printStackTrace(Throwable t) {
		logWriter.writeStackTrace(t);
	}

	/**
	 * Logs the message of the Throwable passed in at the given level
	 * @param level the log level of the Throwable
	 * @param t throwable to print
	 */
	public void printStackMessage(int level, Throwable t) {
            // A Throwable with a null message makes log throw NullPointerException.
            log(level, t.getMessage());
	}

	/**
	 * Logs the message of the Throwable passed in at FINEST level
	 * @param t throwable to print
	 */
	public void printStackMessage(Throwable t) {
		log(t.getMessage());
	}

	/**
	 * log a message to the logger at FINEST level
	 */
	public void log(Object msg) {
        this.log(FINEST, msg, 3);
	}

	/**
	 * log a message at the given level
	 * @param level level of the message to log
	 * @param msg message to log
	 */
	public void log(int level, Object msg) {
        this.log(level, msg, 3);
	}

        /**
         * Map QuaneLix logging levels to Java logging levels.
         * @param snowLevel.
         * @return the matching java.util.logging Level, SEVERE if unknown
         */
        private Level getJavaLevel(int snowLevel){
            
            switch(snowLevel){
                case OFF: return Level.OFF;
                case SEVERE: return Level.SEVERE;
                case WARNING: return Level.WARNING;
                case INFO: return Level.INFO;
                case CONFIG: return Level.CONFIG;
                case FINE: return Level.FINE;
                case FINER: return Level.FINER;
                case FINEST: return Level.FINEST;
                case ALL: return Level.ALL;
                // Any unknown number maps to SEVERE, so the message is not filtered out.
                default: return Level.SEVERE;

            }
        }

        private void log(int level, Object msg, int stackIndex){
            Level javaLevel = getJavaLevel(level);
            // msg must be non-null. Messages reach only java.util.logging, and the LogWriter
            // receives only stack traces from printStackTrace.
            mJavaLogger.log(javaLevel, msg.toString());
        }

      
        /**
         * Define a ConsoleHandler which writes to stdout instead of stderr
         */
        class StdoutConsoleHandler extends java.util.logging.ConsoleHandler{
            /**
             * ConsoleHandler passes System.err here. The override ignores the argument and uses
             * System.out.
             */
            protected void setOutputStream(OutputStream out) throws SecurityException{
                super.setOutputStream(System.out);
            }
        }

        
        
         /** QuaneLix log formatter with 24 hour time stamp
         * 
         */
        class SnowLogFormatter extends Formatter{

	    	public String format(LogRecord record){
	    		StringBuilder sb = new StringBuilder();
                // Each line reads: timestamp, level name, ": ", formatted message, line separator.
                sb.append(gDateFormat.format(new Date(record.getMillis()))).
                	append(" ").append(record.getLevel().getLocalizedName()).append(": ").append(formatMessage(record)).append(LINE_SEPARATOR);
                if(record.getThrown() != null){
                	// Any failure while printing the stack trace is ignored, and the message line
                	// is still returned.
                	try{
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        record.getThrown().printStackTrace(pw);
                        pw.close();
                        sb.append(sw.toString());
                	}catch(Exception ex){
                		//nop
                	}
                }
                return sb.toString();
	    	}
	    }
}
