/*
 * Checks the field-level Event transforms. Each test configures one transform from a map, applies
 * it to an event from the shared helper, and compares either the fields' string form from f, where
 * each prints as name=value[visibility], or the values for one name. The longStrings and snort
 * helpers fix most of a config so a test varies a single option; snort reads rules from the test
 * resource snort/test.rules. Several tests also check that an event the config does not match
 * comes back as the same instance, or that a bad config or input throws.
 */
package bdp.ingest.extra.transforms.event.field;

import static bdp.ingest.extra.transforms.Records.event;
import static bdp.ingest.extra.transforms.Records.list;
import static bdp.ingest.extra.transforms.Records.map;
import static bdp.ingest.extra.transforms.Records.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bdp.ingest.api.transform.FilterFunction;
import bdp.ingest.api.transform.MapFunction;

import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kronos.core.Event;

import org.calrissian.mango.domain.ip.IPv4;
import org.junit.jupiter.api.Test;

class FieldTransformsTest {
    /**
     * Shared start of the rules expected from snort/test.rules; tests append the revision and
     * closing text.
     */
    private static final String RULE = "alert ip any any -> any any (sid:1; rev:";

    private static String f(Event event) {
        return event.getFields().toString();
    }

    private static Event longStrings(String action) {
        // "abcdefg" is over the length 3 and "ab" under it, so each action's effect on s shows
        // while x stays.
        return new HandleLongStrings().setConfig(map("length", 3, "action", action)).apply(event("t", "s", "abcdefg", "x", "ab"));
    }

    private static Event snort(Object policy, Object... fields) {
        // Everything but the missing-revision policy is fixed; fields are the event's name/value
        // pairs.
        return new SnortRuleEnricher().setConfig(map("rules-resource", "snort/test.rules", "sid-field", "sid",
                "revision-field", "rev", "output-field", "rule", "missing-revision-policy", policy)).apply(event("t", fields));
    }

    @Test
    void addStaticEnrichmentField() {
        Event out = new AddStaticEnrichmentField().setConfig(map("vis", "P", "fields", map("site", "north"))).apply(event("t", "a", 1));
        // Static fields take the configured vis P; existing fields keep theirs.
        assertEquals("[a=1[U], site=north[P]]", f(out));
    }

    @Test
    void advancedRenameFields() {
        Map<String, Object> config = map("overrides", map("a", "x"), "defaults", map("^b", "y", "b", "z"));
        Event event = event("t", "a", 1, "b1", 2, "ab", 3, "d", 4);
        // d matches no override or default, so without ignore-unknown the transform fails.
        assertThrows(IllegalStateException.class, () -> new AdvancedRenameFields().setConfig(config).apply(event));
        config.put("ignore-unknown", true);
        // a takes its override x, b1 becomes y1 through "^b", ab, matched only by "b", becomes az,
        // and d is kept.
        assertEquals("[x=1[U], y1=2[U], az=3[U], d=4[U]]", f(new AdvancedRenameFields().setConfig(config).apply(event)));
    }

    @Test
    void advancedTrimCharacters() {
        // Every character of the set is trimmed from both ends in any order, so '"x y' becomes x y
        // with its inner space; b is not configured.
        Event out = new AdvancedTrimCharacters().setConfig(map("fields", map("a", "\"'"))).apply(event("t", "a", "'\"x y'", "b", "'z'"));
        assertEquals("[a=x y[U], b='z'[U]]", f(out));
    }

    @Test
    void bitwiseEnrichment() {
        MapFunction<Event> t = new BitwiseEnrichment().setConfig(map("fields", map("f",
                map("s", map("shift", 2), "l", map("shift", -1), "m", map("mask", 3), "g", map("flag", 4)))));
        Event out = t.apply(event("t", "f", "12"));
        // With f=12: shift 2 gives 12>>2=3, shift -1 gives 12<<1=24, mask 3 gives 12&3=0, and flag
        // 4 is true since 12 has bit 4 set.
        assertEquals("[3][24][0][true]", "" + values(out, "s") + values(out, "l") + values(out, "m") + values(out, "g"));
        // A non-numeric value throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> t.apply(event("t", "f", "x")));
    }

