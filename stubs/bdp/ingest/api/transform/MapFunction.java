// Stand-in for the bdp ingest pipeline's MapFunction: a transform that turns one record into one record.
package bdp.ingest.api.transform;

import java.util.Map;

public interface MapFunction<T> {
    MapFunction<T> setConfig(Map config);

    T apply(T input);
}
