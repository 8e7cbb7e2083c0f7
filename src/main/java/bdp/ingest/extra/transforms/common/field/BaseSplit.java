/*
 * Turns one record into zero or more records, chosen by the record's type. setConfig reads a
 * nested "splits" map (record type to output type to field list) and an optional "ignore-error"
 * flag. Subclasses call split with a record and its type, and split passes each configured output
 * type and its fields to the subclass's build.
 */
package bdp.ingest.extra.transforms.common.field;

import bdp.ingest.api.transform.FlatMapFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Transform that splits a single record into multiple records,
 * based on the type of the record.
 *
 * @param <T> Type of the document
 */
public abstract class BaseSplit<T> implements FlatMapFunction<T> {
    public static final String SPLITS_TAG = "splits";
    public static final String IGNORE_ERROR_TAG = "ignore-error";

    // Map<RecordType, Map<ValueTransformType, List<FieldToTransform>>>
    private final Map<String, Map<String, List<String>>> splits = new HashMap<>();
    /**
     * When true, a record of an unmapped type passes through unchanged instead of raising an
     * error.
     */
    protected boolean ignoreError = false;

    @Override
    @SuppressWarnings("unchecked")
    public FlatMapFunction<T> setConfig(Map config) {
        if(config.containsKey(IGNORE_ERROR_TAG)) {
            ignoreError = Boolean.parseBoolean(config.get(IGNORE_ERROR_TAG).toString());
        }

        // This check runs after ignore-error is read, so a missing splits entry fails whatever
        // that flag says.
        if(!config.containsKey(SPLITS_TAG)) {
            throw new RuntimeException("Cannot be missing splits");
        }

        Object splitMap = config.get(SPLITS_TAG);

        if(splitMap instanceof Map) {
            convertSplitMap((Map) splitMap);
        } else {
            throw new RuntimeException("Invalid map at " + SPLITS_TAG + ". Expected map, but got "
                    + splitMap.getClass());
        }

        return this;
    }

    private void convertSplitMap(Map<?, ?> map) {
        // Clearing first means a second setConfig replaces the earlier splits rather than merging
        // with them.
        splits.clear();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() instanceof Map) {
                splits.put(entry.getKey().toString(), convertTypeMap((Map) entry.getValue()));
            } else {
                throw new RuntimeException("Invalid map at " + entry.getKey() + ". Expected map, but got "
                        + entry.getValue().getClass());
            }
        }
    }

    /**
     * Field names are stored through toString, so a list such as [1, "src"] becomes ["1", "src"].
     * A non-list value for any output type rejects the whole config.
     */
    private static Map<String, List<String>> convertTypeMap(Map<?, ?> map) {
        Map<String, List<String>> typeMap = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() instanceof List) {
                List<String> fields = new ArrayList<>();
                for(Object field : (List) entry.getValue()) {
                    fields.add(field.toString());
                }
                typeMap.put(entry.getKey().toString(), fields);
            } else {
                throw new RuntimeException("Invalid list at " + entry.getKey() + ". Expected list, but got "
                        + entry.getValue().getClass());
            }
        }
        return typeMap;
    }

    /**
     * With splits {flow={ipv4=[src, dst]}}, split(r, "flow") returns whatever build(r, "ipv4",
     * [src, dst]) yields. An empty Optional adds nothing, so the result can be empty. An unknown
     * type throws unless ignoreError is set, in which case the record comes back alone. Output
     * order follows HashMap iteration, not config order.
     */
    protected Iterable<T> split(T record, String type) {
        List<T> newRecords = new ArrayList<>();

        if(splits.containsKey(type)) {
            for(Map.Entry<String, List<String>> entry : splits.get(type).entrySet()) {
                build(record, entry.getKey(), entry.getValue()).ifPresent(newRecords::add);
            }
        } else if(!ignoreError) {
            throw new RuntimeException("Record type " + type + " has no specified mapping.");
        } else {
            newRecords.add(record);
        }
        return newRecords;
    }

    /**
     * Returns the record for one output type built from the listed fields, or empty to emit
     * nothing for that type.
     */
    protected abstract Optional<T> build(T record, String type, List<String> fields);
}