    @Test
    void cefMapping() {
        Event out = new CEFMapping().setConfig(map("drop-fields", list("cs1", "cs1Label")))
                .apply(event("t", "cs1", "bob", "cs1Label", "user", "x", 1));
        // cs1's value moves to the name in cs1Label, and the listed drop fields are removed.
        assertEquals("[user=bob[U], x=1[U]]", f(out));
    }

    @Test
    void cascadingExtractPattern() {
        MapFunction<Event> t = new CascadingExtractPattern().setConfig(map("patterns", map("log.msg", list("(?<n>\\d+)", "(?<w>[a-z]+)"))));
        // The digit pattern finds nothing in abc; the letters pattern adds w under msg's prefix
        // log.
        assertEquals("[log.msg=abc[U], log.w=abc[U]]", f(t.apply(event("t", "log.msg", "abc"))));
        Event event = event("t", "x", 1);
        assertSame(event, t.apply(event));
    }

    @Test
    void customFieldExtraction() {
        // The label field's value user names a new field holding cs1's value bob, and both source
        // fields are removed.
        Event out = new CustomFieldExtraction().setConfig(map("cs1Label", "cs1")).apply(event("t", "cs1Label", "user", "cs1", "bob", "x", 1));
        assertEquals("[user=bob[U], x=1[U]]", f(out));
    }

    @Test
    void defaultEmptyValue() {
        Event out = new DefaultEmptyValue().setConfig(map("fields", map("a", "none"))).apply(event("t", "a", "", "b", ""));
        assertEquals("[a=none[U], b=[U]]", f(out));
    }

    @Test
    void dropInvalidValueTypes() {
        Event out = new DropInvalidValueTypes().setConfig(map("fields", map("n", "integer", "p", "integer")))
                .apply(event("t", "n", "x", "p", "1", "s", "y"));
        // "x" fails integer and n goes; "1" parses so p stays; s is unconfigured.
        assertEquals("[p=1[U], s=y[U]]", f(out));
    }

    @Test
    void ensureFieldsDefined() {
        FilterFunction<Event> t = new EnsureFieldsDefined().setConfig(map("fields", list("a", "b")));
        assertTrue(t.apply(event("t", "a", 1, "b", 2)));
        assertFalse(t.apply(event("t", "a", 1)));
        // An empty value counts as missing.
        assertFalse(t.apply(event("t", "a", 1, "b", "")));
    }

    @Test
    void extractFilename() {
        MapFunction<Event> t = new ExtractFilename().setConfig(map("fields", map("p", "name", "w", "name"),
                "file-argument-fields", map("p", "arg"), "event-types", "exe"));
        // EXE matches exe ignoring case. The name is the last path part for both / and \
        // separators, and for p the rest after the path splits on runs of spaces into arg values.
        Event out = t.apply(event("EXE", "p", "/bin/ls -l  -a", "w", "C:\\Win\\cmd.exe"));
        assertEquals(list("ls", "cmd.exe"), values(out, "name"));
        assertEquals(list("-l", "-a"), values(out, "arg"));
        // A path ending in a separator adds no name.
        assertEquals(list(), values(t.apply(event("exe", "p", "/")), "name"));
        Event event = event("dns", "p", "/bin/ls");
        // Another event type comes back as the same instance.
        assertSame(event, t.apply(event));
    }

    @Test
    void fieldMapping() {
        Event out = new FieldMapping().setConfig(map("fields", map("a", map("1", "one"), "b", map("1", "one"))))
                .apply(event("t", "a", 1, "b", 2, "c", 1));
        // Values map by their string form: a=1 becomes one, b=2 has no entry, c is not configured.
        assertEquals("[a=one[U], b=2[U], c=1[U]]", f(out));
    }

