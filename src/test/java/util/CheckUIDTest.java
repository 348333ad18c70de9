/*
 * Checks how CheckUID.checkRepeatUID picks a channel for a UID from two maps of channels already
 * taken. Taken channels from both maps are combined, and the method returns a free channel or null
 * once all are used. It returns "no" for 123456789012.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CheckUIDTest {

    /**
     * Builds a one-entry map from the UID to a mutable ArrayList of its taken channels, the value
     * type checkRepeatUID expects.
     */
    private static Map<String, ArrayList<String>> has(String uid, String... channels) {
        return Map.of(uid, new ArrayList<>(List.of(channels)));
    }

    @Test
    public void channelsByTypeNullWhenFullNoForUnknown() {
        assertEquals("A", CheckUID.checkRepeatUID(null, null, "401000000001"));
        assertEquals("B", CheckUID.checkRepeatUID(has("401000000001", "A"), null, "401000000001"));
        assertEquals("A", CheckUID.checkRepeatUID(null, has("401000000001", "B"), "401000000001"));
        assertNull(CheckUID.checkRepeatUID(has("401000000001", "A"), has("401000000001", "B"), "401000000001"));

        assertEquals("1", CheckUID.checkRepeatUID(null, null, "501000000001"));
        // Channels 1 and 3 are taken, so the result is 2: the lowest free channel, not the one
        // after the highest.
        assertEquals("2", CheckUID.checkRepeatUID(has("801000000001", "1", "3"), null, "801000000001"));
        assertEquals("4", CheckUID.checkRepeatUID(has("501000000001", "1", "2", "3"), null, "501000000001"));
        assertNull(CheckUID.checkRepeatUID(has("501000000001", "1", "2", "3", "4"), null, "501000000001"));

        assertEquals("2", CheckUID.checkRepeatUID(null, has("611000000001", "1"), "611000000001"));
        assertNull(CheckUID.checkRepeatUID(null, has("406000000001", "1", "2"), "406000000001"));

        assertEquals("no", CheckUID.checkRepeatUID(null, null, "123456789012"));
    }
}
