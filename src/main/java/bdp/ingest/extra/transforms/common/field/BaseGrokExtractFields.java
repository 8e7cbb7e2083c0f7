/*
 * Builds a Grok matcher from the transform settings so subclasses can pull named values out of a
 * string. setConfig clears the matcher, loads any extra definitions, compiles the quick patterns
 * and full patterns against them, and records the target field and prepend flag for subclasses to
 * use. extract only runs the compiled matcher on one string, so setConfig must be called first.
 */
package bdp.ingest.extra.transforms.common.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.extra.core.grok.Grok;
import bdp.ingest.transforms.common.TransformUtilities;

import java.util.Collection;
import java.util.Map;

public abstract class BaseGrokExtractFields<T> implements MapFunction<T>{
    private static final String TARGET_TAG    = "target";
    private static final String EXTRA_DEFINITIONS_TAG  = "extra-definitions";
    private static final String QUICK_PATTERNS_TAG  = "quick-patterns";
    private static final String PATTERNS_TAG  = "patterns";
    private static final String PREFIX_TAG  = "prepend-target";

    private Grok grok = new Grok();
    protected boolean prepend = false;
    protected String target = "";

    @Override
    public MapFunction<T> setConfig(final Map config) {
        // Clearing first means a second setConfig call replaces the earlier definitions and
        // patterns instead of adding to them.
        grok.clear();

        if (config.containsKey(TARGET_TAG)) {
            this.target = config.get(TARGET_TAG).toString();
        } else {
            throw new RuntimeException("Target setting is required.");
        }

        // Definitions are added before any pattern is compiled so the patterns below can refer to
        // them; a value that is not a map is ignored without error.
        if (config.containsKey(EXTRA_DEFINITIONS_TAG) && config.get(EXTRA_DEFINITIONS_TAG) instanceof Map) {
            //noinspection unchecked - Ignore warning, converter assures correct type
            TransformUtilities.convertMapSS((Map) config.get(EXTRA_DEFINITIONS_TAG)).forEach(grok::addDefinition);
        }

        // Only the presence of a key is checked, so a quick-patterns value that is not a map
        // passes this check yet compiles nothing.
        if (!config.containsKey(QUICK_PATTERNS_TAG) && !config.containsKey(PATTERNS_TAG)) {
            throw new RuntimeException("Must contain either " + QUICK_PATTERNS_TAG + " or " + PATTERNS_TAG);
        }

        if (config.containsKey(QUICK_PATTERNS_TAG) && config.get(QUICK_PATTERNS_TAG) instanceof Map) {
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) config.get(QUICK_PATTERNS_TAG)).entrySet()) {
                final String shortPattern = entry.getKey().toString();
                // A collection value compiles one quick pattern per element under the same short
                // name; any other value is compiled from its string form.
                if (entry.getValue() instanceof Collection) {
                    for (final Object value : (Collection<?>) entry.getValue()) {
                        grok.compileQuickPattern(shortPattern, value.toString(), true);
                    }
                } else {
                    grok.compileQuickPattern(shortPattern, entry.getValue().toString(), true);
                }
            }
        }

        if (config.containsKey(PATTERNS_TAG)) {
            final Collection<String> additionalPatterns = TransformUtilities.extractSingleOrCollection(config, PATTERNS_TAG, this.getClass());
            for (final String pattern : additionalPatterns) {
                grok.compilePattern(pattern, true);
            }
        }

        // Stays false when the key is absent; any value other than "true" (ignoring case) also
        // gives false.
        if (config.containsKey(PREFIX_TAG)) {
            prepend = Boolean.parseBoolean(config.get(PREFIX_TAG).toString());
        }

        return this;
    }

    protected Map<String, Object> extract(String field) {
        return grok.match(field);
    }
}