    @Test
    void grokExtractFields() {
        Event event = event("t", "msg", "ab 7");
        // quick-patterns maps a grok pattern name to an output field, capturing the INT in msg as
        // n.
        assertEquals(list("7"), values(new GrokExtractFields().setConfig(map("target", "msg", "quick-patterns", map("INT", "n"))).apply(event), "n"));
        Event out = new GrokExtractFields().setConfig(map("target", "msg", "patterns", "%{WORD:w} %{INT:n}", "prepend-target", true)).apply(event);
        // With prepend-target, capture names get the target name and an underscore prefixed.
        assertEquals("[ab][7]", "" + values(out, "msg_w") + values(out, "msg_n"));
    }

    @Test
    void handleLongStrings() {
        Event out = longStrings("split");
        // split cuts s into 3-character pieces: abc stays in s, the rest go to s_2 and s_3.
        assertEquals("[abc][def][g][ab]", "" + values(out, "s") + values(out, "s_2") + values(out, "s_3") + values(out, "x"));
        assertEquals("[s=abc[U], x=ab[U]]", f(longStrings("truncate")));
        assertEquals("[x=ab[U]]", f(longStrings("drop")));
        // An unknown action is rejected when configured.
        assertThrows(IllegalArgumentException.class, () -> longStrings("keep"));
    }

    @Test
    void insertMissingField() {
        MapFunction<Event> t = new InsertMissingField().setConfig(map("label", "host", "file-label", "file"));
        // No host has been seen for file a yet.
        assertThrows(IllegalStateException.class, () -> t.apply(event("t", "file", "a")));
        t.apply(event("t", "file", "a", "host", "h"));
        assertEquals("[file=a[U], host=h[U]]", f(t.apply(event("t", "file", "a"))));
        // The stored host belongs to file a, so file b still fails.
        assertThrows(IllegalStateException.class, () -> t.apply(event("t", "file", "b")));
    }

    @Test
    void interpretedConvertValues() {
        // The pair n.type and n.val collapse into one field n holding 5 parsed as integer.
        assertEquals("[n=5[U]]", f(new InterpretedConvertValues().setConfig(map()).apply(event("t", "n.type", "integer", "n.val", "5"))));
    }

    @Test
    void jsonConvertValues() {
        // Fields sharing a prefix are rebuilt into one IPv4 or Instant field named by that prefix.
        Event out = new JsonConvertValues().setConfig(map()).apply(event("t", "ip.address", "10.0.0.1", "t.epochSecond", 1L, "t.nano", 5));
        assertEquals(list(IPv4.fromString("10.0.0.1")), values(out, "ip"));
        assertEquals(list(Instant.ofEpochSecond(1, 5)), values(out, "t"));
    }

    @Test
    void kronosFriendlyFields() {
        MapFunction<Event> t = new KronosFriendlyFields().setConfig(map());
        // Names are uppercased and spaces become underscores; a name starting with a digit throws.
        assertEquals("[MY_FIELD=1[U]]", f(t.apply(event("t", "my field", 1))));
        assertThrows(RuntimeException.class, () -> t.apply(event("t", "1x", 1)));
    }

    @Test
    void leftPadAndRightPad() {
        Map<String, Object> config = map("fields", "a", "character", "0", "length", 3);
        Event event = event("t", "a", 7, "b", 7);
        // fields here is a single name: a's 7 pads with 0 to length 3, 007 on the left and 700 on
        // the right; b is untouched.
        assertEquals("[a=007[U], b=7[U]]", f(new LeftPad().setConfig(config).apply(event)));
        assertEquals("[a=700[U], b=7[U]]", f(new RightPad().setConfig(config).apply(event)));
    }

    @Test
    void lowerCaseAndUpperCase() {
        Event event = event("t", "aB", 1);
        // These transforms change field names, not values.
        assertEquals("[ab=1[U]]", f(new LowerCase().setConfig(map()).apply(event)));
        assertEquals("[AB=1[U]]", f(new UpperCase().setConfig(map()).apply(event)));
    }

    @Test
    void mapToData() {
        // Fields under x. lose the prefix; other fields such as y are dropped.
        assertEquals("[a=1[U]]", f(new MapToData().setConfig(map("path", "x")).apply(event("t", "x.a", 1, "y", 2))));
    }

