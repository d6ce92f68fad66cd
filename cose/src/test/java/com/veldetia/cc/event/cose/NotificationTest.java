/*
 * Checks that a stored Notification's unique key is its event id alone. A notification without an
 * event id has no key and no UOR: verifyKeyFieldsPopulated and getUORParams must throw
 * UniqueKeyException. With event id 7, the key and the UOR pairs carry that id, and isEquivalent
 * compares event ids.
 */
package com.veldetia.cc.event.cose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldetia.cose.exceptions.UniqueKeyException;
import com.veldetia.cose.utils.NameValuePair;
import com.veldetia.cose.utils.UORPairs;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The Notification entity's unique key: the event id.
 */
public class NotificationTest {

    /**
     * Builds a notification constructed with its own class name; a null event id gives one without
     * a key.
     */
    private static Notification notification(Long eventId) {
        Notification n = new Notification(Notification.class.getName());
        n.setEventId(eventId);
        return n;
    }

    @Test
    public void theEventIdIsTheKey() throws Exception {
        try {
            notification(null).verifyKeyFieldsPopulated();
            fail("a notification without event id has no key");
        } catch (UniqueKeyException e) {
            // The message must name the missing key field, so the error points at eventId.
            assertTrue(e.getMessage().contains("eventId"));
        }
        try {
            notification(null).getUORParams(true, null, false, false);
            fail("a notification without event id has no UOR");
        } catch (UniqueKeyException expected) {
        }

        Notification n = notification(7L);
        n.verifyKeyFieldsPopulated();
        // The key map must hold exactly one entry, 7 boxed as a Long.
        assertEquals(Collections.singletonMap("eventId", (Object) 7L), n.getUniqueKeyParameters());

        List<UORPairs> own = n.getUORParams(true, null, false, false);
        assertEquals(1, own.size());
        assertEquals(1, own.get(0).size());
        // The pair's name keeps its trailing '=', and its value is the decimal text of the id.
        assertEquals("eventId=", own.get(0).get(0).getName());
        assertEquals("7", own.get(0).get(0).getValue());

        // seen from another class, the UOR names the entity's class too
        UORPairs related = n.getUORParams(true, String.class, false, false).get(0);
        // The second pair, at index 1, names the entity's class after the event id pair.
        NameValuePair type = related.get(1);
        assertEquals("class=", type.getName());
        assertEquals("com.veldetia.cc.event.cose.Notification", type.getValue());
        // Seen from the entity's own class, the UOR holds only the event id pair.
        assertEquals(1, n.getUORParams(true, Notification.class, false, false).get(0).size());
    }

    @Test
    public void notificationsWithTheSameEventIdAreEquivalent() {
        assertTrue(notification(7L).isEquivalent(notification(7L)));
        assertFalse(notification(7L).isEquivalent(notification(8L)));
        // Two notifications without event ids are never equivalent, even though all their fields
        // match.
        assertFalse(notification(null).isEquivalent(notification(null)));
    }
}
