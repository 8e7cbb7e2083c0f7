/*
 * Runs each document transform on a small document and compares the data it returns with an
 * expected map, the apply helper also checking that type, id, timestamp and visibility pass
 * through unchanged. The last group of tests covers transforms that change those parts instead: id
 * hashing, timestamp filtering, timestamp and type selection, and splitting one document into
 * several. Error cases are asserted through the exception the transform throws.
 */
package bdp.ingest.extra.transforms.document;

import static bdp.ingest.extra.transforms.Records.*;
import static org.junit.jupiter.api.Assertions.*;

import bdp.ingest.api.transform.FilterFunction;
import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.extra.transforms.document.field.*;
import bdp.ingest.extra.transforms.document.id.HashIdFromAllFields;
import bdp.ingest.extra.transforms.document.time.FilterTimestamp;
import bdp.ingest.extra.transforms.document.time.InsertCurrentTime;
import bdp.ingest.extra.transforms.document.time.TimeFromSecondaryField;
import bdp.ingest.extra.transforms.document.type.AdvancedTypeFromField;
import bdp.ingest.extra.transforms.document.type.SetTypeFromFields;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kronos.core.Document;

import org.calrissian.mango.domain.ip.IPv4;
import org.calrissian.mango.domain.ip.IPv6;
import org.junit.jupiter.api.Test;

class DocumentTransformsTest {

    /** Runs the document through the transform, checks it kept type, id, timestamp and visibility, and gives its data. */
    private static Map<String, ?> apply(MapFunction<Document> transform, Map<String, Object> config, Map<String, ?> data) {
        Document out = transform.setConfig(config).apply(document("t", data));
        // One joined string shows every header part at once on a mismatch; every input comes from
        // document("t", ...), whose id is 1 and timestamp 1000.
        assertEquals("t/1/1000/" + VIS, out.getType() + "/" + out.getId() + "/" + out.getTimestamp() + "/" + out.getVisibility());
        return out.getData();
    }

    @Test
    void addStaticEnrichmentField() {
        // The dotted key places the value inside the existing nested map, keeping its sibling b.
        assertEquals(map("a", map("b", 1, "c", "x")),
                apply(new AddStaticEnrichmentField(), map("fields", map("a.c", "x")), map("a", map("b", 1))));
    }

    @Test
    void advancedTrimCharacters() {
        // Only a.b is configured, and either quote character is stripped from each end in any
        // order, so "'x y'" becomes x y while c keeps its quotes.
        assertEquals(map("a", map("b", "x y", "c", "'z'")),
                apply(new AdvancedTrimCharacters(), map("fields", map("a.b", "\"'")), map("a", map("b", "\"'x y'\"", "c", "'z'"))));
    }

    @Test
    void cefMapping() {
        // The value of cs1Label, user, names the field for cs1's value; both listed source keys
        // are then dropped, leaving x.
        assertEquals(map("ext", map("x", 1, "user", "bob")), apply(new CEFMapping(), map("drop-fields", list("cs1", "cs1Label")),
                map("ext", map("cs1", "bob", "cs1Label", "user", "x", 1))));
    }

    @Test
    void cascadingExtractPattern() {
        Map<String, Object> config = map("patterns", map("m.t", list("^(?<n>\\d+)$", "(?<user>\\w+)@(?<host>\\w+)")));
        // Each list element tries the patterns in order: the address string fails the anchored
        // digits pattern and gives user and host from the second, while "7" matches the first and
        // gives n. All results land beside t under the prefix m.
        assertEquals(map("m", map("t", list("bob@box", "7"), "user", "bob", "host", "box", "n", "7")),
                apply(new CascadingExtractPattern(), config, map("m", map("t", list("bob@box", "7")))));
    }

    @Test
    void convertEpochSecondsAndNanos() {
        // The string 1591367999.305988 splits into 1591367999 seconds and 305988000 nanoseconds,
        // its fraction padded to nine digits.
        assertEquals(map("z", map("ts", Instant.ofEpochSecond(1591367999L, 305988000L))),
                apply(new ConvertEpochSecondsAndNanos(), map("fields", "z.ts"), map("z", map("ts", "1591367999.305988"))));
        Map<String, Object> bad = map("z", map("ts", "x"));
        assertThrows(RuntimeException.class, () -> apply(new ConvertEpochSecondsAndNanos(), map("fields", "z.ts"), bad));
        // With ignore-error the value that fails to parse stays as it was instead of throwing.
        assertEquals(bad, apply(new ConvertEpochSecondsAndNanos(), map("fields", "z.ts", "ignore-error", true), bad));
    }

