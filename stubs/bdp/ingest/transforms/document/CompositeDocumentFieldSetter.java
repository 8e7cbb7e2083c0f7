// Stand-in for the bdp ingest pipeline's CompositeDocumentFieldSetter: sets something on a document from the values of its configured fields.
package bdp.ingest.transforms.document;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.DocumentUtilities;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kronos.core.Document;

public abstract class CompositeDocumentFieldSetter implements MapFunction<Document> {
    private Collection<String> fields;

    @Override
    public MapFunction<Document> setConfig(Map config) {
        fields = TransformUtilities.extractSingleOrCollection(config, "fields", getClass());
        return this;
    }

    @Override
    public Document apply(Document doc) {
        Map<String, Collection> fieldValues = new LinkedHashMap<>();
        for (String field : fields) {
            List<Object> values = DocumentUtilities.getLeafValues(doc.getData(), field);
            if (values.isEmpty()) {
                return doc;
            }
            fieldValues.put(field, values);
        }
        return applyValues(doc, fieldValues);
    }

    protected abstract Document applyValues(Document doc, Map<String, Collection> fieldValues);
}
