package kd.bos.govern.eventdata;

/**
 * Stand-in for the platform's governance event: its type and text.
 */
public class EventData {

    private final Object eventType;
    private final String message;

    public EventData(Object eventType, String message) {
        this.eventType = eventType;
        this.message = message;
    }

    public Object getEventType() {
        return eventType;
    }

    public String getMessage() {
        return message;
    }
}