    @Test
    void customFieldExtraction() {
        // The value of kv.name names the new field under the path out, and it takes kv.value's
        // value; the source map stays.
        assertEquals(map("kv", map("name", "user", "value", "bob"), "out", map("user", "bob")),
                apply(new CustomFieldExtraction(), map("mappings", map("kv.value", "kv.name"), "path", "out"),
                        map("kv", map("name", "user", "value", "bob"))));
    }

    @Test
    void customKVPArrayExtraction() {
        List<Object> array = list(map("k", "x", "v", 1), map("k", "y", "v", 2), map("k", "z"));
        // Elements x and y become fields beside arr, the element without v adds nothing, and arr
        // itself is kept.
        assertEquals(map("a", map("arr", array, "x", 1, "y", 2)), apply(new CustomKVPArrayExtraction(),
                map("mappings", map("a.arr", map("key-field", "k", "value-field", "v"))), map("a", map("arr", array))));
    }

    @Test
    void defaultEmptyValue() {
        // Only configured fields that are empty get filled: b gets its default, c has no default
        // and stays empty, and d already has a value.
        assertEquals(map("a", map("b", "none", "c", "", "d", "y")),
                apply(new DefaultEmptyValue(), map("fields", map("a.b", "none", "a.d", "none")), map("a", map("b", "", "c", "", "d", "y"))));
    }

    @Test
    void dropInvalidValueTypes() {
        // "x" can't be converted to integer and is removed from the list; the values that are kept
        // remain strings.
        assertEquals(map("a", map("n", list("1", "2"), "s", "x")),
                apply(new DropInvalidValueTypes(), map("fields", map("a.n", "integer")), map("a", map("n", list("1", "x", "2"), "s", "x"))));
    }

    @Test
    void extractPunycodeDomains() {
        List<Object> hosts = list("xn--bcher-kva.example", "plain.example");
        // The xn-- label is decoded to its Unicode form in d.u, while the plain host adds nothing
        // there, so u holds one value.
        assertEquals(map("d", map("h", hosts, "u", "b\u00fccher.example")),
                apply(new ExtractPunycodeDomains(), map("d.h", "d.u"), map("d", map("h", hosts))));
    }

    @Test
    void grokExtractFields() {
        Map<String, Object> data = map("m", map("line", "10.0.0.1 GET"));
        assertEquals(map("m", map("line", "10.0.0.1 GET", "ip", "10.0.0.1", "verb", "GET")),
                apply(new GrokExtractFields(), map("target", "m.line", "patterns", "%{IP:ip} %{WORD:verb}"), data));
        // quick-patterns captures the IP pattern as ip, and prepend-target prefixes the target's
        // last segment, giving line_ip.
        assertEquals(map("m", map("line", "10.0.0.1 GET", "line_ip", "10.0.0.1")),
                apply(new GrokExtractFields(), map("target", "m.line", "quick-patterns", map("IP", "ip"), "prepend-target", true), data));
    }

    @Test
    void handleLongStringsSplit() {
        // Length 3 cuts abcdefg into pieces of 3, 3 and 1; the first piece keeps the name, the
        // others get _2 and _3, and the number n is untouched.
        assertEquals(map("a", map("s", "abc", "s_2", "def", "s_3", "g"), "n", 5),
                apply(new HandleLongStrings(), map("length", 3, "action", "split"), map("a", map("s", "abcdefg"), "n", 5)));
    }

    @Test
    void insertMissingField() {
        MapFunction<Document> transform = new InsertMissingField().setConfig(map("label", "h.name"));
        Map<String, Object> file = map("file", map("name", "f1"));
        // No h.name has been seen yet for these parsers contents, so the label can't be filled and
        // the call throws.
        assertThrows(IllegalStateException.class, () -> transform.apply(document("t", map("parsers", file))));
        transform.apply(document("t", map("parsers", file, "h", map("name", "x"))));
        // After a document that carried h.name x with the same parsers map, x is filled in for a
        // document that lacks it.
        assertEquals(map("parsers", file, "h", map("name", "x")), transform.apply(document("t", map("parsers", file))).getData());
        // Different parsers contents, file f2, have no remembered label, so the call still throws.
        assertThrows(IllegalStateException.class, () -> transform.apply(document("t", map("parsers", map("file", map("name", "f2"))))));
    }

    @Test
    void interpretedConvertValues() {
        Map<String, Object> data = map("a", map("n", map("type", "integer", "val", list("1", "2")),
                "d", map("type", list("long", "integer"), "val", "2")), "s", "x", "z", null);
        // Each map of type and val collapses to its converted val, while the plain string and the
        // null value pass through.
        assertEquals(map("a", map("n", list(1, 2), "d", 2), "s", "x", "z", null), apply(new InterpretedConvertValues(), map(), data));
        assertThrows(IllegalStateException.class,
                () -> apply(new InterpretedConvertValues(), map(), map("x", map("type", "nope", "val", "1"))));
    }

