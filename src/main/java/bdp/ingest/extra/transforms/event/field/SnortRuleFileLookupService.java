/*
 * Answers Snort rule lookups by signature ID and revision from a rules file that subclasses open
 * through openRulesFile. When initialize is called with loadFully true, the whole file is parsed
 * once into a map from SID to its revisions in ascending order. Otherwise the map stays null, and
 * every lookup opens the file again and scans it from the start. Subclasses must call initialize
 * from their constructors after the state that openRulesFile needs is set.
 */
package bdp.ingest.extra.transforms.event.field;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.SortedMap;
import java.util.TreeMap;

import org.calrissian.mango.collect.AbstractCloseableIterator;
import org.calrissian.mango.collect.CloseableIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A base class that provides the core functionality and abstractions needed to support reading Snort rules from a file. */
abstract class SnortRuleFileLookupService implements SnortRuleLookupService {
    private static final Logger LOG = LoggerFactory.getLogger(SnortRuleFileLookupService.class);

    /**
     * Splits the file on LF or CRLF only when the newline is not preceded by a backslash, so a
     * rule continued with a trailing backslash reaches SnortRule.parse as one token.
     */
    private static final String UNESCAPED_NEWLINE = "(?<!\\\\\\r?)\\r?\\n";

    /**
     * Null means lazy mode; otherwise it holds each parsed rule keyed by SID, then by revision.
     */
    private Map<String, SortedMap<Integer,String>> rules;

    @Override
    public Optional<String> getRule(String sid, int revision) throws SnortRuleLookupException {
        if(null != rules) {
            //the file was fully loaded
            SortedMap<Integer,String> revisions = rules.getOrDefault(sid, Collections.emptySortedMap());
            String rule = revisions.get(revision);
            return Optional.ofNullable(rule);
        }
        try(CloseableIterator<SnortRule> iterator = readRules()) {
            while(iterator.hasNext()) {
                SnortRule rule = iterator.next();
                SnortRuleIdentifier identifier = rule.getIdentifier();
                // Returns the first matching line in file order, whereas in full-load mode a later
                // duplicate of the same SID and revision replaces an earlier one.
                if(identifier.getSID().equals(sid) && revision == identifier.getRevision()) {
                    String raw = rule.getRule();
                    return Optional.of(raw);
                }
            }
        } catch(Exception e) {
            String msg = "Error reading Snort rules file: " + e.getMessage();
            LOG.error(msg, e);
            throw new SnortRuleLookupException(msg, e);
        }
        return Optional.empty();
    }

    @Override
    public SortedMap<Integer, String> getRules(String sid) throws SnortRuleLookupException {
        if(null != rules) {
            //the file was fully loaded
            return rules.getOrDefault(sid, Collections.emptySortedMap());
        }
        try(CloseableIterator<SnortRule> iterator = readRules()) {
            // A TreeMap keeps revisions ascending, so lastKey gives the highest revision and
            // values come out oldest first.
            SortedMap<Integer,String> rules = new TreeMap<>();
            while(iterator.hasNext()) {
                SnortRule rule = iterator.next();
                SnortRuleIdentifier identifier = rule.getIdentifier();
                if(identifier.getSID().equals(sid)) {
                    int revision = identifier.getRevision();
                    String raw = rule.getRule();
                    rules.put(revision, raw);
                }
            }
            return rules;
        } catch(Exception e) {
            String msg = "Error reading Snort rules file: " + e.getMessage();
            LOG.error(msg, e);
            throw new SnortRuleLookupException(msg, e);
        }
    }

    /**
     * Rules written with a leading '#' still parse and are stored, so this test on the raw text is
     * what separates commented-out rules; null counts as inactive.
     */
    @Override
    public boolean isActive(String rule) {
        //rule is considered active if it's not commented out
        return null != rule && !rule.startsWith("#");
    }

    @Override
    public void close() {
        // NO-OP
    }

    protected abstract InputStream openRulesFile() throws SnortRuleLookupException;

    protected void initialize(boolean loadFully) throws SnortRuleLookupException {
        if(!loadFully) {
            rules = null;
            return;
        }
        // Built in a local map and assigned to the field only after the whole file has been read,
        // so a read failure leaves the field as it was.
        Map<String,SortedMap<Integer,String>> rules = new HashMap<>();
        try(CloseableIterator<SnortRule> iterator = readRules()) {
            while(iterator.hasNext()) {
                SnortRule rule = iterator.next();
                SnortRuleIdentifier identifier = rule.getIdentifier();
                String sid = identifier.getSID();
                SortedMap<Integer,String> revisions = rules.computeIfAbsent(sid, s -> new TreeMap<>());
                int revision = identifier.getRevision();
                revisions.put(revision, rule.getRule());
            }
        } catch(Exception e) {
            String msg = "Error reading Snort rules file: " + e.getMessage();
            LOG.error(msg, e);
            throw new SnortRuleLookupException(msg, e);
        }
        this.rules = rules;
    }

    private CloseableIterator<SnortRule> readRules() throws SnortRuleLookupException {
        final InputStream stream = openRulesFile();
        final Scanner scanner = new Scanner(stream).useDelimiter(UNESCAPED_NEWLINE);
        return new AbstractCloseableIterator<SnortRule>() {
            @Override
            protected SnortRule computeNext() {
                // Lines that don't parse, such as blank lines, plain comments or rules without sid
                // and rev, are skipped.
                while(scanner.hasNext()) {
                    String raw = scanner.next();
                    SnortRule rule = SnortRule.parse(raw);
                    if(null != rule) {
                        return rule;
                    }
                }
                return endOfData();
            }

            @Override
            public void close() {
                // Closing the Scanner also closes the stream. An IOException from the second close
                // is raised as AssertionError, which the callers' catch of Exception does not
                // intercept.
                scanner.close();
                try {
                    stream.close();
                } catch(IOException e) {
                    throw new AssertionError(e); //this should never happen
                }
            }
        };
    }
}
