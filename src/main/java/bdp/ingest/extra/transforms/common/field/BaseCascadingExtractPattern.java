package bdp.ingest.extra.transforms.common.field;

import bdp.ingest.api.transform.MapFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Extracts the named groups of regular expressions from field values. The expressions of a field are tried in order
 * and the first that finds a match gives its groups, as fields beside the input field.
 *
 * Required Transform Settings:
 *      patterns: map
 *          input field path to one regular expression or a list of them, with named groups
 */
public abstract class BaseCascadingExtractPattern<T> implements MapFunction<T> {
    public static final String PATTERNS_TAG = "patterns";

    /**
     * Reads group names from the regex text. The lookbehind skips an escaped \( and the name rule,
     * a letter then letters or digits, is the one Java enforces.
     */
    private static final Pattern GROUP_NAME = Pattern.compile("(?<!\\\\)\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");

    protected final List<Pair<String, List<Extractor>>> cascadingExtractorMappings = new ArrayList<>();
    /**
     * The configured input paths, one per entry of patterns.
     */
    protected final Set<String> extractedFields = new HashSet<>();

    @Override
    public MapFunction<T> setConfig(Map config) {
        if (!(config.get(PATTERNS_TAG) instanceof Map)) {
            throw new RuntimeException(String.format("%s configuration parameter is required as a map.", PATTERNS_TAG));
        }
        // Cleared so reconfiguring keeps no mappings of an earlier config.
        cascadingExtractorMappings.clear();
        extractedFields.clear();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) config.get(PATTERNS_TAG)).entrySet()) {
            Object patterns = entry.getValue();
            List<Extractor> extractors = new ArrayList<>();
            // A single pattern becomes a one-item cascade, and list order is the try order.
            // Compiling here makes a bad regex fail at configuration with PatternSyntaxException.
            for (Object pattern : patterns instanceof Collection ? (Collection<?>) patterns : Collections.singleton(patterns)) {
                extractors.add(new Extractor(pattern.toString()));
            }
            cascadingExtractorMappings.add(Pair.of(entry.getKey().toString(), extractors));
            extractedFields.add(entry.getKey().toString());
        }
        return this;
    }

    protected void extract(String inputPath, Collection<?> values, List<Extractor> extractors,
                           BiConsumer<String, Object> output) {
        // Parent path with its dot: "m.t" gives "m." and a top-level "t" gives "", so outputs land
        // beside the input.
        String prefix = inputPath.substring(0, inputPath.lastIndexOf('.') + 1);
        for (Object value : values) {
            for (Extractor extractor : extractors) {
                // String.valueOf makes a null value match as "null" and other types by their text.
                Matcher matcher = extractor.pattern.matcher(String.valueOf(value));
                // find(), so an unanchored pattern may match only part of the value.
                if (matcher.find()) {
                    for (String group : extractor.groupNames) {
                        // Groups that took no part in the match are null and are not output.
                        if (matcher.group(group) != null) {
                            output.accept(prefix + group, matcher.group(group));
                        }
                    }
                    // Only the first matching pattern counts per value; each value of a list runs
                    // its own cascade.
                    break;
                }
            }
        }
    }

    /** A compiled regular expression and the names of its groups. */
    protected static class Extractor {
        private final Pattern pattern;
        private final List<String> groupNames = new ArrayList<>();

        Extractor(String regex) {
            pattern = Pattern.compile(regex);
            Matcher matcher = GROUP_NAME.matcher(regex);
            while (matcher.find()) {
                groupNames.add(matcher.group(1));
            }
        }
    }
}
