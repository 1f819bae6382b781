/*
 * Configures logback to write the root logger's events to a daily rolling file inside the app's
 * log directory. addFileLogger resets TropoLogger, then attaches a RollingFileAppender. The
 * appender is built from an encoder, a level filter and a time-based policy, each tied to the same
 * logger context and started before use. The active file is tropo.log, and rolled files follow the
 * dated tropo pattern.
 */
package com.ralnotor.troposphere.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.spi.FilterReply;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.IOUtil;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.File;

import org.slf4j.LoggerFactory;

class LogUtil {
    private static final String LOG_DIR = "logs";

    static void addFileLogger() {
        TropoLogger.reset();
        Logger logger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        logger.addAppender(getRollingFileAppender((LoggerContext) LoggerFactory.getILoggerFactory()));
    }

    /**
     * Context, file and encoder are set before start(). The policy needs the appender as its
     * parent, so it is built after the appender exists. Append mode keeps earlier entries in
     * tropo.log when the appender is created again.
     */
    private static RollingFileAppender<ILoggingEvent> getRollingFileAppender(LoggerContext loggerContext) {
        RollingFileAppender<ILoggingEvent> rolling = new RollingFileAppender<>();
        rolling.setAppend(true);
        rolling.setContext(loggerContext);
        rolling.setFile(getFileName());
        rolling.setEncoder(getLayoutEncoder(loggerContext));
        rolling.addFilter(getLoggingFilter());
        rolling.setRollingPolicy(getRollingPolicy(rolling));
        rolling.start();
        return rolling;
    }

    private static String getFileName() {
        return new File(getLogDirectory(), "tropo.log").getPath();
    }

    private static TimeBasedRollingPolicy<ILoggingEvent> getRollingPolicy(RollingFileAppender rolling) {
        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        // With the daily yyyy-MM-dd pattern, a max history of 5 keeps roughly the five most recent
        // days of rolled files.
        rollingPolicy.setMaxHistory(5);
        rollingPolicy.setFileNamePattern(getFileNamePattern());
        rollingPolicy.setParent(rolling);
        rollingPolicy.setContext(rolling.getContext());
        rollingPolicy.start();
        return rollingPolicy;
    }

    private static String getFileNamePattern() {
        return new File(getLogDirectory(), "tropo-%d{yyyy-MM-dd}.log").getPath();
    }

    private static PatternLayoutEncoder getLayoutEncoder(LoggerContext context) {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        // Each line holds the time with milliseconds, then the logger name shortened toward 20
        // characters, then the message and a newline.
        encoder.setPattern("%d{HH:mm:ss.SSS} %logger{20}: %msg%n");
        encoder.start();
        return encoder;
    }

    /**
     * LogFeedbackRequest also reads this directory and uploads every file it finds there.
     */
    static File getLogDirectory() {
        return IOUtil.getDocumentDir(BaseApp.getInstance(), LOG_DIR);
    }

    private static Filter<ILoggingEvent> getLoggingFilter() {
        return new Filter<ILoggingEvent>() {
            @Override
            public FilterReply decide(ILoggingEvent event) {
                // Events at DEBUG or above are accepted and TRACE is denied. For example, an INFO
                // event passes because INFO ranks above DEBUG.
                if (event.getLevel().isGreaterOrEqual(Level.DEBUG)) {
                    return FilterReply.ACCEPT;
                }
                return FilterReply.DENY;
            }
        };
    }
}
