/*
 * Adds fixed configured values to every document. setConfig reads a required "fields" map of path
 * to constant, and apply writes each constant at its path in a copy of the data.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.DocumentUtilities;
import bdp.ingest.transforms.common.TransformUtilities;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;

import kronos.core.Document;
import kronos.core.DocumentBuilder;

public class AddStaticEnrichmentField implements MapFunction<Document> {

    private Map<String,String> fields;
    public static String FIELDS_KEY = "fields";

    @Override
    public MapFunction<Document> setConfig(Map config) {
        // checkState throws IllegalStateException when the fields map is absent.
        Preconditions.checkState(config.containsKey(FIELDS_KEY),"No fields to be added to events");
        fields = TransformUtilities.convertMapSS((Map)config.get(FIELDS_KEY));
        return this;
    }

    @Override
    public Document apply(Document document) {

        // The builder starts from the incoming document and keeps its visibility and id, so only
        // the data changes.
        DocumentBuilder builder = DocumentBuilder.create(document)
                .withVisibility(document.getVisibility())
                .withId(document.getId());


        // Working on a copy leaves the input document's data untouched.
        Map<String, ?> newData = DocumentUtilities.copyData(document.getData());
        for(Map.Entry<String,String> entry : fields.entrySet()) {
            DocumentUtilities.addValues(newData, entry.getKey(), Collections.singletonList(entry.getValue()));
        }
        return builder.withData(newData).build();
    }
}
