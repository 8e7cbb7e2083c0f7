/*
 * Rewrites the values of the configured fields with ZeekUtils.parseTimestamp and keeps every other
 * value as is. setConfig reads "fields" as one name or a collection, plus an optional
 * "ignore-error" flag. apply runs each matching value through convert.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.extra.core.zeek.ZeekUtils;
import bdp.ingest.transforms.common.DocumentUtilities;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.Collection;
import java.util.Map;

import kronos.core.Document;
import kronos.core.DocumentBuilder;

public class ConvertEpochSecondsAndNanos implements MapFunction<Document> {
    public static final String FIELDS_TAG = "fields";
    private Collection<String> fields;
    private boolean ignoreError;

    @Override
    public MapFunction<Document> setConfig(Map config) {
        fields = TransformUtilities.extractSingleOrCollection(config, FIELDS_TAG, getClass());
        // An absent flag means false, and so does any text other than "true" in any case, since
        // parseBoolean accepts only that.
        ignoreError = config.containsKey("ignore-error") && Boolean.parseBoolean(config.get("ignore-error").toString());
        return this;
    }

    @Override
    public Document apply(Document input) {
        // The key tested is the one updateValues hands to the callback, so configured names must
        // match that form.
        Map<String, ?> data = DocumentUtilities.updateValues(input.getData(), (k, v) -> fields.contains(k) ? convert(k, v) : v);
        return DocumentBuilder.create(input).withData(data).build();
    }

    private Object convert(String k, Object v) {
        try {
            return ZeekUtils.parseTimestamp(v);
        } catch (Exception e) {
            // With ignore-error set, the unparsed value stays in place. Otherwise the whole
            // document fails, with the field and value named in the message.
            if(ignoreError) {
                return v;
            } else {
                throw new RuntimeException(String.format("Failed to parse timestamp '%s' for field '%s'", v, k), e);
            }
        }
    }
}
