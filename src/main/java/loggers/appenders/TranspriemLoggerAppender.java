/*
 * A logback appender that forwards each event to TranspriemLogger, which it builds once in the
 * constructor from TRANSPRIEM_LOGGER_URL and TOKENS_LOGGER_ENTITY.
 */
package loggers.appenders;

import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.AppenderBase;

import implementations.TranspriemLogger;

import interfaces.ITranspriemLogger;

import java.net.MalformedURLException;

import models.Configurations;
import models.Logger;

public class TranspriemLoggerAppender extends AppenderBase<LoggingEvent> {

    private ITranspriemLogger transpriemLogger;

    public TranspriemLoggerAppender() {
        try {
            String loggerUrl = Configurations.buildFrom("transpriem-logger.properties").getProperty("TRANSPRIEM_LOGGER_URL");
            String loggerEntity = Configurations.buildFrom("transpriem-logger.properties").getProperty("TOKENS_LOGGER_ENTITY");
            transpriemLogger = new TranspriemLogger(new Logger(loggerEntity, loggerUrl));

        } catch (MalformedURLException e) {
            // The field stays null here, so the appender stays attached but drops every event
            // without output.
            System.err.println("WARNING: Transpriem logger url malformed.");
        }
    }

    @Override
    protected void append(LoggingEvent event) {
        // The event is sent synchronously on the thread that logged it.
        if (transpriemLogger != null)
            transpriemLogger.addLog(event);
    }
}
