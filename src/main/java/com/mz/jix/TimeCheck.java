/*
 * Measures wall-clock milliseconds between start and stop for a labelled span and logs the result.
 * The constructor starts the clock, and toString stops it if stop was never called.
 */
package com.mz.jix;

/*
 * Simple time check utility.
 */
public class TimeCheck {
    long _start = System.currentTimeMillis();
    long _stop = 0;
    
    String _text;
    
    public TimeCheck(String text) {
        _text = text;
        start();
    }
    
    public void start() {
        _start = System.currentTimeMillis();
    }
    
    public void stop() {
        _stop = System.currentTimeMillis();
    }

    public void print(boolean stopFirst) {
        if (stopFirst) {
            stop();
        }
        print();
    }
    
    public void print() {
        Core.logd(toString());
    }

    @Override
    public String toString() {
        // Zero means never stopped. After the first print the stop time stays fixed, so later
        // prints repeat the same span unless stop is called again.
        if (_stop == 0) {
            stop();
        }
        return String.format(Core.getCurrentLocale(), "[%s] : %s",_text, timeReportStr(_start, _stop));
    }
    
    /**
     * For start=123456 and stop=123789 this gives "333 ms (timestamps 3456-3789)", keeping only
     * the last four digits of each timestamp.
     */
    public static String timeReportStr(long start, long stop) {
        return String.format(Core.getCurrentLocale(), "%d ms (timestamps %d-%d)",
                (stop-start),
                (start%10000),
                (stop%10000));
    }
}
