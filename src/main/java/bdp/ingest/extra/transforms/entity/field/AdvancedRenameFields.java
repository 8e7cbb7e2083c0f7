/*
 * Maps a field name to its new name. An exact key in overrides wins. Otherwise the first defaults
 * key whose regex is found anywhere in the name drives a regex replacement. A name that matches
 * nothing is kept or rejected, depending on ignoreUnknown.
 */
package bdp.ingest.extra.transforms.entity.field;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Renames fields using exact overrides first, then the first matching regular expression from the defaults.
 */
public class AdvancedRenameFields extends bdp.ingest.transforms.entity.field.AdvancedRenameFields {

    protected String getMappedField(final String field, final Map<String, String> overrides, final Map<String, String> defaults, final boolean ignoreUnknown) {
        if (overrides.containsKey(field)) {
            return overrides.get(field);
        } else if (defaults.keySet().stream().anyMatch(x -> Pattern.compile(x).matcher(field).find())) {
            // "First" follows the iteration order of the defaults key set. replaceAll rewrites
            // every match in the name, so {"src_":"source_"} turns "src_ip" into "source_ip".
            String found = defaults.keySet().stream().filter(x -> Pattern.compile(x).matcher(field).find()).findFirst().get();
            return field.replaceAll(found, defaults.get(found));
        } else {
            if (ignoreUnknown)
                return field;
            else
                throw new IllegalStateException("Unable to find a mapping for the following field: " + field);
        }

    }

}
