/*
 * Tests the document and event versions of the knowledge enrichment transform against an
 * ElasticsearchStandIn holding two host records. It checks that the missing field is copied in
 * from the matching record, that a record already carrying it comes back as the same object, and
 * that an unmatched key fails unless ignore-no-matches is on. It also checks that two transforms
 * keep separate hosts and visibilities. Each configured transform is remembered so that its client
 * is closed after every test.
 */
package bdp.ingest.extra.transforms.common.field;

import static bdp.ingest.extra.transforms.Records.*;
import static org.junit.jupiter.api.Assertions.*;

import bdp.ingest.api.transform.MapFunction;
import bdp.services.elasticsearch.standin.ElasticsearchStandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kronos.core.Document;
import kronos.core.Event;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EnrichRecordWithKnowledgeTest {
    /**
     * Index hosts-1 holds h1, visible at U with a nested site map and a secret field, and h2,
     * which carries only visibility S; configured with visibility U, these tests treat h2 as
     * having no match.
     */
    private static final ElasticsearchStandIn STAND_IN = new ElasticsearchStandIn(map("hosts-1", map(
            "h1", map("owner", "alice", "site", map("city", "Oslo"), "secret", "x", "_visibility", list("U")),
            "h2", map("owner", "bob", "_visibility", list("S")))));
    private static int port;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets start pick a free port, which it returns for the configs below.
        port = STAND_IN.start(0);
    }

    @AfterAll
    static void stop() {
        STAND_IN.stop();
    }

    private final List<BaseEnrichRecordWithKnowledge<?>> configured = new ArrayList<>();

    @AfterEach
    void closeClients() throws IOException {
        for (BaseEnrichRecordWithKnowledge<?> transform : configured) {
            transform.client.close();
        }
    }

    /** Configured as the pipeline would. */
    private <T> MapFunction<T> configure(BaseEnrichRecordWithKnowledge<T> transform, boolean ignoreNoMatches) {
        return configure(transform, port, "U", ignoreNoMatches);
    }

    private <T> MapFunction<T> configure(BaseEnrichRecordWithKnowledge<T> transform, int port, String visibility, boolean ignoreNoMatches) {
        configured.add(transform);
        // The pattern hosts-* covers the indices, host is the lookup key, owner is the field whose
        // absence leads to enrichment, and secret is kept out of what is copied.
        return transform.setConfig(map("settings", map("elasticsearchHosts", "127.0.0.1", "elasticsearchPort", port),
                "index", "hosts-*", "key-field", "host", "visibility", visibility, "missing-fields", "owner",
                "ignore-fields", list("secret"), "ignore-no-matches", ignoreNoMatches));
    }

    @Test
    void enrichesDocuments() throws IOException {
        MapFunction<Document> enrich = configure(new bdp.ingest.extra.transforms.document.field.EnrichRecordWithKnowledge(), false);
        // The copied record brings owner and the nested site map, but neither secret nor
        // _visibility.
        assertEquals(map("host", "h1", "owner", "alice", "site", map("city", "Oslo")), enrich.apply(document("flow", map("host", "h1"))).getData());
        Document known = document("flow", map("host", "h1", "owner", "eve"));
        assertSame(known, enrich.apply(known));
        assertThrows(RuntimeException.class, () -> enrich.apply(document("flow", map("host", "h2"))));
        MapFunction<Document> lenient = configure(new bdp.ingest.extra.transforms.document.field.EnrichRecordWithKnowledge(), true);
        assertEquals(map("host", "h2"), lenient.apply(document("flow", map("host", "h2"))).getData());
    }

    @Test
    void enrichesEvents() throws IOException {
        MapFunction<Event> enrich = configure(new bdp.ingest.extra.transforms.event.field.EnrichRecordWithKnowledge(), false);
        Event enriched = enrich.apply(event("flow", "host", "h1"));
        assertEquals(list("alice"), values(enriched, "owner"));
        assertEquals(list("Oslo"), values(enriched, "site_city"));
        // Exactly three fields remain: host, owner and site_city, the nested site map arriving
        // flattened with an underscore.
        assertEquals(3, enriched.getFields().size());
        Event known = event("flow", "host", "h1", "owner", "eve");
        assertSame(known, enrich.apply(known));
        assertThrows(RuntimeException.class, () -> enrich.apply(event("flow", "host", "h2")));
        MapFunction<Event> lenient = configure(new bdp.ingest.extra.transforms.event.field.EnrichRecordWithKnowledge(), true);
        assertEquals(list(), values(lenient.apply(event("flow", "host", "h2")), "owner"));
    }

    @Test
    void eachTransformUsesItsOwnClusterAndVisibility() throws IOException {
        ElasticsearchStandIn other = new ElasticsearchStandIn(map("hosts-2", map("h2", map("owner", "carol", "_visibility", list("S")))));
        try {
            MapFunction<Event> first = configure(new bdp.ingest.extra.transforms.event.field.EnrichRecordWithKnowledge(), false);
            // This transform points at the other cluster's port with visibility S, so the key h2
            // resolves there instead of failing.
            MapFunction<Event> second = configure(new bdp.ingest.extra.transforms.event.field.EnrichRecordWithKnowledge(), other.start(0), "S", false);
            assertEquals(list("alice"), values(first.apply(event("flow", "host", "h1")), "owner"));
            assertEquals(list("carol"), values(second.apply(event("flow", "host", "h2")), "owner"));
        } finally {
            other.stop();
        }
    }
}