    @Test
    void jsonConvertValues() {
        Map<String, Object> data = map("a", map("ip", map("address", "10.0.0.1"), "l", list(map("address", "::1"), map("address", "host"))),
                "t", map("epochSecond", 5, "nano", 7), "z", null);
        // Maps shaped like addresses and instants become IPv4, IPv6 and Instant values, and an
        // address map whose text is not an IP gives back its plain string.
        assertEquals(map("a", map("ip", new IPv4("10.0.0.1"), "l", list(IPv6.fromString("::1"), "host")), "t", Instant.ofEpochSecond(5, 7), "z", null),
                apply(new JsonConvertValues(), map(), data));
    }

    @Test
    void kronosFriendlyFields() {
        Map<String, Object> data = map("a-b", map("c d", 1), "l", list(map("x.y", 2)), "//cat x", 3);
        // By default names are upper-cased, separators become underscores, and the leading slashes
        // of //cat x are dropped.
        assertEquals(map("A_B", map("C_D", 1), "L", list(map("X_Y", 2)), "CAT_X", 3), apply(new KronosFriendlyFields(), map(), data));
        assertEquals(map("a_b", map("c_d", 1), "l", list(map("x_y", 2)), "cat_x", 3),
                apply(new KronosFriendlyFields(), map("retain-case", true), data));
        // convert-only-catalog converts only the key that starts with //, and the others keep both
        // name and case.
        assertEquals(map("a-b", map("c d", 1), "l", list(map("x.y", 2)), "CAT_X", 3),
                apply(new KronosFriendlyFields(), map("convert-only-catalog", true), data));
    }

    @Test
    void mapToData() {
        // The map at a.b becomes the whole data, and c, which lies outside it, is dropped.
        assertEquals(map("x", 1, "y", map("z", 2)),
                apply(new MapToData(), map("path", "a.b"), map("a", map("b", map("x", 1, "y", map("z", 2))), "c", 3)));
        assertThrows(RuntimeException.class, () -> apply(new MapToData(), map("path", "a.b"), map("a", map("b", "s"))));
    }

    @Test
    void regexMoveFields() {
        Map<String, Object> fields = map("^a\\.(x\\w*)$", "b.$1");
        Map<String, Object> data = map("a", map("x1", 1, "keep", 2));
        // A key whose dotted path matches the regex moves to the replacement path with $1 filled
        // from the group; copy mode keeps the source, and an unknown mode fails in setConfig.
        assertEquals(map("a", map("keep", 2), "b", map("x1", 1)), apply(new RegexMoveFields(), map("fields", fields), data));
        assertEquals(map("a", map("x1", 1, "keep", 2), "b", map("x1", 1)),
                apply(new RegexMoveFields(), map("fields", fields, "mode", "copy"), data));
        assertThrows(RuntimeException.class, () -> new RegexMoveFields().setConfig(map("fields", fields, "mode", "swap")));
    }

    @Test
    void reverseField() {
        // The value is split on the dot and joined back in reverse order into d.r.
        assertEquals(map("d", map("h", "www.example.com", "r", "com.example.www")),
                apply(new ReverseField(), map("fields", map("d.h", "d.r"), "splitChar", "."), map("d", map("h", "www.example.com"))));
    }

    @Test
    void split() {
        Map<String, Object> out = new HashMap<>();
        new Split().setConfig(map("splits", map("t", map("t1", list("a.b"), "t2", list("c")))))
                .apply(document("t", map("a", map("b", 1, "e", 0), "c", 2)))
                .forEach(d -> out.put(d.getType() + "/" + d.getId() + "/" + d.getVisibility(), d.getData()));
        // Each split type gets a document holding only its listed paths, with id and visibility
        // kept; e is in neither list and appears nowhere.
        assertEquals(map("t1/1/" + VIS, map("a", map("b", 1)), "t2/1/" + VIS, map("c", 2)), out);
    }

    @Test
    void trimCharacters() {
        assertEquals(map("a", map("b", "x", "c", "\"y\"")),
                apply(new TrimCharacters(), map("fields", map("a.b", "\"")), map("a", map("b", "\"x\"", "c", "\"y\""))));
    }

    @Test
    void uppercaseValues() {
        // Only strings are upper-cased; the number 1 in the list passes through.
        assertEquals(map("a", map("b", list("X", 1), "c", "y")),
                apply(new UppercaseValues(), map("fields", "a.b"), map("a", map("b", list("x", 1), "c", "y"))));
    }

