/*
 * Immutable key that pairs a non-null SID string with an integer revision, usable in hashed and
 * sorted collections because equality, hashing and ordering all use both values.
 */
package bdp.ingest.extra.transforms.event.field;

import java.util.Objects;

class SnortRuleIdentifier implements Comparable<SnortRuleIdentifier>
{
	private final String sid;
	private final int revision;

	SnortRuleIdentifier(String sid, int revision)
	{
		this.sid = Objects.requireNonNull(sid, "SID may not be null");
		this.revision = revision;
	}

	public String getSID()
	{
		return sid;
	}

	public int getRevision()
	{
		return revision;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (null == obj || obj.getClass() != getClass())
			return false;

		if (this == obj)
			return true;

		SnortRuleIdentifier other = (SnortRuleIdentifier) obj;

		return Objects.equals(sid, other.sid) && Objects.equals(revision, other.revision);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(sid, revision);
	}

	@Override
	public int compareTo(SnortRuleIdentifier other) {
		// Orders by SID text first, which is lexicographic so "9" sorts after "10", then by
		// revision ascending; e.g. ("5",2) precedes ("5",3).
		int result = this.sid.compareTo(other.sid);

		return (0 == result) ? Objects.compare(revision, other.revision, Integer::compareTo) : result;
	}
}
