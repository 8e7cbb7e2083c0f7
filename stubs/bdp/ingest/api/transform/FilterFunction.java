// Stand-in for the bdp ingest pipeline's FilterFunction: a transform that keeps or drops a record.
package bdp.ingest.api.transform;

import java.util.Map;

public interface FilterFunction<T> {
    FilterFunction<T> setConfig(Map config);

    boolean apply(T input);
}