    @Test
    void hashIdFromAllFields() {
        Document out = new HashIdFromAllFields().setConfig(map("ignore", "skip")).apply(document("t", map("a", "x", "skip", "y")));
        // The expected id hashes the int 4 and then the string 1:ax; the ignored field skip is
        // left out of the hash but stays in the data, and hash-size small switches to the 32-bit
        // hash.
        assertEquals(Hashing.murmur3_128().newHasher().putInt(4).putString("1:ax", StandardCharsets.UTF_8).hash().toString(), out.getId());
        assertEquals(map("a", "x", "skip", "y"), out.getData());
        assertEquals(Hashing.murmur3_32().newHasher().putInt(4).putString("1:ax", StandardCharsets.UTF_8).hash().toString(),
                new HashIdFromAllFields().setConfig(map("hash-size", "small")).apply(document("t", map("a", "x"))).getId());
    }

    @Test
    void filterTimestamp() throws InterruptedException {
        Document doc = document("t", map());
        assertTrue(new FilterTimestamp().setConfig(map()).apply(doc));
        // The document's timestamp of 1000 ms lies before the not-before bound of 2 s, so
        // drop-event makes the filter return false.
        assertFalse(new FilterTimestamp().setConfig(map("not-before", "1970-01-01T00:00:02Z", "action", "drop-event")).apply(doc));
        // Without drop-event, a timestamp past not-after, 999 ms, makes the call throw.
        assertThrows(RuntimeException.class, () -> new FilterTimestamp().setConfig(map("not-after", "1970-01-01T00:00:00.999Z")).apply(doc));
        // With no bounds set, drop-event still drops a timestamp a minute ahead, while the current
        // time passes even 5 ms after configuration.
        FilterFunction<Document> notInFuture = new FilterTimestamp().setConfig(map("action", "drop-event"));
        Thread.sleep(5);
        assertTrue(notInFuture.apply(new Document("t", "1", System.currentTimeMillis(), VIS, map())));
        assertFalse(notInFuture.apply(new Document("t", "1", System.currentTimeMillis() + 60000, VIS, map())));
    }

    @Test
    void insertCurrentTime() {
        Instant before = Instant.now();
        Map<String, ?> m = (Map<String, ?>) apply(new InsertCurrentTime(), map("label", "m.at"), map("m", map("x", 1))).get("m");
        Instant at = (Instant) m.get("at");
        // The inserted Instant has to fall between the clock readings taken before and after the
        // call.
        assertFalse(at.isBefore(before) || at.isAfter(Instant.now()));
        assertEquals(1, m.get("x"));
    }

    @Test
    void timeFromSecondaryField() {
        MapFunction<Document> transform = new TimeFromSecondaryField().setConfig(map("event-types", "t", "timestamp-field", "a.ts"));
        // Type T is handled although t is configured, and the timestamp comes from a.ts's values;
        // type u is not listed, so the header timestamp 1000 stays.
        assertEquals(5000L, transform.apply(document("T", map("a", map("ts", list(0L, Instant.ofEpochMilli(5000)))))).getTimestamp());
        assertEquals(1000L, transform.apply(document("u", map("a", map("ts", 7000L)))).getTimestamp());
    }

    @Test
    void advancedTypeFromField() {
        Map<String, Object> data = map("a", map("x", "1"), "b", list("2", "3"));
        // Field values are joined in order, each list element counted, between prefix and postfix;
        // with no separator they are simply concatenated.
        assertEquals("p-1-2-3-q", new AdvancedTypeFromField()
                .setConfig(map("fields", list("a.x", "b"), "prefix", "p", "postfix", "q", "separator", "-")).apply(document("t", data)).getType());
        assertEquals("123", new AdvancedTypeFromField().setConfig(map("fields", list("a.x", "b"))).apply(document("t", data)).getType());
    }

    @Test
    void setTypeFromFields() {
        MapFunction<Document> transform = new SetTypeFromFields().setConfig(map("web", list("a.url", "b"), "dns", list("q")));
        assertEquals("web", transform.apply(document("t", map("a", map("url", "u"), "b", 1))).getType());
        // web requires both a.url and b, and dns requires q, so with only a.url no type applies
        // and the call throws.
        assertThrows(RuntimeException.class, () -> transform.apply(document("t", map("a", map("url", "u")))));
        // All three types have their fields here, and http is the one chosen.
        assertEquals("http", new SetTypeFromFields().setConfig(map("http", list("url", "status"), "flow", list("src"), "web", list("url")))
                .apply(document("t", map("url", "/x", "status", 200, "src", "s"))).getType());
    }
}
