/*
 * Checks the ElasticDocument transforms, each configured from a plain map and run on a small
 * document built by the shared record helpers. Most tests go through apply, which also asserts
 * that index, id and visibility pass through, so each test only compares the data map. The
 * insertMissingField test reuses one configured transform across calls, because it fills a field
 * from a value seen in an earlier document. Split and HashIdFromAllFields change the index or id,
 * so they are checked without apply.
 */
package bdp.ingest.extra.transforms.elastic;

import static bdp.ingest.extra.transforms.Records.*;
import static org.junit.jupiter.api.Assertions.*;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.extra.transforms.elastic.field.*;
import bdp.ingest.extra.transforms.elastic.id.HashIdFromAllFields;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.calrissian.mango.domain.ip.IPv4;
import org.junit.jupiter.api.Test;

class ElasticTransformsTest {

    /** Runs the document through the transform, checks it kept index, id and visibility, and gives its data. */
    private static Map<String, ?> apply(MapFunction<ElasticDocument> transform, Map<String, Object> config, Map<String, ?> data) {
        // setConfig returns the configured transform, so configuring and applying chain in one
        // expression.
        ElasticDocument out = transform.setConfig(config).apply(elastic("i", data));
        // Joining the three values lets one assertion catch a change to any of them; the expected
        // string holds index i and id 1.
        assertEquals("i/1/" + VIS, out.getIndex() + "/" + out.getId().orElse(null) + "/" + out.getVisibility());
        return out.getData();
    }

    @Test
    void cascadingExtractPattern() {
        // Named groups become siblings of the matched field inside the same nested map: "bob@box"
        // under m.t adds user=bob and host=box to m, and t stays.
        assertEquals(map("m", map("t", "bob@box", "user", "bob", "host", "box")),
                apply(new CascadingExtractPattern(), map("patterns", map("m.t", "(?<user>\\w+)@(?<host>\\w+)")), map("m", map("t", "bob@box"))));
    }

    @Test
    void customKVPArrayExtraction() {
        // The second pair has no name key and adds nothing; the first adds os=linux at the top
        // level, and the array is kept.
        List<Object> pairs = list(map("name", "os", "val", "linux"), map("val", "x"));
        assertEquals(map("pairs", pairs, "os", "linux"),
                apply(new CustomKVPArrayExtraction(), map("mappings", map("pairs", map("key-field", "name", "value-field", "val"))), map("pairs", pairs)));
    }

    @Test
    void defaultEmptyValue() {
        // Only the empty list element is replaced by "-"; "x" stays, so the default applies per
        // element.
        assertEquals(map("a", map("b", list("-", "x"))), apply(new DefaultEmptyValue(), map("fields", map("a.b", "-")), map("a", map("b", list("", "x")))));
    }

    @Test
    void dropInvalidValueTypes() {
        assertEquals(map("h", map("ip", list("10.0.0.1")), "n", "x"),
                apply(new DropInvalidValueTypes(), map("fields", map("h.ip", "ipv4")), map("h", map("ip", list("10.0.0.1", "bad")), "n", "x")));
    }

    @Test
    void fieldsToKeyValue() {
        Map<String, Object> config = map("key-field", "k", "value-field", "v", "path-to-map", "x.tags");
        // Each tag's k value becomes a top-level key holding its v value. The tag with no v gets
        // "". The tags list leaves x, and y stays.
        assertEquals(map("x", map("y", 2), "a", 1, "b", ""),
                apply(new FieldsToKeyValue(), config, map("x", map("tags", list(map("k", "a", "v", 1), map("k", "b")), "y", 2))));
        // A tag map without the key field throws rather than being skipped.
        assertThrows(RuntimeException.class, () -> apply(new FieldsToKeyValue(), config, map("x", map("tags", list(map("v", 1))))));
    }

    @Test
    void grokExtractFields() {
        assertEquals(map("line", "GET /x", "verb", "GET", "path", "/x"),
                apply(new GrokExtractFields(), map("target", "line", "patterns", list("%{WORD:verb} %{URIPATH:path}")), map("line", "GET /x")));
    }

    @Test
    void handleLongStringsTruncate() {
        // With length 3, "abcdef" becomes "abc" and the short "xy" is unchanged, even when nested
        // under a.
        assertEquals(map("a", map("s", "abc", "t", "xy")),
                apply(new HandleLongStrings(), map("length", 3, "action", "truncate"), map("a", map("s", "abcdef", "t", "xy"))));
    }

