/*
 * Decodes Punycode domain values into new fields. Each config entry maps a source path to a target
 * path. Each source leaf value starting with "xn--" is decoded with IDN.toUnicode and added at the
 * target in a copy of the data.
 */
package bdp.ingest.extra.transforms.document.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.DocumentUtilities;
import bdp.ingest.transforms.common.TransformUtilities;

import java.net.IDN;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kronos.core.Document;
import kronos.core.DocumentBuilder;

/*
   This transform will extract Punycode domain names from existing fields-values
   and add new field to record data
 */
public class ExtractPunycodeDomains implements MapFunction<Document> {
    private Map<String, String> mapping;
    public static final String PREFIX = "xn--";

    @Override
    public MapFunction<Document> setConfig(Map config) {
        // The whole config is the mapping, so any other setting would also be read as a source
        // path.
        mapping = TransformUtilities.convertMapSS(config);
        return this;
    }

    @Override
    public Document apply(Document document) {
        // A null document, or one without data, comes back as is.
        if (document != null && document.getData() != null) {
            Map<String, ?> newData = DocumentUtilities.copyData(document.getData());
            for (String key : mapping.keySet()) {
                List<Object> values = DocumentUtilities.getLeafValues(newData, key);
                for (Object value : values) {
                    extract(newData, key, value);
                }
            }
            return DocumentBuilder.create(document)
                    .withData(newData)
                    .build();
        } else return document;
    }


    private void extract(Map<String, ?> dataMap, String key, Object value) {
        if (String.valueOf(value).startsWith(PREFIX)) {
            DocumentUtilities.addValues(dataMap, mapping.get(key), Collections.singletonList(IDN.toUnicode(value.toString())));
        }
    }

}
