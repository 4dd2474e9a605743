package kd.bos.govern.eventdata.types;

/**
 * Stand-in for the platform's governance event type.
 */
public class CircuitBreakerEvent {

    public static final class ApiCircuitBreakerEvent extends CircuitBreakerEvent {

        private static final ApiCircuitBreakerEvent instance = new ApiCircuitBreakerEvent();

        public static ApiCircuitBreakerEvent getInstance() {
            return instance;
        }

        @Override
        public String toString() {
            return "ApiCircuitBreakerEvent";
        }
    }
}
