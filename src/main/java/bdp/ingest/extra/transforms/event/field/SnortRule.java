package bdp.ingest.extra.transforms.event.field;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A parsed Snort rule. */
class SnortRule {
    /** {@link #getOptions() Option} name used for the signature ID */
    public static final String SID_OPTION = "sid";
    /** {@link #getOptions() Option} name used for the revision */
    public static final String REVISION_OPTION = "rev";
    /**
     * Leading "#" marks, with any spaces after them, are skipped so commented-out rules parse too.
     * The header is everything before the first "(" and the options run to the last ")". Since
     * matches() must cover the whole string, the rule must end at that ")".
     */
    private static final Pattern RULE_PATTERN = Pattern.compile(
            "(?s)(?:#\\s*)*(?<header>.+?)\\((?<options>.+)\\)");
    /**
     * Each option is "keyword:argument;", and the argument stops at the first semicolon. Options
     * without a colon, such as a bare flag, are not recorded.
     */
    private static final Pattern OPTION_PATTERN = Pattern.compile(
            "(?s)(?:\\s*)(?<keyword>[A-Za-z_]+):(?<argument>.+?);(?:\\s*)");

    private SnortRuleIdentifier identifier;
    private String header;
    private String rule;
    private Map<String, String> options;

    /**
     * The identifier is built here, so a non-numeric revision makes construction fail with
     * IllegalArgumentException.
     */
    private SnortRule(String rule, String header, Map<String, String> options) {
        this.rule = Objects.requireNonNull(rule, "Snort rule must be specified");
        this.header = Objects.requireNonNull(header, "Snort rule header must be specified");
        this.options = new HashMap<>(Objects.requireNonNull(options, "Parsed options must be provided"));
        identifier = createIdentifier(options);
    }

    /**
     * Parses a Snort rule from the specified string.
     * @param rule the string containing the Snort rule
     * @return the parsed rule or {@code null} if the string does not contain a parseable rule
     */
    public static SnortRule parse(String rule) {
        // A null rule throws NullPointerException here rather than returning null.
        Matcher ruleMatcher = RULE_PATTERN.matcher(rule);
        if(ruleMatcher.matches()) {
            String ruleHeader = ruleMatcher.group("header");
            String ruleOptions = ruleMatcher.group("options");
            Map<String,String> options = new HashMap<>();
            Matcher optionMatcher = OPTION_PATTERN.matcher(ruleOptions);
            while(optionMatcher.find()) {
                String keyword = optionMatcher.group("keyword");
                String argument = optionMatcher.group("argument");
                // A repeated keyword keeps its last argument.
                options.put(keyword, argument);
            }

            {
                //verify that the SID and revision numbers are present
                if(!options.containsKey(SID_OPTION) || !options.containsKey(REVISION_OPTION)) {
                    return null;
                }
            }
            // An IllegalArgumentException from the constructor, e.g. for "rev:abc;", means the
            // string is not a usable rule. It is reported as null like any other unparseable line.
            try {
                return new SnortRule(rule, ruleHeader, options);
            } catch(IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the signature and revision of this rule.
     * @return the signature and revision of this rule
     */
    public SnortRuleIdentifier getIdentifier() {
        return identifier;
    }

    /**
     * Returns the header portion of this rule.
     * @return the header portion of this rule
     */
    public String getHeader() {
        return header;
    }

    /**
     * Returns the options specified for this rule.
     * @return the options specified for this rule
     */
    public Map<String,String> getOptions() {
        // Read-only view. The map itself is a copy made at construction.
        return Collections.unmodifiableMap(options);
    }

    /**
     * Returns the complete rule as it appears in the Snort rules file including any {@code #} prefix.
     * @return the complete rule as it appears in the Snort rules file
     */
    public String getRule() {
        return rule;
    }

    @Override
    public String toString() {
        return rule;
    }

    private static SnortRuleIdentifier createIdentifier(Map<String,String> options) {
        //parse the SID and revision
        String sid = getRequiredOption(options, SID_OPTION);
        String revisionString = getRequiredOption(options, REVISION_OPTION);
        final int revision;
        try {
            revision = Integer.parseInt(revisionString);
        } catch(NumberFormatException e) {
            String msg = String.format(
                    "Invalid Snort rule revision (must be a number): %s (%s)",
                    revisionString,
                    e.getMessage());
            throw new IllegalArgumentException(msg, e);
        }
        return new SnortRuleIdentifier(sid, revision);
    }

    private static String getRequiredOption(Map<String,String> options, String keyword) {
        if(!options.containsKey(keyword) || null == options.get(keyword)) {
            throw new IllegalArgumentException(String.format(
                    "Snort rule option '%s' is required",
                    keyword));
        }
        return options.get(keyword);
    }
}
