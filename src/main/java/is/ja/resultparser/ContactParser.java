/*
 * Contract for turning a lookup response string into contacts or a JaLookupException.
 */
package is.ja.resultparser;

import java.util.List;

public interface ContactParser {
	public List<Contact> parse(String xml) throws JaLookupException;
}
