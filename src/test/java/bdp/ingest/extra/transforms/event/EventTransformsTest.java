/*
 * Checks the event transforms that set id, timestamp, type and visibility. Each test configures a
 * transform from a map and applies it to events from the shared event helper or from at, which
 * builds an empty event of type t and id 1 at a given millisecond timestamp. Assertions read back
 * the changed property, and several confirm that setConfig rejects a bad config.
 */
package bdp.ingest.extra.transforms.event;

import static bdp.ingest.extra.transforms.Records.event;
import static bdp.ingest.extra.transforms.Records.list;
import static bdp.ingest.extra.transforms.Records.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bdp.ingest.api.transform.FilterFunction;
import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.extra.transforms.event.id.HashIdFromAllFields;
import bdp.ingest.extra.transforms.event.time.FilterTimestamp;
import bdp.ingest.extra.transforms.event.time.InsertCurrentTime;
import bdp.ingest.extra.transforms.event.time.TimeFromSecondaryField;
import bdp.ingest.extra.transforms.event.time.TimestampCorrection;
import bdp.ingest.extra.transforms.event.type.AdvancedTypeFromField;
import bdp.ingest.extra.transforms.event.type.SetTypeFromFields;
import bdp.ingest.extra.transforms.event.type.UpperKebabCase;
import bdp.ingest.extra.transforms.event.vis.AdvancedVisFromField;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kronos.core.Event;
import kronos.core.Field;

import org.junit.jupiter.api.Test;

class EventTransformsTest {
    private static Event at(long timestamp) {
        return new Event("t", "1", timestamp, Collections.emptyList());
    }

    /**
     * Applies the transform and returns the first field labelled now, which the time-insertion
     * test reads.
     */
    private static Field now(MapFunction<Event> transform, Event event) {
        return transform.apply(event).getFields("now").iterator().next();
    }

    @Test
    void hashIdFromAllFields() {
        MapFunction<Event> t = new HashIdFromAllFields().setConfig(map());
        String id = t.apply(event("t", "a", 1, "b", 2)).getId();
        assertEquals(32, id.length());
        // Field order does not matter: the same pairs in reverse order give the same id.
        assertEquals(id, t.apply(event("t", "b", 2, "a", 1)).getId());
        assertNotEquals(id, t.apply(event("t", "a", 1, "b", 3)).getId());
        // Swapping values between keys changes the id, so keys count in the hash.
        assertNotEquals(id, t.apply(event("t", "a", 2, "b", 1)).getId());
        // Moving a character between adjacent values changes the id, so field boundaries count in
        // the hash input.
        assertNotEquals(t.apply(event("t", "a", "xy", "b", "z")).getId(), t.apply(event("t", "a", "x", "b", "yz")).getId());
        MapFunction<Event> small = new HashIdFromAllFields().setConfig(map("ignore", "b", "hash-size", "small"));
        String smallId = small.apply(event("t", "a", 1, "b", 2)).getId();
        assertEquals(8, smallId.length());
        // Changing only the ignored field b keeps the id.
        assertEquals(smallId, small.apply(event("t", "a", 1, "b", 3)).getId());
    }

    @Test
    void filterTimestamp() {
        FilterFunction<Event> drop = new FilterTimestamp().setConfig(map("action", "drop-event", "not-after", "1970-01-01T00:00:01.5Z"));
        // The helper event passes the not-after bound of 1500 ms, while at(2000) is later and is
        // rejected with false.
        assertTrue(drop.apply(event("t")));
        assertFalse(drop.apply(at(2000)));
        FilterFunction<Event> raise = new FilterTimestamp().setConfig(map("action", "raise-error", "not-before", "1970-01-01T00:00:01.5Z"));
        assertTrue(raise.apply(at(2000)));
        // With raise-error, an event before not-before throws instead of returning false.
        assertThrows(RuntimeException.class, () -> raise.apply(event("t")));
    }

