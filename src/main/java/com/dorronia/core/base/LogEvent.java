package com.dorronia.core.base;

import android.app.Activity;

/**
 * One event of a module, built through {@link EventBuilder} and written by EventLogger.
 */
public final class LogEvent {

    private final String moduleName;
    private final String screenName;
    private final Object config;

    private LogEvent(EventBuilder builder) {
        moduleName = builder.moduleName;
        screenName = builder.screenName;
        config = builder.config;
    }

    /**
     * "module: screen" followed by the config, if one was given.
     */
    @Override
    public String toString() {
        return moduleName + ": " + screenName + ((config != null) ? " " + config : "");
    }

    /**
     * Builds an event for a module's screen.
     */
    public static final class EventBuilder {
        private final String moduleName;
        private final String screenName;
        private Object config;

        public EventBuilder(String moduleName, Activity activity) {
            this.moduleName = moduleName;
            this.screenName = activity.getClass().getSimpleName();
        }

        /**
         * Adds the configuration the screen was started with.
         */
        public EventBuilder withConfig(Object config) {
            this.config = config;
            return this;
        }

        public LogEvent build() {
            return new LogEvent(this);
        }
    }
}
