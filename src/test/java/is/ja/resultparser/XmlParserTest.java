/*
 * Unit tests of XmlParser.parse on literal XML strings. Result items become Contacts with name,
 * id, post, occupation, slug and phones, and error elements or unreadable text become a
 * JaLookupException with an error code. numbers() flattens a contact's phones to type:number
 * strings in their order. The last test checks that Contacts with the same id count as equal in a
 * HashSet.
 */
package is.ja.resultparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class XmlParserTest {

	private static List<String> numbers(Contact c) {
		List<String> l = new ArrayList<String>();
		for (Phone p : c.getPhones()) {
			// Keeps the order, so the assertions also check that the main number comes before the
			// additional ones.
			l.add(p.getType() + ":" + p.getCCNumber());
		}
		return l;
	}

	@Test
	public void readsItemsWithAdditionalNumbersAndErrors() throws Exception {
		List<Contact> contacts = new XmlParser().parse("<results>"
				+ "<item type=\"person\"><name>Jón Jónsson</name><phonebookIdNumber>7</phonebookIdNumber>"
				+ "<address>Laugavegur 1</address><postalCode> 101 </postalCode><postalStation>Reykjavík</postalStation>"
				+ "<occupation>Smiður</occupation><phoneNumber type=\"gsm\" countryCode=\"354\">6991234</phoneNumber></item>"
				+ "<item type=\"company\"><name>Bakarí &amp; co</name><phoneNumber type=\"general\" countryCode=\"354\">5100100</phoneNumber>"
				+ "<additionalPhoneNumbers><phoneNumber type=\"general\" countryCode=\"354\">5100101</phoneNumber></additionalPhoneNumbers>"
				+ "<clusterKey>bakari</clusterKey></item></results>");
		assertEquals(2, contacts.size());
		Contact person = contacts.get(0);
		assertEquals(Contact.ContactType.PERSON, Contact.ContactType.getType(person.getType()));
		assertEquals("Jón Jónsson", person.getName());
		assertEquals(7, person.getJaId());
		// The postal code " 101 " is trimmed and joined to the station with one space.
		assertEquals("101 Reykjavík", person.getPost());
		assertEquals("Smiður", person.getOccupation());
		// Country code 354 and number 6991234 give +3546991234.
		assertEquals(List.of("gsm:+3546991234"), numbers(person));
		Contact company = contacts.get(1);
		// The &amp; entity is decoded to &.
		assertEquals("Bakarí & co", company.getName());
		assertEquals("bakari", company.getSlug());
		assertEquals(List.of("general:+3545100100", "general:+3545100101"), numbers(company));

		try {
			// The code attribute " 6 " is trimmed to 6, and the element's text becomes the
			// message.
			new XmlParser().parse("<error code=\" 6 \">Search failed</error>");
			fail();
		} catch (JaLookupException e) {
			assertEquals(6, e.getErrorCode());
			assertEquals("Search failed", e.getMessage());
		}
		try {
			// An error element with no code gives error code 3005.
			new XmlParser().parse("<error>no code</error>");
			fail();
		} catch (JaLookupException e) {
			assertEquals(3005, e.getErrorCode());
		}
		try {
			// Text that is not XML gives error code 3002.
			new XmlParser().parse("not xml");
			fail();
		} catch (JaLookupException e) {
			assertEquals(3002, e.getErrorCode());
		}
	}

	@Test
	public void identifierIsReadTrimmedAndABadOneIsALookupError() throws Exception {
		// Newlines and spaces around the id are trimmed before it is read as 7.
		assertEquals(7, new XmlParser().parse("<results><item><phonebookIdNumber>\n 7 \n</phonebookIdNumber></item></results>")
				.get(0).getJaId());
		try {
			// A non-numeric id surfaces as a JaLookupException with code 3001, not as a
			// NumberFormatException.
			new XmlParser().parse("<results><item><phonebookIdNumber>n/a</phonebookIdNumber></item></results>");
			fail();
		} catch (JaLookupException e) {
			assertEquals(3001, e.getErrorCode());
		}
	}

	@Test
	public void contactsWithOneIdAreOneInASet() {
		Contact saved = new Contact(5);
		saved.setNafn("Jón");
		Contact renamed = new Contact(5);
		renamed.setNafn("Jón Jónsson");
		Set<Contact> set = new HashSet<Contact>();
		set.add(saved);
		// contains finds the renamed copy only if equals and hashCode both go by the id 5 and not
		// by the name.
		assertTrue(set.contains(renamed));
	}
}
