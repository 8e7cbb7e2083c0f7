/*
 * Adds the current instant as a value under a configured label field. It builds a new document
 * that keeps the input's identifier and visibility and holds a copy of its data.
 */
package bdp.ingest.extra.transforms.document.time;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import kronos.core.Document;
import kronos.core.DocumentBuilder;

public class InsertCurrentTime implements MapFunction<Document>
{
    public static final String LABEL_TAG = "label";
    private String label;

    @Override
    public MapFunction<Document> setConfig(Map map)
    {
        // setConfig must run before apply. A config without the "label" key throws
        // IllegalStateException, and a non-String label value fails the cast.
        if (!map.containsKey(LABEL_TAG)) {
            throw new IllegalStateException("Label Missing From Config ("+LABEL_TAG+")");
        }
        label = (String) map.get(LABEL_TAG);
        return this;
    }

    @Override
    @Nonnull
    public Document apply(Document doc)
    {
        // Copies the data into a fresh map, so addValues works on this copy and not on the input
        // document's map.
        Map<String, Object> data = new HashMap<>();
        data.putAll(doc.getData());
        DocumentBuilder builder = DocumentBuilder.create(doc.identifier()).withData(
                DocumentUtilities.addValues(data, label, Collections.singletonList(Instant.now()))
        ).withVisibility(doc.getVisibility());
        return builder.build();
    }
}
