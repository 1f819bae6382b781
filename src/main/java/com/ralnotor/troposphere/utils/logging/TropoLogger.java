/*
 * Configures Logback through SLF4J for Android and offers short static helpers that log at debug,
 * error, trace and info level under a given tag. The static initializer installs the basic logcat
 * setup and then calls reset. reset wipes the logger context, adds a logcat appender on the root
 * logger only when debug is enabled, and reattaches every appender registered so far. Appenders
 * registered through addAppender are remembered in a map keyed by logger name, so each later reset
 * restores them.
 */
package com.ralnotor.troposphere.utils.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.BasicLogcatConfigurator;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.ralnotor.troposphere.utils.Utils;

import java.util.HashMap;

import org.slf4j.LoggerFactory;

public class TropoLogger {

    // logger name -> class name of an UnsynchronizedAppenderBase subclass
    private static final HashMap<String, String> APPENDERS = new HashMap<>();

    static {
        // Adds a default logcat appender for SLF4j.
        BasicLogcatConfigurator.configureDefaultContext();
        // reset clears the context again straight away, so logcat output comes only from
        // addLogcatAppender, and only when debug is enabled.
        reset();
    }

    public static void reset() {
        LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Resetting drops every appender and level in the context, which is why the registered
        // custom appenders must be added back afterwards.
        ctx.reset();

        if (Utils.isDebugEnabled()) {
            addLogcatAppender(ctx);
        }
        addCustomAppenders();
    }

    private static void addLogcatAppender(LoggerContext ctx) {
        LogcatAppender logcatAppender = new LogcatAppender() {
            @Override
            public void append(ILoggingEvent event) {
                super.append(event);
            }
        };

        // The tag encoder renders the logger name as the logcat tag, and the message encoder puts
        // the thread name in front of the text.
        logcatAppender.setTagEncoder(getTagEncoder(ctx));
        logcatAppender.setEncoder(getEncoder(ctx));
        // Logback encoders and appenders must be started before use; an appender that was never
        // started does not output events.
        logcatAppender.start();

        Logger rootLogger = (Logger) LoggerFactory.getLogger("ROOT");
        // Level.ALL on the root lets every event from loggers without their own level reach
        // logcat.
        rootLogger.setLevel(Level.ALL);
        rootLogger.addAppender(logcatAppender);
    }

    private static void addCustomAppenders() {
        for (String tag : APPENDERS.keySet()) {
            addCustomAppender(tag, APPENDERS.get(tag));
        }
    }

    public static void addAppender(String tag, String appender) {
        // The entry is stored before the attach is tried, so a failed attach is tried again on
        // every reset; a repeated tag replaces the map entry, but the earlier appender stays on
        // that logger until the next reset.
        APPENDERS.put(tag, appender);
        addCustomAppender(tag, appender);
    }

    @SuppressWarnings("unchecked")
    private static void addCustomAppender(String tag, String appender) {
        try {
            LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
            UnsynchronizedAppenderBase<ILoggingEvent> customAppender = 
                    (UnsynchronizedAppenderBase<ILoggingEvent>) Class.forName(appender).newInstance();
            Logger logger = (Logger) LoggerFactory.getLogger(tag);
            // TRACE lets events from every helper here, v through e, reach the custom appender on
            // this logger.
            logger.setLevel(Level.TRACE);

            customAppender.setContext(ctx);
            logger.addAppender(customAppender);
            customAppender.start();

            // The confirmation is logged under the same tag, so the new appender receives it too.
            d(tag, "Added appender: %s", appender);
        } catch (final Exception e) {
            e(tag, "Unable to add appender: %s", appender);
            e.printStackTrace();
        }
    }

    private static PatternLayoutEncoder getTagEncoder(LoggerContext ctx) {
        PatternLayoutEncoder pl = new PatternLayoutEncoder();
        pl.setContext(ctx);
        pl.setPattern("%logger{12}");
        pl.start();
        return pl;
    }

    private static PatternLayoutEncoder getEncoder(LoggerContext ctx) {
        PatternLayoutEncoder pl = new PatternLayoutEncoder();
        pl.setContext(ctx);
        pl.setPattern("[%thread{5}] %msg");
        pl.start();
        return pl;
    }

    /**
     * Utils.format runs before SLF4J checks the level, so the formatting cost is paid even when
     * debug output is disabled.
     */
    public static void d(String tag, String format, Object ... args) {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        logger.debug(Utils.format(format, args));
    }

    public static void d(String tag, String message) {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        logger.debug(message);
    }

    public static void e(String tag, String format, Object ... args) {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        logger.error(Utils.format(format, args));
    }

    public static void e(String tag, Throwable t, String message) {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        logger.error(message, t);
    }

    /**
     * v logs at SLF4J trace level.
     */
    public static void v(String tag, String format, Object ... args) {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        logger.trace(Utils.format(format, args));
    }

    public static void i(String tag, String format, Object ... args) {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        logger.info(Utils.format(format, args));
    }
}
