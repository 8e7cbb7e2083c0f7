// Stand-in for the bdp ingest pipeline's FlatMapFunction: a transform that turns one record into several.
package bdp.ingest.api.transform;

import java.util.Map;

public interface FlatMapFunction<T> {
    FlatMapFunction<T> setConfig(Map config);

    Iterable<T> apply(T input);
}
