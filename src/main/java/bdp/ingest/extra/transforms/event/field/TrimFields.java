package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.api.transform.MapFunction;

import java.util.Map;
import java.util.stream.Collectors;

import kronos.core.Event;
import kronos.core.Field;

/**
 * <p>
 *  Removes leading and trailing spacing in the keys and value if the value is a string.
 * </p>
 */
public class TrimFields implements MapFunction<Event>
{
    /**
     * <p>
     *  Configuration tag to indicate whether the key should be trimmed or not.
     * </p>
     */
    public static final String TRIM_KEY_TAG   = "trim-key";

    /**
     * <p>
     *  Configuration tag to indicate whether the value should be trimmed or not.
     * </p>
     */
    public static final String TRIM_VALUE_TAG = "trim-value";

    /**
     * <p>
     *   Indicates whether the key needs to be trimmed or not. Default is yes.
     * </p>
     */
    private boolean trimKey = true;

    /**
     * <p>
     *  Indicates whether the value needs to be trimmed or not. Default yes.
     * </p>
     */
    private boolean trimValue = true;

    /**
     * <p>
     *  Captures the config, see {@link TrimFields}.
     * </p>
     *
     * @param config
     *  Map of values for the config.
     *
     * @return
     *  Self.
     */
    @Override
    @SuppressWarnings("unchecked")
    public MapFunction<Event> setConfig(final Map config)
    {
        // Only tags present in the config change a setting, so an absent tag keeps the default of
        // true. Any value other than "true", ignoring case, turns trimming off.
        if (config.containsKey(TRIM_KEY_TAG))
            trimKey = Boolean.parseBoolean(config.get(TRIM_KEY_TAG).toString());

        if (config.containsKey(TRIM_VALUE_TAG))
            trimValue = Boolean.parseBoolean(config.get(TRIM_VALUE_TAG).toString());

        return this;
    }

    /**
     * <p>
     *  Trims all the fields according to the configuration provided. If no config is provided then all fields will
     *  be trimmed.
     * </p>
     *
     * @param event
     *  Event that will have all desired fields trimmed.
     *
     * @return
     *  Event with all fields checked for trimming.
     */
    @Override
    public Event apply(final Event event)
    {
        // Keys are trimmed whenever trimKey is set. Values are trimmed only when they are Strings,
        // so dates, numbers and other objects pass through unchanged. Type, id, timestamp and
        // visibility are kept.
        return new Event(event.getType(),
                         event.getId(),
                         event.getTimestamp(),
                         event.getFields().stream()
                            .map(field -> new Field(trimKey ? field.getKey().trim() : field.getKey(),
                                                    (trimValue && (field.getValue() instanceof String)) ? field.getValue().toString().trim() : field.getValue(),
                                                    field.getVisibility()))
                            .collect(Collectors.toList()));
    }
}