    @Test
    void insertMissingField() {
        MapFunction<ElasticDocument> transform = new InsertMissingField().setConfig(map("label", "host", "file-label", "src.file"));
        Map<String, Object> src = map("file", "f1");
        // No host has been seen yet, so a document without host fails.
        assertThrows(IllegalStateException.class, () -> transform.apply(elastic("i", map("src", src))));
        // A document with host h and src.file f1 primes the transform.
        transform.apply(elastic("i", map("src", src, "host", "h")));
        // The same file without host now gets host h filled in.
        assertEquals(map("src", src, "host", "h"), transform.apply(elastic("i", map("src", src))).getData());
    }

    @Test
    void interpretedConvertValues() {
        // The map {t: long, v: "5"} collapses into its value, parsed as the named type: 5L.
        assertEquals(map("a", map("n", 5L)),
                apply(new InterpretedConvertValues(), map("type-key", "t", "value-key", "v"), map("a", map("n", map("t", "long", "v", "5")))));
    }

    @Test
    void jsonConvertValues() {
        // Maps shaped like a serialized IPv4 (address) or Instant (epochSecond, nano) are rebuilt
        // into those objects inside the list.
        assertEquals(map("a", list(new IPv4("10.0.0.2"), Instant.ofEpochSecond(1, 2))),
                apply(new JsonConvertValues(), map(), map("a", list(map("address", "10.0.0.2"), map("epochSecond", 1L, "nano", 2)))));
    }

    @Test
    void mapToData() {
        // Each b map in the list at a is merged into the top-level data, and a itself is gone.
        assertEquals(map("x", 1, "y", 2), apply(new MapToData(), map("path", "a.b"), map("a", list(map("b", map("x", 1)), map("b", map("y", 2))))));
    }

    @Test
    void mergePathsToList() {
        // Leaf values under a.b, scalars and lists alike, flatten into one list [1, 2, 3]; sibling
        // e stays.
        assertEquals(map("a", map("b", list(1, 2, 3), "e", 4)),
                apply(new MergePathsToList(), map("paths", "a.b"), map("a", map("b", map("c", 1, "d", list(2, 3)), "e", 4))));
    }

    @Test
    void mergePathsToListKeepsFieldsEndingWithThePath() {
        // geo.zip ends in "ip" yet is not merged, so paths match whole keys; src and dst under ip
        // become the list.
        assertEquals(map("ip", list("10.0.0.5", "10.0.0.9"), "geo", map("city", "Paris", "zip", "75001")),
                apply(new MergePathsToList(), map("paths", "ip"), map("ip", map("src", "10.0.0.5", "dst", "10.0.0.9"), "geo", map("city", "Paris", "zip", "75001"))));
    }

    @Test
    void split() {
        List<ElasticDocument> out = new ArrayList<>();
        // Source index i splits to index j keeping only paths a.b and c, so a.x is dropped.
        new Split().setConfig(map("splits", map("i", map("j", list("a.b", "c"))))).apply(elastic("i", map("a", map("b", 1, "x", 0), "c", 2))).forEach(out::add);
        assertEquals(1, out.size());
        assertEquals("j/1/" + VIS, out.get(0).getIndex() + "/" + out.get(0).getId().get() + "/" + out.get(0).getVisibility());
        assertEquals(map("a", map("b", 1), "c", 2), out.get(0).getData());
    }

    @Test
    void trimCharacters() {
        assertEquals(map("a", map("q", "x")), apply(new TrimCharacters(), map("fields", map("a.q", "|")), map("a", map("q", "|x|"))));
    }

    @Test
    void uppercaseValues() {
        assertEquals(map("a", "X", "n", 1, "m", map("b", "y")), apply(new UppercaseValues(), map(), map("a", "x", "n", 1, "m", map("b", "y"))));
    }

    @Test
    void hashIdFromAllFields() {
        ElasticDocument out = new HashIdFromAllFields().setConfig(map("hash-size", "small")).apply(elastic("i", map("a", "x", "b", "y")));
        // Expected id for hash-size small: a 32-bit murmur3 hasher fed, for field a then field b,
        // an int 4 and then the string "1:ax" or "1:by".
        assertEquals(Hashing.murmur3_32().newHasher().putInt(4).putString("1:ax", StandardCharsets.UTF_8).putInt(4).putString("1:by", StandardCharsets.UTF_8).hash().toString(),
                out.getId().get());
        assertEquals("i/" + VIS, out.getIndex() + "/" + out.getVisibility());
        assertEquals(map("a", "x", "b", "y"), out.getData());
    }
}
