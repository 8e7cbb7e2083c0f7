/*
 * Checks the Entity transforms: each test configures one transform from a map, applies it to an
 * entity built by the shared record helpers and compares the attributes' string form, where each
 * prints as key=value[visibility]. The apply helper also checks that type t and id 1 survive, so a
 * test only states the attribute outcome.
 */
package bdp.ingest.extra.transforms.entity;

import static bdp.ingest.extra.transforms.Records.*;
import static org.junit.jupiter.api.Assertions.*;

import bdp.ingest.api.transform.FilterFunction;
import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.extra.transforms.entity.field.*;

import gem.domain.Entity;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EntityTransformsTest {

    /** Runs the entity through the transform, checks it kept type and id, and gives its attributes as key=value[visibility]. */
    private static String apply(MapFunction<Entity> transform, Map<String, Object> config, Entity entity) {
        Entity out = transform.setConfig(config).apply(entity);
        assertEquals("t/1", out.getType() + "/" + out.getId());
        return out.getAttributes().toString();
    }

    @Test
    void advancedRenameFields() {
        Map<String, Object> config = map("overrides", map("a", "b"), "defaults", map("^x_", "y_"));
        // Without ignore-unknown, an attribute z matched by no override or default pattern makes
        // the transform fail.
        assertThrows(IllegalStateException.class, () -> apply(new AdvancedRenameFields(), config, entity("t", "z", 3)));
        config.put("ignore-unknown", true);
        // Override a->b is an exact name, the default "^x_" is a regex whose match becomes y_, and
        // z is kept once unknown names are allowed.
        assertEquals("[b=1[U], y_1=2[U], z=3[U]]", apply(new AdvancedRenameFields(), config, entity("t", "a", 1, "x_1", 2, "z", 3)));
    }

    @Test
    void cascadingExtractPattern() {
        MapFunction<Entity> transform = new CascadingExtractPattern().setConfig(map("patterns", map("msg", "(?<user>\\w+)@(?<host>\\w+)")));
        Entity out = transform.apply(entity("t", "msg", "bob@box", "o", 1));
        assertEquals(list("bob"), values(out, "user"));
        assertEquals(list("box"), values(out, "host"));
        // The extracted attribute takes the VIS visibility.
        assertEquals(VIS, out.getAttributes("user").iterator().next().getVisibility());
        Entity other = entity("t", "o", 1);
        // An entity without the msg attribute comes back as the same instance.
        assertSame(other, transform.apply(other));
    }

    @Test
    void defaultEmptyValue() {
        // Only the configured a gets the default; the empty b stays empty.
        assertEquals("[a=none[U], b=[U]]", apply(new DefaultEmptyValue(), map("fields", map("a", "none")), entity("t", "a", "", "b", "")));
    }

    @Test
    void dropInvalidValueTypes() {
        // "x" fails the integer check and n is removed; "5" passes though it is a string;
        // unconfigured s stays.
        assertEquals("[m=5[U], s=x[U]]",
                apply(new DropInvalidValueTypes(), map("fields", map("n", "integer", "m", "integer")), entity("t", "n", "x", "m", "5", "s", "x")));
    }

    @Test
    void ensureAttributesDefined() {
        FilterFunction<Entity> filter = new EnsureAttributesDefined().setConfig(map("attributes", list("a", "b")));
        assertTrue(filter.apply(entity("t", "a", 1, "b", "x")));
        // An empty string counts as undefined, like a missing attribute.
        assertFalse(filter.apply(entity("t", "a", 1, "b", "")));
        assertFalse(filter.apply(entity("t", "a", 1)));
    }

    @Test
    void handleLongStringsDrop() {
        // With length 3, "abcd" is dropped, "abc" at the limit stays, and the number 12345 is not
        // treated as a long string.
        assertEquals("[k=abc[U], n=12345[U]]",
                apply(new HandleLongStrings(), map("length", 3, "action", "drop"), entity("t", "s", "abcd", "k", "abc", "n", 12345)));
    }

    @Test
    void insertMissingField() {
        MapFunction<Entity> transform = new InsertMissingField().setConfig(map("label", "h"));
        assertThrows(IllegalStateException.class, () -> transform.apply(entity("t", "parsers.file.name", "f")));
        // Carrying h=x with file name f stores the value that later entities with that file
        // receive.
        transform.apply(entity("t", "parsers.file.name", "f", "h", "x"));
        assertEquals("[parsers.file.name=f[U], h=x[U]]", transform.apply(entity("t", "parsers.file.name", "f")).getAttributes().toString());
    }

    @Test
    void split() {
        Map<String, String> out = new HashMap<>();
        // Each target type under source type t gets only its listed attributes, so d is in neither
        // output and both keep id 1.
        new Split().setConfig(map("splits", map("t", map("t1", list("a"), "t2", list("b", "c")))))
                .apply(entity("t", "a", 1, "b", 2, "c", 3, "d", 4))
                .forEach(e -> out.put(e.getType() + "/" + e.getId(), e.getAttributes().toString()));
        assertEquals(map("t1/1", "[a=1[U]]", "t2/1", "[b=2[U], c=3[U]]"), out);
    }

    @Test
    void trimCharacters() {
        // Only a is trimmed of quotes; b keeps them.
        assertEquals("[a=x[U], b='y'[U]]", apply(new TrimCharacters(), map("fields", map("a", "'")), entity("t", "a", "'x'", "b", "'y'")));
    }
}
