/*
 * Flattens each configured key-value array into a copy of the document's data and rebuilds the
 * document with the same index, id and visibility.
 */
package bdp.ingest.extra.transforms.elastic.field;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.extra.transforms.common.field.BaseCustomKVPArrayExtraction;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.Map;

public class CustomKVPArrayExtraction extends
        BaseCustomKVPArrayExtraction<ElasticDocument>
{
    @Override
    public ElasticDocument apply(ElasticDocument document)
    {
        Map<String, ?> data = DocumentUtilities.copyData(document.getData());
        // applyFlatten runs once per configured array key, in key-set order, and every call
        // changes the same copied map.
        mappings.keySet().forEach(arrayKey -> applyFlatten(arrayKey, data));
        return ElasticDocument.Builder.create(document.getIndex())
                .withId(document.getId().orElse(null))
                .withVisibility(document.getVisibility())
                .withData(data).build();
    }
}
