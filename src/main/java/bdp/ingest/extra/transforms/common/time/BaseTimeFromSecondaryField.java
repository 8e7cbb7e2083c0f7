/*
 * Holds the configuration for taking a record's time from another field: the event types it
 * applies to and the required "timestamp-field" name. setConfig reads both and subclasses use
 * them.
 */
package bdp.ingest.extra.transforms.common.time;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.Collection;
import java.util.Map;

public abstract class BaseTimeFromSecondaryField<T> implements MapFunction<T>  {
    public static String EVENT_TYPES_TAG = "event-types";
    public static String TIMESTAMP_FIELD_TAG = "timestamp-field";

    protected Collection<String> eventTypes;
    protected String timestampField;

    @Override
    public MapFunction<T> setConfig(Map config) {
        eventTypes = TransformUtilities.extractSingleOrCollection(config, EVENT_TYPES_TAG, getClass());

        // A missing timestamp-field fails configuration, and the message names the concrete
        // subclass.
        if(config.containsKey(TIMESTAMP_FIELD_TAG)) {
            timestampField = config.get(TIMESTAMP_FIELD_TAG).toString();
        } else {
            throw new RuntimeException("'" + TIMESTAMP_FIELD_TAG + "' not configured for " + getClass());
        }

        return this;
    }
}
