/*
 * Shares three constant timing arrays, of two, four and six entries, for vibration patterns.
 */
package com.dorronia.support;

public class Vibrations {

    public abstract static class Patterns {
        public static final long [] shortPattern = new long [] {250, 250};
        public static final long [] mediumPattern = new long [] {500, 500, 500, 500};
        public static final long []longPattern = new long [] {500, 500, 500, 500, 500, 500};
    }
}
