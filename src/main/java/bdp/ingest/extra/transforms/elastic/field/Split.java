/*
 * Splits one document into several through the inherited split. Each part holds the values at a
 * subset of paths and uses the given name as its index. Parts with no data are dropped.
 */
package bdp.ingest.extra.transforms.elastic.field;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.extra.transforms.common.field.BaseSplit;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Split a single document into multiple documents, each built from a subset of its paths.
 * Documents that end up empty will not be output.
 */
public class Split extends BaseSplit<ElasticDocument>
{
    @Override
    public Iterable<ElasticDocument> apply(ElasticDocument document)
    {
        return split(document, document.getIndex());
    }

    /**
     * Copies the values at each listed path into a new map at the same path. A path without values
     * throws unless ignoreError is set.
     */
    @Override
    public Optional<ElasticDocument> build(ElasticDocument document,
            String newType, List<String> fields)
    {
        Map<String, ?> newData = new HashMap<>();
        for (String path : fields) {
            List<Object> objects = DocumentUtilities.getObjects(document.getData(), path);
            if (objects.size() > 0) {
                DocumentUtilities.addValues(newData, path, objects);
            } else {
                if (!ignoreError) {
                    throw new RuntimeException(
                            "Unable to map object at " + path);
                }
            }
        }
        // An empty result becomes Optional.empty, so that part is not output.
        if (newData.size() > 0) {
            return Optional.of(new ElasticDocument(newType,
                    document.getId().orElse(null), document.getVisibility(),
                    newData));
        }
        return Optional.empty();
    }
}
