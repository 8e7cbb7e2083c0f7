/*
 * Closeable source of Snort rule text keyed by SID and revision; implementers supply the
 * single-revision lookup, the full revision map for a SID and the activity test, and the default
 * methods build latest and active views from those three.
 */
package bdp.ingest.extra.transforms.event.field;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;

interface SnortRuleLookupService extends AutoCloseable
{
	Optional<String> getRule(String sid, int revision) throws SnortRuleLookupException;
	default Optional<String> getRule(SnortRuleIdentifier snortRuleIdentifier) throws SnortRuleLookupException
	{
		Objects.requireNonNull(snortRuleIdentifier, "Snort rule identifier must be provided");

		String sid = snortRuleIdentifier.getSID();
		int revision = snortRuleIdentifier.getRevision();

		return getRule(sid, revision);
	}

	default Optional<String> getLatestRule(String sid) throws SnortRuleLookupException
	{
		SortedMap<Integer, String> rules = getRules(sid);

		try
		{
			// lastKey throws NoSuchElementException on an empty map, which is turned into an empty
			// Optional; e.g. revisions {1,3} return revision 3's rule.
			Integer latest = rules.lastKey();

			String rule = rules.get(latest);

			return Optional.of(rule);
		}
		catch (NoSuchElementException e)
		{
			return Optional.empty();
		}
	}

	default Optional<String> getLatestActiveRule(String sid) throws SnortRuleLookupException
	{
		SortedMap<Integer, String> rules = getRules(sid);

		// Keeps the last active rule in ascending revision order, so {1: active, 2: inactive}
		// returns revision 1's rule.
		return rules.values().stream()
				.filter(this::isActive)
				.reduce((first, second) -> second);
	}

	SortedMap<Integer, String> getRules(String sid) throws SnortRuleLookupException;

	default SortedMap<Integer, String> getActiveRules(String sid) throws SnortRuleLookupException
	{
		SortedMap<Integer, String> rules = getRules(sid);
		rules.values().removeIf(rule -> !isActive(rule));

		return rules;
	}

	boolean isActive(String rule);

	default boolean isInactive(String rule)
	{
		return !isActive(rule);
	}
}
