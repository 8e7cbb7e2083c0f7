package bdp.ingest.extra.transforms.common.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Recognizes the CEF custom extension keys that carry a label (cs1Label names the field for cs1's value).
 *
 * Optional Transform Settings:
 *      drop-fields: List[String]/String
 *          fields removed once the custom keys are mapped
 */
public abstract class BaseCEFMapping<T> implements MapFunction<T> {
    public static final String DROP_FIELDS_TAG = "drop-fields";

    /**
     * matches() needs the whole key, so cs1Label, cs7 or cn4 are not custom keys.
     */
    private static final Pattern CUSTOM_KEY = Pattern.compile(
            "cs[1-6]|cn[1-3]|cfp[1-4]|c6a[1-4]|deviceCustomDate[12]|flexDate1|flexString[12]|flexNumber[12]");

    private Set<String> dropFields = Collections.emptySet();

    @Override
    public MapFunction<T> setConfig(Map config) {
        // A single string or a list is accepted; without drop-fields, a reconfigured instance
        // drops nothing.
        dropFields = config.containsKey(DROP_FIELDS_TAG)
                ? new HashSet<>(TransformUtilities.extractSingleOrCollection(config, DROP_FIELDS_TAG, getClass()))
                : Collections.emptySet();
        return this;
    }

    protected boolean isCustomKey(String key) {
        return CUSTOM_KEY.matcher(key).matches();
    }

    /**
     * Exact, case-sensitive names.
     */
    protected boolean dropField(String key) {
        return dropFields.contains(key);
    }
}