    @Test
    void insertCurrentTime() {
        Instant start = Instant.now();
        Field now = now(new InsertCurrentTime().setConfig(map("label", "now", "visibility", "P")), event("t", "a", 1));
        // The value is an Instant taken at apply time, so it is not before start.
        assertFalse(((Instant) now.getValue()).isBefore(start));
        assertEquals("P", now.getVisibility());
        Event event = new Event("t", "1", 1000L, Arrays.asList(new Field("a", 1, "A"), new Field("b", 2, "B")));
        // Without a configured visibility, the new field joins the existing visibilities A and B
        // with |.
        assertEquals("A|B", now(new InsertCurrentTime().setConfig(map("label", "now")), event).getVisibility());
    }

    @Test
    void timeFromSecondaryField() {
        MapFunction<Event> t = new TimeFromSecondaryField().setConfig(map("event-types", "flow", "timestamp-field", "ts"));
        // Type matching ignores case: FLOW matches flow, and ts=5000 becomes the timestamp.
        assertEquals(5000L, t.apply(event("FLOW", "ts", 5000L)).getTimestamp());
        assertEquals(6000L, t.apply(event("flow", "ts", Instant.ofEpochMilli(6000))).getTimestamp());
        // Long millis, Instant and Date values are all accepted.
        assertEquals(7000L, t.apply(event("flow", "ts", new Date(7000))).getTimestamp());
        // Another event type keeps its original timestamp of 1000.
        assertEquals(1000L, t.apply(event("dns", "ts", 5000L)).getTimestamp());
    }

    @Test
    void timestampCorrection() {
        MapFunction<Event> t = new TimestampCorrection().setConfig(map("start-time", 500, "end-time", 1000, "correction-offset", -100));
        // The helper event's 1000 lies in 500 to 1000, so the end bound is inclusive, and offset
        // -100 gives 900.
        assertEquals(900L, t.apply(event("t")).getTimestamp());
        // 2000 is outside the window and is unchanged.
        assertEquals(2000L, t.apply(at(2000)).getTimestamp());
        // Rejected at setConfig: start after end, a zero offset, and a config with only
        // start-time.
        for (Map<String, Object> config : Arrays.asList(map("start-time", 2, "end-time", 1, "correction-offset", 1),
                map("start-time", 1, "end-time", 2, "correction-offset", 0), map("start-time", 1))) {
            assertThrows(RuntimeException.class, () -> new TimestampCorrection().setConfig(config));
        }
    }

    @Test
    void advancedTypeFromField() {
        MapFunction<Event> t = new AdvancedTypeFromField().setConfig(map("fields", list("a", "b"), "prefix", "p", "postfix", "q", "separator", "-"));
        // Values of a and b have space and slash turned to underscores, then join with prefix and
        // postfix by "-": p-x_y-z_w-q.
        assertEquals("p-x_y-z_w-q", t.apply(event("t", "a", "x y", "b", "z/w")).getType());
        // With b missing, the type stays t.
        assertEquals("t", t.apply(event("t", "a", "x")).getType());
    }

    @Test
    void setTypeFromFields() {
        MapFunction<Event> t = new SetTypeFromFields().setConfig(map("dns", list("query"), "flow", list("src", "dst")));
        // The type whose listed fields are all present is chosen: src and dst select flow.
        assertEquals("flow", t.apply(event("t", "src", 1, "dst", 2)).getType());
        // When no field set is complete, apply throws.
        assertThrows(RuntimeException.class, () -> t.apply(event("t", "src", 1)));
    }

    @Test
    void upperKebabCase() {
        assertEquals("MY-TYPE-NAME", new UpperKebabCase().setConfig(map()).apply(event("my_type name")).getType());
    }

    @Test
    void advancedVisFromField() {
        Event event = event("t", "v", "a", "x", 1);
        // Include b is uppercased by default and joined with the field value a by &, B&A, on every
        // field.
        assertEquals("[v=a[B&A], x=1[B&A]]", new AdvancedVisFromField().setConfig(map("field", "v", "include", "b")).apply(event).getFields().toString());
        Event out = new AdvancedVisFromField().setConfig(map("field", "v", "include", list("B", "c"), "operator", "or", "case", "lower")).apply(event);
        // With or and lower case, B, c and the value a join with |.
        assertEquals("[v=a[b|c|a], x=1[b|c|a]]", out.getFields().toString());
        assertThrows(IllegalArgumentException.class, () -> new AdvancedVisFromField().setConfig(map("field", "v", "operator", "xor")));
    }
}
