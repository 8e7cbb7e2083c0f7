/*
 * Checked exception for failed Snort rule lookups; both constructors assert, when assertions are
 * enabled, that the message is non-null and not blank.
 */
package bdp.ingest.extra.transforms.event.field;

class SnortRuleLookupException extends Exception
{
	public SnortRuleLookupException(String message)
	{
		super(message);
		assert null != message && !message.trim().isEmpty() : "You must provide an exception detail message";
	}

	public SnortRuleLookupException(String message, Throwable cause)
	{
		super(message, cause);
		assert null != message && !message.trim().isEmpty() : "You must provide an exception detail message";
	}
}
