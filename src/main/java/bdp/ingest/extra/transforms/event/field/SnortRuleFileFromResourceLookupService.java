/*
 * Reads Snort rules from a classpath resource found through this class's class loader. The
 * constructor confirms that the resource exists, then the base class reads or indexes it, and each
 * later read opens a fresh stream.
 */
package bdp.ingest.extra.transforms.event.field;

import java.io.InputStream;
import java.net.URL;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A {@link SnortRuleLookupService} that loads Snort rules from a resource in the classpath. */
class SnortRuleFileFromResourceLookupService extends SnortRuleFileLookupService {
    private static final Logger LOG = LoggerFactory.getLogger(SnortRuleFileFromResourceLookupService.class);
    private String resourceName;

    public SnortRuleFileFromResourceLookupService(String resourceName) throws SnortRuleLookupException {
        this(resourceName, false);
    }

    public SnortRuleFileFromResourceLookupService(String resourceName, boolean loadFully) throws SnortRuleLookupException {
        // Resolving the URL up front makes a missing resource fail at construction, as
        // SnortRuleLookupException, instead of on the first lookup.
        URL url = getClass().getClassLoader().getResource(resourceName);
        if(null == url) {
            String msg = String.format("No resource '%s' available", resourceName);
            LOG.error(msg);
            throw new SnortRuleLookupException(msg);
        }
        LOG.info("Using Snort rules file from resource: {}", url);
        this.resourceName = Objects.requireNonNull(resourceName, "Snort rule file resource must be provided");
        // Runs last so that openRulesFile can already use resourceName when a full load is
        // requested.
        initialize(loadFully);
    }

    public String getResourceName() {
        return resourceName;
    }

    @Override
    protected InputStream openRulesFile() throws SnortRuleLookupException {
        // A null stream, such as a resource that can no longer be found, becomes a
        // SnortRuleLookupException.
        InputStream stream = getClass().getClassLoader().getResourceAsStream(resourceName);
        if(null == stream) {
            String msg = String.format("No resource '%s' available", resourceName);
            LOG.error(msg);
            throw new SnortRuleLookupException(msg);
        }
        return stream;
    }
}
