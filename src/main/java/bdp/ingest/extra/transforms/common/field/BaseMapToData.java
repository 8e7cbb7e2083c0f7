/*
 * Supplies a required "path" setting and a helper that merges every map found at that path in a
 * document's data into one map, for subclasses to turn into their own output. setConfig must run
 * before extract, because extract reads path.
 */
package bdp.ingest.extra.transforms.common.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.core.exception.ValidationException;
import bdp.ingest.transforms.common.DocumentUtilities;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseMapToData<T> implements MapFunction<T> {
    private static final String PATH_KEY = "path";
    protected String path;

    @Override
    public MapFunction<T> setConfig(Map map) {
        if (map.containsKey(PATH_KEY)) {
            path = map.get(PATH_KEY).toString();
        } else {
            throw new ValidationException("path must be set.");
        }
        return this;
    }

    /**
     * Later maps overwrite earlier ones when keys clash, so {a=1} then {a=2} gives {a=2}. Nothing
     * at the path gives an empty map, and any non-map value aborts the whole call.
     */
    protected Map<String, Object> extract(Map<String, ?> data) {
        Map<String, Object> values = new HashMap<>();
        DocumentUtilities.getObjects(data, path).forEach(x ->  {
            if (x instanceof Map) {
                values.putAll((Map) x);
            } else {
                throw new RuntimeException("Target path " + path + " contains a value of type { " + x.getClass().toString() + " }, expected a map.");
            }
        });
        return values;
    }
}
