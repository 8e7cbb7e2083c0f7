/*
 * Adds attributes looked up by id to an event: each value of the configured key field is used as a
 * cache key, and the entries of the returned document are appended as new fields. Nested maps are
 * flattened into underscore-joined names, and collections become repeated fields. The client,
 * cache, ignore lists, visibility and failure policy all come from the base class.
 */
package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.extra.transforms.common.field.BaseEnrichRecordWithKnowledge;
import bdp.ingest.transforms.common.DocumentUtilities;

import com.google.common.cache.CacheLoader;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Map;

import kronos.core.Event;
import kronos.core.EventBuilder;
import kronos.core.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnrichRecordWithKnowledge extends BaseEnrichRecordWithKnowledge<Event> {
    private static final Logger LOGGER = LoggerFactory.getLogger(EnrichRecordWithKnowledge.class);

    @Override
    public Event apply(Event event) {
        // With no client, or when missingFields is non-empty and the event already carries every
        // one of them, the event passes through unchanged.
        if ((client == null) || (missingFields.size() > 0 && event.keys().containsAll(missingFields))) {
            return event;
        }
        // The builder is seeded from the input event, so lookups only add fields.
        final EventBuilder builder = EventBuilder.create(event);
        for (Field nextId : event.getFields(key)) {
            try {
                idCache.getUnchecked(nextId.getValue().toString()).forEach((key, value) -> {
                            // Entries whose names start with an underscore or appear in
                            // elasticIgnoreFields are not copied.
                            if (!key.startsWith("_") && !elasticIgnoreFields.contains(key)) {
                                if (value instanceof Iterable) {
                                    ((Iterable) value).forEach(nextValue -> builder.withField(key, nextValue, visibility));
                                } else if (value instanceof Map) {
                                    flattenMap(key, (Map<String,?>) value).forEach((flatKey, nextValue) -> {
                                                // Multimap.asMap returns collections as values, so
                                                // each flattened key expands into one field per
                                                // distinct value.
                                                if (nextValue instanceof Iterable) {
                                                    ((Iterable) nextValue).forEach(nextSubValue -> builder.withField(flatKey.toString(), nextSubValue, visibility));
                                                } else {
                                                    builder.withField(flatKey.toString(), nextValue, visibility);
                                                }
                                            }
                                    );
                                } else {
                                    builder.withField(key, value, visibility);
                                }
                            }
                        }
                );
            } catch (CacheLoader.InvalidCacheLoadException e) {
                // The cache throws InvalidCacheLoadException when its loader yields null for an
                // id. Depending on ignoreNoMatches, the event is then either aborted or only
                // logged, and the loop moves on to the next id.
                if (!ignoreNoMatches) {
                    throw new RuntimeException("Unable to find id in cache: " + e);
                } else {
                    LOGGER.warn("Unable to find id in cache: " + e.getMessage());
                }
            }
        }
        return builder.build();
    }

    /**
     * Prefixes each key reported by visitAll with the parent key and an underscore, so parent
     * "geo" and visited key "lat" give "geo_lat". The HashMultimap keeps one copy of equal values
     * per key and keeps no order.
     */
    private Map<String,?> flattenMap(String key, Map<String,?> submap) {
        Multimap<String, Object> data = HashMultimap.create();
        DocumentUtilities.visitAll(submap, (k,v) -> data.put(key+"_"+k, v));
        return data.asMap();
    }
}
