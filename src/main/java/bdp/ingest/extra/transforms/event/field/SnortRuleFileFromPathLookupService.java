/*
 * Reads Snort rules from a file on disk. The constructor checks that the path is readable and then
 * lets the base class read or index the rules; every later read reopens the file through
 * openRulesFile.
 */
package bdp.ingest.extra.transforms.event.field;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A {@link SnortRuleLookupService} that loads Snort rules from a Snort file on disk. */
class SnortRuleFileFromPathLookupService extends SnortRuleFileLookupService {
    private static final Logger LOG = LoggerFactory.getLogger(SnortRuleFileFromPathLookupService.class);
    private Path path;

    public SnortRuleFileFromPathLookupService(Path path) throws SnortRuleLookupException {
        this(path, false);
    }

    public SnortRuleFileFromPathLookupService(Path path, boolean loadFully) throws SnortRuleLookupException {
        this.path = Objects.requireNonNull(path, "Path of Snort rule file must be provided");
        // A missing or unreadable file fails here with an unchecked IllegalArgumentException
        // rather than SnortRuleLookupException, before any rule is read.
        if(!Files.isReadable(path)) {
            String msg = String.format("Snort rule path '%s' is not a readable file", path);
            LOG.error(msg);
            throw new IllegalArgumentException(msg);
        }
        LOG.info("Using Snort rules file from path: {}", this.path);
        // Must come after path is set, because a full load reads the file through openRulesFile.
        initialize(loadFully);
    }

    public Path getPath() {
        return path;
    }

    @Override
    protected InputStream openRulesFile() throws SnortRuleLookupException {
        try {
            // Each call opens a new stream, and the base class iterator closes it when the scan
            // ends.
            return Files.newInputStream(path);
        } catch(IOException e) {
            String msg = String.format("Error opening Snort rules file '%s': %s",
                    path,
                    e.getMessage());
            LOG.error(msg, e);
            throw new SnortRuleLookupException(msg, e);
        }
    }
}
