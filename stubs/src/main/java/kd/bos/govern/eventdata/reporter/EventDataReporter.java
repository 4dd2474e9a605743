package kd.bos.govern.eventdata.reporter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.govern.eventdata.EventData;

/**
 * Stand-in for the platform's governance reporter: keeps and logs the reported events.
 */
public class EventDataReporter {

    private static final Logger logger = LoggerFactory.getLogger(EventDataReporter.class);
    private static final List<EventData> reported = new CopyOnWriteArrayList<>();

    public static void report(EventData eventData) {
        reported.add(eventData);
        logger.info("event {}: {}", eventData.getEventType(), eventData.getMessage());
    }

    public static List<EventData> getReported() {
        return reported;
    }
}