    @Test
    void reverseField() {
        // d's value is split on ".", reversed and rejoined into r, and d stays.
        Event out = new ReverseField().setConfig(map("splitChar", ".", "fields", map("d", "r"))).apply(event("t", "d", "a.b.c"));
        assertEquals("[d=a.b.c[U], r=c.b.a[U]]", f(out));
    }

    @Test
    void snortRuleEnricher() {
        assertEquals(list(RULE + "2;)"), values(snort("IGNORE", "sid", 1, "rev", 2), "rule"));
        // A rule whose msg holds parentheses comes back whole.
        assertEquals(list("alert ip any any -> any any (sid:3; rev:1; msg:\"probe (scan)\";)"), values(snort("IGNORE", "sid", 3, "rev", 1), "rule"));
        // With no revision, ALL returns every revision of sid 1, including the commented revision
        // 3 with its "# " prefix.
        assertEquals(list(RULE + "1;)", RULE + "2;)", "# " + RULE + "3;)"), values(snort("ALL", "sid", 1), "rule"));
        // rev 9 matches no rule, so the policy applies: ALL_ACTIVE returns revisions 1 and 2 but
        // not the commented one.
        assertEquals(list(RULE + "1;)", RULE + "2;)"), values(snort("ALL_ACTIVE", "sid", 1, "rev", 9), "rule"));
        // LATEST takes the highest revision even when commented out; LATEST_ACTIVE takes the
        // highest uncommented one.
        assertEquals(list("# " + RULE + "3;)"), values(snort("LATEST", "sid", 1), "rule"));
        assertEquals(list(RULE + "2;)"), values(snort("LATEST_ACTIVE", "sid", 1), "rule"));
        // Under IGNORE, an unknown revision adds no rule field.
        assertEquals("[sid=1[U], rev=9[U]]", f(snort("IGNORE", "sid", 1, "rev", 9)));
        // Leaving out revision-field is rejected at setConfig.
        assertThrows(IllegalArgumentException.class, () -> new SnortRuleEnricher().setConfig(map("rules-resource", "snort/test.rules",
                "sid-field", "sid", "output-field", "rule", "missing-revision-policy", "IGNORE")));
    }

    @Test
    void split() {
        Map<String, Object> config = map("splits", map("t", map("a", list("x"), "b", list("y"))));
        List<String> out = Lists.newArrayList(new Split().setConfig(config).apply(event("t", "x", 1, "y", 2))).stream()
                .map(e -> e.getType() + f(e)).collect(Collectors.toList());
        assertEquals(list("a[x=1[U]]", "b[y=2[U]]"), out);
        Event event = event("u", "x", 1);
        // An event type with no split config throws.
        assertThrows(RuntimeException.class, () -> new Split().setConfig(config).apply(event));
        config.put("ignore-error", true);
        // With ignore-error, the unmatched event passes on alone and unchanged.
        assertEquals(list(event), Lists.newArrayList(new Split().setConfig(config).apply(event)));
    }

    @Test
    void trimCharacters() {
        Event out = new TrimCharacters().setConfig(map("fields", map("a", "\""))).apply(event("t", "a", "\"x\"", "b", "\"y\""));
        assertEquals("[a=x[U], b=\"y\"[U]]", f(out));
    }

    @Test
    void trimCharactersWithLongerString() {
        Event out = new TrimCharacters().setConfig(map("fields", map("a", "**", "b", "**"))).apply(event("t", "a", "**urgent**", "b", "**"));
        // The two-character trim string is removed as a whole from each end of a, while b, equal
        // to the trim string, stays **.
        assertEquals("[a=urgent[U], b=**[U]]", f(out));
    }

    @Test
    void trimFields() {
        // Spaces around both names and values are trimmed; the number 1 is untouched.
        assertEquals("[a=x[U], b=1[U]]", f(new TrimFields().setConfig(map()).apply(event("t", " a ", " x ", "b", 1))));
    }

    @Test
    void uppercaseValues() {
        Event out = new UppercaseValues().setConfig(map("fields", list("a", "c"))).apply(event("t", "a", "x", "b", "y", "c", 1));
        // Only listed string values are uppercased: c=1 stays and b is not listed.
        assertEquals("[a=X[U], b=y[U], c=1[U]]", f(out));
    }
}
