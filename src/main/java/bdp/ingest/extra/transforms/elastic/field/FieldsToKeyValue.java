/*
 * Turns each map found at a configured path, which holds a key field and a value field, into a
 * document field named by that key's value and set to the value. The source key and value paths
 * are then removed. All three config values are required.
 */
package bdp.ingest.extra.transforms.elastic.field;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.DocumentUtilities;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

public class FieldsToKeyValue implements MapFunction<ElasticDocument>
{
    /**
     * The empty defaults are never used by a successful setConfig, which sets all three or throws.
     */
    String pathToMap = "";
    String keyField = "";
    String valueField = "";

    final String KEY_FIELD = "key-field";
    final String VALUE_FIELD = "value-field";
    final String PATH_TO_MAP = "path-to-map";


    @Override
    public MapFunction<ElasticDocument> setConfig(Map map)
    {
        // Keys are checked in this order: key-field, then value-field, then path-to-map. The first
        // one missing throws a RuntimeException naming it.
        if (map.containsKey(KEY_FIELD)) {
            keyField = map.get(KEY_FIELD).toString();
            if (map.containsKey(VALUE_FIELD)) {
                valueField = map.get(VALUE_FIELD).toString();
                if (map.containsKey(PATH_TO_MAP)) {
                    pathToMap = map.get(PATH_TO_MAP).toString();
                } else {
                    throw new RuntimeException(
                            "Missing config value:" + PATH_TO_MAP);
                }
            } else {
                throw new RuntimeException(
                        "Missing config value:" + VALUE_FIELD);
            }
        } else {
            throw new RuntimeException("Missing config value:" + KEY_FIELD);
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
        // HashMultimap groups values by key and collapses a repeated key and value pair into one
        // entry. Values under the same key keep no order.
        Multimap<String, Object> movedFields = HashMultimap.create();
        // Each object at pathToMap is converted. A single non-map or malformed entry aborts the
        // whole document.
        DocumentUtilities.getObjects(copyData, pathToMap)
                .forEach(nextMap -> movedFields.putAll(mergeKeyValue(nextMap)));
        // Example: path "attrs" holding [{name:"color",val:"red"},{name:"size",val:3}] with
        // key-field "name" and value-field "val" adds color=["red"] and size=[3], then removes
        // attrs.name and attrs.val.
        movedFields.asMap()
                .forEach((key, value) -> DocumentUtilities.addValues(copyData,
                        key, value));

        // Only paths exactly equal to pathToMap plus "." plus the key field or value field are
        // removed.
        updated.withData(DocumentUtilities.removeFields(copyData,
                key -> (key.equals(pathToMap + "." + keyField) || key.equals(
                        pathToMap + "." + valueField))));
        if (elasticDocument.getId().isPresent()) {
            updated.withId(elasticDocument.getId().get());
        }
        updated.withVisibility(elasticDocument.getVisibility());
        return updated.build();
    }

    private Multimap<String, ?> mergeKeyValue(Object data)
    {
        Multimap<String, Object> map = HashMultimap.create();
        if (data instanceof Map) {
            List<?> key = DocumentUtilities.getLeafValues(data, keyField);
            List<?> value = DocumentUtilities.getLeafValues(data, valueField);
            // An entry needs exactly one key and at most one value. A missing value becomes "".
            // The key is stored through toString.
            if (key.size() == 1 && value.size() <= 1) {
                map.put(key.get(0).toString(),
                        value.size() == 1 ? value.get(0) : "");
                return map;
            } else {
                throw new RuntimeException("Missing valid key+values pairs.");
            }
        } else {
            throw new RuntimeException(
                    "Target object '" + pathToMap + "' is not a map.");
        }
    }
}
