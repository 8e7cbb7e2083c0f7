package bdp.ingest.extra.transforms.event.field;

import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.extra.transforms.common.ExtraTransformUtilities;

import com.google.common.cache.LoadingCache;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import kronos.core.Event;
import kronos.core.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transform that enriches {@link Event}s using Snort rules retrieved from an underlying {@link SnortRuleLookupService}.
 * The {@link #SID_FIELD_CONFIG} and {@link #OUTPUT_FIELD_NAME_CONFIG configurations} must be specified prior to use.
 * The final set and/or behavior of the transform may be altered further by specifying one or more of the following:
 *
 * <ul>
 *     <li>
 *         The field to use to obtain the event's Snort revision by specifying the {@link #REVISION_FIELD_CONFIG}.
 *         If not specified,
 *         then the {@link #MISSING_REVISION_POLICY_CONFIG} may not be {@link MissingRevisionPolicy#IGNORE}.
 *     </li>
 *     <li>Specifying the {@link #MISSING_REVISION_POLICY_CONFIG missing revision policy} that determines what the transform
 *     should do when the event is missing a revision value or the revision value is not found.
 *     By default, this is {@link #DEFAULT_MISSING_REVISION_POLICY}.</li>
 *     <li>Specifying the set of Snort rules to use when generating new fields for the event using the output field and visibility.
 *     See {@link #OUTPUT_FIELD_NAME_CONFIG} and {@link #OUTPUT_FIELD_VISIBILITY_CONFIG}.</li>
 *     <li>Specifying which {@link SnortRuleLookupService} to use using the
 *     {@link #LOAD_ALL_CONFIG},
 *     {@link #RULES_RESOURCE_CONFIG},
 *     and {@link #RULES_PATH_CONFIG} configuration options.</li>
 *     <li>Specifying a cache load policy using the {@link ExtraTransformUtilities#CACHE_REFRESH_INTERVAL_CONFIG},
 *     {@link ExtraTransformUtilities#CACHE_SIZE_CONFIG}, and
 *     {@link ExtraTransformUtilities#CACHE_EXPIRE_INTERVAL_CONFIG} configuration options.</li>
 * </ul>
 */
public class SnortRuleEnricher implements MapFunction<Event> {
    private static final Logger LOG = LoggerFactory.getLogger(SnortRuleEnricher.class);

    /** Configuration field name for the path of the Snort rules file */
    public static final String RULES_PATH_CONFIG = "rules-file";
    /** Configuration field name for the resource name of the Snort rules file */
    public static final String RULES_RESOURCE_CONFIG = "rules-resource";
    /** Configuration field name for the option defining if the entire rules file should be loaded into memory */
    public static final String LOAD_ALL_CONFIG = "load-in-memory";
    /** Configuration field name for the specifying the {@link Event} field used to obtain the signature ID */
    public static final String SID_FIELD_CONFIG = "sid-field";
    /** Configuration field name for the specifying the {@link Event} field used to obtain the Snort rule revision */
    public static final String REVISION_FIELD_CONFIG = "revision-field";
    /** Configuration field name for the specifying the policy as to what to do if no revision specified or revision not found */
    public static final String MISSING_REVISION_POLICY_CONFIG = "missing-revision-policy";
    /** Configuration field name for the specifying the {@link Event} field that will hold the Snort rule added by this transform */
    public static final String OUTPUT_FIELD_NAME_CONFIG = "output-field";
    /** Configuration field name for the specifying the visibility of the {@link Event} field that will hold the Snort rule added by this transform */
    public static final String OUTPUT_FIELD_VISIBILITY_CONFIG = "output-visibility";

    /** Default setting of the {@link #MISSING_REVISION_POLICY_CONFIG missing revision policy}. */
    public static final MissingRevisionPolicy DEFAULT_MISSING_REVISION_POLICY = MissingRevisionPolicy.IGNORE;

    /**
     * The number of Snort rules to store in the cache by default.
     * This may be overridden by specifying the {@link ExtraTransformUtilities#CACHE_SIZE_CONFIG}.
     */
    public static final long DEFAULT_CACHE_SIZE = 4000;

    /**
     * The interval used to expire cached Snort rules by default.
     * This may be overridden by specifying the {@link ExtraTransformUtilities#CACHE_EXPIRE_INTERVAL_CONFIG}
     */
    public static final long DEFAULT_CACHE_EXPIRE = TimeUnit.MILLISECONDS.convert(
            12,
            TimeUnit.HOURS);

    /**
     * The policies specifying what to do when the event is missing a revision value or the revision value is not found.
     */
    public enum MissingRevisionPolicy {
        /** Add all Snort rules matching the signature ID of the event to the new fields */
        ALL,
        /** Add all Snort rules matching the signature ID of the event to the new fields that aren't commented out */
        ALL_ACTIVE,
        /** Add the rule with the largest revision number for the signature ID of the event to the new fields */
        LATEST,
        /** Add the rule with the largest revision number for the signature ID of the event to the new fields that is not commented out */
        LATEST_ACTIVE,
        /** Do nothing and continue without adding any new fields */
        IGNORE
    }

    private SnortRuleLookupService service;
    /**
     * Keyed by SID and revision. Optional lets a rule that is not found be held as a cache value,
     * since a Guava loader may not return null.
     */
    private LoadingCache<SnortRuleIdentifier,Optional<String>> cacheOfRulesByIdentifier;
    /**
     * Keyed by SID alone. It maps each revision to its raw rule in ascending revision order, which
     * the missing revision policies rely on.
     */
    private LoadingCache<String,SortedMap<Integer,String>> cacheOfRulesByRevisionForSID;
    private String sidFieldName;
    private String revFieldName;
    private String outputFieldName;
    private String outputVisibility;
    private MissingRevisionPolicy missingRevisionPolicy = DEFAULT_MISSING_REVISION_POLICY;

    @Override
    public MapFunction<Event> setConfig(Map config) {
        Objects.requireNonNull(config, "No configuration provided");
        {
            //pull out the config
            sidFieldName = ExtraTransformUtilities.getRequiredConfigValue(
                    config,
                    SID_FIELD_CONFIG,
                    ExtraTransformUtilities.STRING_PARSER);
            revFieldName = ExtraTransformUtilities.getConfigValue(
                    config,
                    REVISION_FIELD_CONFIG,
                    ExtraTransformUtilities.STRING_PARSER);
            missingRevisionPolicy = ExtraTransformUtilities.getConfigValue(
                    config,
                    MISSING_REVISION_POLICY_CONFIG,
                    ExtraTransformUtilities.EnumParser.of(MissingRevisionPolicy.class),
                    DEFAULT_MISSING_REVISION_POLICY);
            outputFieldName = ExtraTransformUtilities.getRequiredConfigValue(
                    config,
                    OUTPUT_FIELD_NAME_CONFIG,
                    ExtraTransformUtilities.STRING_PARSER);
            outputVisibility = ExtraTransformUtilities.getConfigValue(
                    config,
                    OUTPUT_FIELD_VISIBILITY_CONFIG,
                    ExtraTransformUtilities.STRING_PARSER);

            // Without a revision field every lookup falls through to the policy, so IGNORE would
            // mean no event is ever enriched.
            if(null == revFieldName && MissingRevisionPolicy.IGNORE.equals(missingRevisionPolicy)) {
                throw new IllegalArgumentException("If no revision field name is specified, the missing revision policy may not be IGNORE");
            }
        }
        // Creating the service closes any previous one and clears both caches, so setConfig can be
        // called again.
        createSnortLookupService(config);
        cacheOfRulesByIdentifier = ExtraTransformUtilities.buildCache(
                config,
                (Function<SnortRuleIdentifier,Optional<String>>)this::getRuleByIdentifier,
                DEFAULT_CACHE_SIZE,
                DEFAULT_CACHE_EXPIRE);
        cacheOfRulesByRevisionForSID = ExtraTransformUtilities.buildCache(
                config,
                (Function<String,SortedMap<Integer,String>>)this::getRules,
                DEFAULT_CACHE_SIZE,
                DEFAULT_CACHE_EXPIRE);
        return this;
    }

    @Nullable
    @Override
    public Event apply(@Nullable Event event) {
        // Only checked when assertions are enabled.
        assert null != sidFieldName : "Transform was not configured prior to being applied";
        if(null == event) {
            return null;
        }
        // Events without the SID field pass through unchanged apart from a warning.
        Field sidField = getSIDField(event);
        if(null == sidField) {
            return handleMissingSIDField(event);
        }
        assert null != sidField.getValue() : "SID field contains null value";
        final String sid = sidField.getValue().toString();
        // New fields take the SID field's visibility unless an output visibility is configured.
        final String visibility = null == outputVisibility ? sidField.getVisibility() : outputVisibility;

        // null when there is no revision field, no value, or a non-numeric value.
        final Integer revision = getRevision(event);
        //get the rules
        Collection<String> rules = getSnortRules(sid, revision);
        if(rules.isEmpty()) {
            //no rules means we don't need to add a field
            return event;
        }
        //otherwise, we need to update the event with the new fields
        Collection<Field> additionalFields = rules.stream()
                .map(rule -> new Field(outputFieldName, rule, visibility))
                .collect(Collectors.toList());
        // One output field is added per rule, all with the same name.
        return ExtraTransformUtilities.rebuildEventSafe(event, additionalFields);
    }

    /**
     * Closes the lookup service when the transform is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        closeSnortLookupService();
        super.finalize();
    }

    private void createSnortLookupService(Map config) {
        //make sure and clean up the existing service
        closeSnortLookupService();

        //pull out the config
        Path path = ExtraTransformUtilities.getConfigValue(
                config,
                RULES_PATH_CONFIG,
                ExtraTransformUtilities.PATH_PARSER);
        String resourceName = ExtraTransformUtilities.getConfigValue(
                config,
                RULES_RESOURCE_CONFIG,
                ExtraTransformUtilities.STRING_PARSER);
        // Defaults to reading the file on each lookup instead of holding it in memory.
        boolean loadFully = ExtraTransformUtilities.getConfigValue(
                config,
                LOAD_ALL_CONFIG,
                ExtraTransformUtilities.BOOLEAN_PARSER,
                false);

        if(null == path && null == resourceName) {
            String msg = String.format(
                    "Either a path (%s) or a resource name (%s) must be specified for Snort rules",
                    RULES_PATH_CONFIG,
                    RULES_RESOURCE_CONFIG);
            LOG.error(msg);
            throw new IllegalArgumentException(msg);
        }
        try {
            // The path wins when both a path and a resource name are given.
            if(null != path) {
                if(null != resourceName) {
                    LOG.warn("Both Snort rules file path ({}) and resource name ({}) were specified in configuration",
                            path,
                            resourceName);
                }
                service = new SnortRuleFileFromPathLookupService(path, loadFully);
            } else {
                service = new SnortRuleFileFromResourceLookupService(resourceName, loadFully);
            }
        } catch(SnortRuleLookupException e) {
            final String msg = "Error creating Snort lookup service: " + e.getMessage();
            LOG.error(msg);
            throw new IllegalArgumentException(msg, e);
        }
    }

    private void closeSnortLookupService() {
        if(null != service) {
            // A failed close is only logged, so reconfiguration can go on.
            try {
                service.close();
            } catch(Exception e) {
                if(LOG.isWarnEnabled()) {
                    LOG.warn("Snort lookup service might not have closed correctly: {}", e.getMessage(), e);
                }
            }
            service = null;
            // Cached rules came from the closed service, so they are dropped with it.
            cacheOfRulesByRevisionForSID.invalidateAll();
            cacheOfRulesByIdentifier.invalidateAll();
        }
    }

    /**
     * Lookup errors become an empty result, so callers see them the same as a missing rule.
     */
    private Optional<String> getRuleByIdentifier(SnortRuleIdentifier identifier) {
        try {
            return service.getRule(identifier);
        } catch(SnortRuleLookupException e) {
            if(LOG.isWarnEnabled()) {
                LOG.warn("Unable to lookup Snort rules: {}", e.getMessage(), e);
            }
            return Optional.empty();
        }
    }

    /**
     * Lookup errors become an empty map, so callers see them the same as an unknown SID.
     */
    private SortedMap<Integer,String> getRules(String sid) {
        try {
            return service.getRules(sid);
        } catch(SnortRuleLookupException e) {
            if(LOG.isWarnEnabled()) {
                LOG.warn("Unable to lookup Snort rules: {}", e.getMessage(), e);
            }
            return Collections.emptySortedMap();
        }
    }

    /**
     * Only the first field with the SID name is used.
     */
    private Field getSIDField(Event event) {
        Collection<Field> fields = event.getFields(sidFieldName);
        assert null != fields : "Kronos event returned null field collection";
        return fields.isEmpty() ? null : fields.iterator().next();
    }

    private Event handleMissingSIDField(Event event) {
        if(LOG.isWarnEnabled()) {
            LOG.warn("No SID found in event: {}", event);
        }
        return event;
    }

    private Integer getRevision(Event event) {
        if(null == revFieldName) {
            return null;
        }
        Collection<Field> fields = event.getFields(revFieldName);
        if(null == fields || fields.isEmpty()) {
            return null;
        }

        // Only the first revision field is read.
        Field field = fields.iterator().next();
        assert null != field : "Event field collection contained null";

        Object fieldValue = field.getValue();
        assert null != fieldValue : "Field value is null";

        try {
            return Integer.parseInt(fieldValue.toString());
        } catch(NumberFormatException e) {
            if(LOG.isWarnEnabled()) {
                LOG.warn("Invalid Snort revision from field '{}': {}", revFieldName, fieldValue);
            }
            // An invalid revision is treated like a missing one, so the missing revision policy
            // applies.
            return null;
        }
    }

    /**
     * An exact SID and revision match wins. When the revision is missing or has no rule, the
     * policy decides. For example, with revisions 1, 3 and 7 for a SID, LATEST gives 7 and ALL
     * gives all three in that order.
     */
    private Collection<String> getSnortRules(String sid, @Nullable Integer revision) {
        if(null != revision) {
            SnortRuleIdentifier ruleIdentifier = new SnortRuleIdentifier(sid, revision);
            Optional<String> rule = getValueFromCache(
                    cacheOfRulesByIdentifier,
                    ruleIdentifier,
                    Optional::empty);
            if(rule.isPresent()) {
                return Collections.singleton(rule.get());
            }
        }

        //always use the ignore policy if indicated
        if(MissingRevisionPolicy.IGNORE.equals(missingRevisionPolicy)) {
            return Collections.emptyList();
        }

        // Reached only for policies other than IGNORE, whether the revision was missing or had no
        // matching rule.
        SortedMap<Integer,String> rulesByRevision = getValueFromCache(
                cacheOfRulesByRevisionForSID,
                sid,
                Collections::emptySortedMap);
        if(null == rulesByRevision || rulesByRevision.isEmpty()) {
            return Collections.emptyList();
        }

        //policies where we only pick a specific rule
        if(MissingRevisionPolicy.LATEST.equals(missingRevisionPolicy)) {
            // lastKey is the highest revision, whether or not that rule is commented out.
            Integer latest = rulesByRevision.lastKey();
            String rule = rulesByRevision.get(latest);
            return Collections.singleton(rule);
        } else if(MissingRevisionPolicy.LATEST_ACTIVE.equals(missingRevisionPolicy)) {
            // Values come in ascending revision order, so keeping the last active one gives the
            // highest active revision. If 7 is commented out and 3 is active, 3 is used. The
            // result is empty when no revision is active.
            String rule = rulesByRevision.values().stream()
                    .filter(service::isActive)
                    .reduce((first,second) -> second)
                    .orElse(null);
            return null == rule
                    ? Collections.emptyList()
                    : Collections.singleton(rule);
        }

        //policies where we want all rules for a SID
        assert MissingRevisionPolicy.ALL.equals(missingRevisionPolicy) || MissingRevisionPolicy.ALL_ACTIVE.equals(missingRevisionPolicy)
                : "Unexpected missing revision policy";

        // Keeps revision order and drops rules whose text repeats across revisions.
        Collection<String> rules = new LinkedHashSet<>(rulesByRevision.values());
        if(MissingRevisionPolicy.ALL_ACTIVE.equals(missingRevisionPolicy)) {
            //remove inactive rules
            rules.removeIf(service::isInactive);
        }
        return rules;
    }

    private <K,V> V getValueFromCache(LoadingCache<K,V> cache, K key, Supplier<V> supplier) {
        try {
            return cache.get(key);
        } catch(ExecutionException e) {
            // Restores the interrupt flag, since the loader was interrupted.
            if(e.getCause() instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            if(LOG.isWarnEnabled()) {
                LOG.warn("Error retrieving item from cache: {}", e.getMessage(), e);
            }
            // A load failure falls back to the supplier's value, which is not stored in the cache.
            return supplier.get();
        }
    }
}
