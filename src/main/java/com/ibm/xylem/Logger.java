package com.ibm.xylem;

/** A logger: debug messages are dropped, warnings go to standard error. */
public class Logger {
    private Logger() { }

    public static Logger getInstance(Class clazz) {
        return new Logger();
    }

    public void debug(String message) { }

    public void warn(String message) {
        System.err.println(message);
    }
}
