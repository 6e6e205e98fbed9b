/*
 * Hooks a log4j core appender onto the org.lanlenor logger so tests can search the messages
 * written while it is open. Use it in try-with-resources so that close detaches it.
 */
package org.lanlenor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Collects the messages that org.lanlenor's loggers write while it is open.
 */
class LogCapture extends AbstractAppender implements AutoCloseable {
    /**
     * The cast to the core Logger is what makes addAppender available.
     */
    private final Logger logger = (Logger) LogManager.getLogger("org.lanlenor");
    /**
     * Events may arrive from other threads while contains reads the list.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    LogCapture() {
        // There is no layout and no filter, and the appender is started before it is attached so
        // it accepts events.
        super("LogCapture", null, null, true, Property.EMPTY_ARRAY);
        start();
        logger.addAppender(this);
    }

    @Override
    public void append(LogEvent event) {
        lines.add(event.getMessage().getFormattedMessage());
    }

    boolean contains(String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    @Override
    public void close() {
        logger.removeAppender(this);
    }
}
