/*
 * Contract for shipping one logback event to the remote log service.
 */
package interfaces;

import ch.qos.logback.classic.spi.ILoggingEvent;

public interface ITranspriemLogger {

    void addLog(ILoggingEvent event);
}
