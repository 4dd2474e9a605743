package kd.bos.govern.eventdata.types;

/**
 * Stand-in for the platform's governance event type.
 */
public class LimitEvent {

    public static final class ApiLimitEvent extends LimitEvent {

        private static final ApiLimitEvent instance = new ApiLimitEvent();

        public static ApiLimitEvent getInstance() {
            return instance;
        }

        @Override
        public String toString() {
            return "ApiLimitEvent";
        }
    }
}
