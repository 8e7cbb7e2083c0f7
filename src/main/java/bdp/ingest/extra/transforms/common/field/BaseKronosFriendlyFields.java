/*
 * Rewrites field names into a restricted form. setConfig reads three flags, each false unless its
 * setting parses as true: convert only keys starting with "//", allow '$' inside a name, and keep
 * letter case instead of upper-casing. convertKey rejects keys that fail validField with a
 * RuntimeException. It copies letters, and after the first letter also digits, underscores and
 * optionally '$'. Runs of other characters collapse into one underscore, and the result is trimmed
 * of whitespace and underscores at both ends.
 */
package bdp.ingest.extra.transforms.common.field;

import bdp.ingest.api.transform.MapFunction;

import com.google.common.base.CharMatcher;

import java.util.Map;

import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;

public abstract class BaseKronosFriendlyFields<T> implements MapFunction<T> {
    public static final String CATALOG_CONVERT_TAG  = "convert-only-catalog";
    public static final String ALLOW_EMBEDDED_DOLLAR_SIGN  = "allow-embedded-dollar-sign";
    public static final String RETAIN_CASE_TAG = "retain-case";

    /**
     * Applied as the last step of convertKey, so it also trims keys that convert-only-catalog
     * leaves otherwise unchanged.
     */
    private static final CharMatcher TRIMMER = CharMatcher.whitespace().or(CharMatcher.is('_'));

    private boolean convertOnlyCatalog = false;
    private boolean allowEmbeddedDollarSign = false;
    private boolean retainCase = false;

    @SuppressWarnings("unused")
    @Override
    public MapFunction<T> setConfig(final Map map) {
        this.convertOnlyCatalog = map.containsKey(CATALOG_CONVERT_TAG) && Boolean.parseBoolean(map.get(CATALOG_CONVERT_TAG).toString());
        this.allowEmbeddedDollarSign = map.containsKey(ALLOW_EMBEDDED_DOLLAR_SIGN) && Boolean.parseBoolean(map.get(ALLOW_EMBEDDED_DOLLAR_SIGN).toString());
        this.retainCase = map.containsKey(RETAIN_CASE_TAG) && Boolean.parseBoolean(map.get(RETAIN_CASE_TAG).toString());
        return this;
    }

    /**
     * A key is valid when it is non-empty, all ASCII, and starts with a letter, '_', '$' or '@',
     * or starts with "//". For example, "9lives" fails and "//name" passes.
     */
    static boolean validField(String field) {
        if( StringUtils.isEmpty(field)){
            return false;
        }
        final char first = field.charAt(0);
        return (CharUtils.isAsciiAlpha(first)
                || first == '_'
                || first == '$'
                || first == '@'
                || field.startsWith("//"))
                && first != '.'
                && field.chars().allMatch(letter -> org.apache.commons.lang3.CharUtils.isAscii((char) letter));
    }

    protected String convertKey(final String key){
        boolean allowAll = true;
        String newKey = key;

        // With convert-only-catalog set, keys not starting with "//" skip validation and
        // conversion entirely and are only trimmed.
        if(convertOnlyCatalog && !key.startsWith("//")) {
            allowAll = false;
        }

        if (allowAll) {
            final char[] chars = key.toCharArray();
            final StringBuilder stringBuilder = new StringBuilder();

            boolean firstValidated = false;
            // Starting as true stops leading symbols from emitting an underscore. For example,
            // "@x" becomes "X" because '@' is skipped.
            boolean justWroteAnUnderscore = true;

            if (validField(key)) {
                for (int i = 0; i <= chars.length - 1; i++) {
                    char c = chars[i];
                    // A trailing underscore is dropped here rather than copied.
                    if (c == '_' && i == chars.length - 1) {
                        break;
                    }
                    if (CharUtils.isAsciiAlpha(c)) {
                        stringBuilder.append(retainCase ? c : Character.toUpperCase(c));
                        justWroteAnUnderscore = false;
                        firstValidated = true;
                    } else if (firstValidated && (CharUtils.isAsciiNumeric(c) || c == '_' || (c == '$' && allowEmbeddedDollarSign))) {
                        stringBuilder.append(retainCase ? c : Character.toUpperCase(c));
                        justWroteAnUnderscore = c == '_';
                    } else if (!justWroteAnUnderscore && i < chars.length - 1) {
                        // collapse runs of other characters into a single underscore
                        stringBuilder.append('_');

                        firstValidated = true;
                        justWroteAnUnderscore = true;
                    }
                }
                newKey = stringBuilder.toString();
            } else {
                throw new RuntimeException("Key contains illegal character (" + key + ")");
            }
        }

        return TRIMMER.trimFrom(newKey);
    }
}
