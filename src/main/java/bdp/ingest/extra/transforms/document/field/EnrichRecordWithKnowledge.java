/*
 * Fills a document from records looked up by id. For each value at the key path, the cached record
 * is fetched, its underscore-prefixed and ignored fields are dropped, and every remaining value is
 * added to a copy of the data. The document comes back unchanged when there is no client or when
 * any target field already has values. A visibility mismatch aborts.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.extra.transforms.common.field.BaseEnrichRecordWithKnowledge;
import bdp.ingest.transforms.common.DocumentUtilities;

import com.google.common.cache.CacheLoader;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kronos.core.Document;
import kronos.core.DocumentBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnrichRecordWithKnowledge extends BaseEnrichRecordWithKnowledge<Document> {
    private static final Logger LOGGER = LoggerFactory.getLogger(EnrichRecordWithKnowledge.class);

    @Override
    public Document apply(Document doc)  {
        // Without a client, the document passes through unenriched rather than failing.
        if(client == null) {
            LOGGER.error("Client doesn't exist");
            return doc;
        }

        for(String nextField : missingFields) {
            // If the field is present and has a value, don't try to enrich it
            if (DocumentUtilities.getLeafValues(doc.getData(), nextField).size() > 0) {
                return doc;
            }
        }
        // This check runs only after the skip tests, so a document returned early never reaches
        // this error.
        if (!doc.getVisibility().equals(visibility)) {
            throw new RuntimeException("Document visibility doesnt match query visibility. Document Visibility" + doc.getVisibility());
        }
        DocumentBuilder builder = DocumentBuilder.create(doc.identifier());
        builder.withVisibility(doc.getVisibility());
        builder.withTimestamp(doc.getTimestamp());

        Map<String, Object> data = (Map<String, Object>) DocumentUtilities.copyData(doc.getData());

        // Each id is looked up separately, so two ids add both records' values into the same
        // fields.
        for (Object nextId : DocumentUtilities.getLeafValues(doc.getData(), key)) {
            try {
                // Fields whose names start with "_" or appear in elasticIgnoreFields are removed
                // before their values are added.
                DocumentUtilities.visitAll(
                        DocumentUtilities.removeFields((Map<String, Object>) idCache.getUnchecked(nextId.toString()),
                                                       (key) -> key.startsWith("_") || elasticIgnoreFields.contains(key)),
                        (key, value) -> DocumentUtilities.addValues(data, key, Collections.singleton(value))
                );
            } catch (CacheLoader.InvalidCacheLoadException e) {
                // Guava raises InvalidCacheLoadException when the loader yields null for an id.
                // This flag chooses between failing the document and only logging. Other lookup
                // failures are not caught here.
                if (!ignoreNoMatches) {
                    throw new RuntimeException("Unable to find id in cache: " + e);
                } else {
                    LOGGER.warn("Unable to find id in cache: " + e.getMessage());
                }
            }
        }

        builder.withData(normalizeMap(data));
        return builder.build();
    }

    /**
     * Only top-level entries that are collections go through normalizeValues. Nested maps and
     * single values are kept as added.
     */
    private Map<String, Object> normalizeMap(Map<String, Object> data) {
        Map<String, Object> updated = new HashMap<>();
        data.forEach((k,v) -> {
            if(v instanceof Collection) {
                updated.put(k, DocumentUtilities.normalizeValues((Collection) v));
            } else {
                updated.put(k, v);
            }
        });
        return updated;
    }
}
