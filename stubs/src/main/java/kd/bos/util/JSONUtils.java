package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the platform's JSON helpers, over Jackson.
 */
public class JSONUtils {

    private static final ObjectMapper strictMapper = new ObjectMapper();
    private static final ObjectMapper lenientMapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public static <T> T cast(String json, Class<T> type, boolean ignoreUnknown) throws IOException {
        return (ignoreUnknown ? lenientMapper : strictMapper).readValue(json, type);
    }

    public static String toString(Object value) throws IOException {
        return strictMapper.writeValueAsString(value);
    }
}
