/*
 * For each configured path, gathers the leaf values found there, removes the field at that exact
 * path, and writes the gathered values back as one list. The id, visibility and index are kept.
 */
package bdp.ingest.extra.transforms.elastic.field;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.DocumentUtilities;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collects all leaf values under each configured path into a single list at that path.
 */
public class MergePathsToList implements MapFunction<ElasticDocument>
{

    /**
     * Filled by setConfig from either a single path or a collection, and must be set before apply
     * runs.
     */
    List<String> paths;

    final String PATH_KEY = "paths";

    @Override
    public MapFunction<ElasticDocument> setConfig(Map map)
    {
        // A config without "paths" throws a RuntimeException.
        if (map.containsKey(PATH_KEY)) {
            paths = new ArrayList<>(TransformUtilities.extractSingleOrCollection(map, PATH_KEY, this.getClass()));
        } else {
            throw new RuntimeException(
                    "Missing config value:" + PATH_KEY);
        }
        return this;
    }

    @Override
    public ElasticDocument apply(ElasticDocument elasticDocument)
    {
        ElasticDocument.Builder updated = ElasticDocument.Builder.create(
                elasticDocument.getIndex());
        Map<String, ?> copyData = DocumentUtilities.copyData(
                elasticDocument.getData());
        for (String nextPath : paths) {
            // Values are gathered before the field is removed. For example, leaves "a", "b" and
            // "c" under "tags" come back as the single list ["a","b","c"] at "tags".
            List<Object> combinedData = new ArrayList<>(
                    DocumentUtilities.getLeafValues(copyData, nextPath));
            // removeFields returns the map that is used from here on. Later paths therefore see
            // the results of earlier ones.
            copyData = DocumentUtilities.removeFields(copyData, key -> key.equals(nextPath));
            DocumentUtilities.addValues(copyData, nextPath, combinedData);
        }
        updated.withData(copyData);
        if (elasticDocument.getId().isPresent()) {
            updated.withId(elasticDocument.getId().get());
        }
        updated.withVisibility(elasticDocument.getVisibility());
        return updated.build();
    }
}
