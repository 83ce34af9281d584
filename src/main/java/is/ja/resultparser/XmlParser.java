/*
 * Parses an XML lookup response into Contact objects. The string is encoded as UTF-8 and built
 * into a DOM with DOCTYPE declarations refused where the parser supports that. If the root element
 * is named error, parseError throws its code and message. Otherwise parseItem turns each item
 * element into a Contact. The returned contacts keep dbId -1, so hasId is false until a caller
 * assigns one. Low-level failures map to codes 3001 to 3004, and a malformed error element maps to
 * 3005.
 */
package is.ja.resultparser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser implements ContactParser{

	static final String TAG = "Nafnabirtir";
	static final String ITEM = "item";
	static final String SLUG = "clusterKey";
	static final String NAME = "name";
	static final String ID = "phonebookIdNumber";
	static final String ADDRESS = "address";
	static final String POSTALCODE = "postalCode";
	static final String POSTALSTATION = "postalStation";
	static final String OCCUPATION = "occupation";
	static final String PHONENUMBER = "phoneNumber";
	static final String ADDITIONALPHONENUMBERS = "additionalPhoneNumbers";
	static final String TYPE = "type";
	static final String COUNTRY_CODE = "countryCode";
	private static final String ATTR_ERROR_CODE = "code";
	private static final String ERROR = "error";
	
	@Override
	public List<Contact> parse(String xml) throws JaLookupException  {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// When set, any document with a DOCTYPE fails with SAXException and is reported as
			// 3002.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser implementation
			factory.setExpandEntityReferences(false);
		}
		try {
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    
		    // A null xml throws NullPointerException here and is reported as 3001.
		    ByteArrayInputStream bs = new ByteArrayInputStream (xml.getBytes("UTF-8"));
		    Document dom = builder.parse (new InputSource(bs));
	         
		    Element root = dom.getDocumentElement();
	         
	        // This must run before parseItem so that an error response raises an exception instead
	        // of returning an empty list.
	        parseError(root);
	        
	        return parseItem(root);
	        
	    } catch(NullPointerException | NumberFormatException e) {
	    	throw new JaLookupException(3001);
	    } catch (SAXException e) {
	    	throw new JaLookupException(3002);
	    } catch (IOException e) {
	    	throw new JaLookupException(3003);
	    } catch (ParserConfigurationException e) {
	    	throw new JaLookupException(3004);
	    }
	}
	
	/**
	 * The tag name check ignores case. The code attribute is trimmed, so code=" 42 " gives 42, and
	 * the element's text becomes the message. A missing or non-numeric code is caught by the
	 * catch-all and becomes 3005.
	 */
	private void parseError(Element error) throws JaLookupException {
		if (error.getTagName().equalsIgnoreCase(ERROR)) {
			int err;
			String errorMessage;
			try {
				String errorCode = error.getAttributes().getNamedItem(ATTR_ERROR_CODE).getNodeValue();
				err = Integer.parseInt(errorCode.trim());
				errorMessage = error.getTextContent();
			} catch (Exception e) {
				throw new JaLookupException(3005);
			}
			// Thrown outside the try, so the catch-all cannot turn it into 3005.
			throw new JaLookupException(err, errorMessage);
		}
	}

	private List<Contact> parseItem(Element root){
		
		List<Contact> results = new ArrayList<Contact>();
		
        // Finds item elements at any depth in document order, matching the tag name exactly, while
        // property names below are matched ignoring case.
        NodeList items = root.getElementsByTagName(ITEM);
       
        for (int i = 0; i < items.getLength(); i++) {
        	Contact currentResult = new Contact();
        	Node item = items.item(i);
        	
        	// An absent type attribute gives null, which replaces the contact's default empty
        	// type.
        	String itemType = getAttribute(item, TYPE);        	
        	currentResult.setType(itemType);
        	
            NodeList properties = item.getChildNodes();
            
            // Only direct children are scanned. Text nodes and unknown names match nothing and are
            // skipped. A repeated single-value property keeps its last value, while phone numbers
            // accumulate.
            for (int j = 0; j < properties.getLength(); j++) {
            	Node property = properties.item(j);
            	String name = property.getNodeName();
            	if (name.equalsIgnoreCase(NAME)) {
            		currentResult.setNafn(getValue(property));
            	} else if (name.equalsIgnoreCase(ID)) {
            		// Uses only the first child node, trimmed, so "<phonebookIdNumber> 42
            		// </phonebookIdNumber>" gives 42.
            		currentResult.setJaId(Long.parseLong(property.getFirstChild().getNodeValue().trim()));
            	} else if (name.equalsIgnoreCase(ADDRESS)) {
            		currentResult.setHeimilisfang(getValue(property));
            	} else if (name.equalsIgnoreCase(OCCUPATION)) {
            		currentResult.setOccupation(getValue(property));
            	} else if (name.equalsIgnoreCase(PHONENUMBER)) {
            		String pn = getValue(property);
            		String type = getAttribute(property, TYPE);
            		String countryCode = getAttribute(property,COUNTRY_CODE);
            		currentResult.addPhonenumer(pn, countryCode, type);
            	} else if (name.equalsIgnoreCase(ADDITIONALPHONENUMBERS)) {
            		// Only phoneNumber children are taken, appended after any numbers already
            		// added, in document order.
            		NodeList morePhones = property.getChildNodes();
            		for (int k = 0; k<morePhones.getLength(); k++) {
            			Node n = morePhones.item(k);
            			if (n.getNodeName().equalsIgnoreCase(PHONENUMBER)) {
    	            		String pn = getValue(n);
    	            		String type = getAttribute(n, TYPE);
    	            		String countryCode = getAttribute(n,COUNTRY_CODE);
    	            		currentResult.addPhonenumer(pn, countryCode, type);
            			}
            		}
            	} else if (name.equalsIgnoreCase(POSTALCODE)) {
            		// setPostalCode trims again, which does no harm.
            		currentResult.setPostalCode(getValue(property).trim());
            	} else if (name.equalsIgnoreCase(POSTALSTATION)) {
            		currentResult.setPostalStation(getValue(property).trim());
            	} else if (name.equalsIgnoreCase(SLUG)) {
            		currentResult.setSlug(getValue(property).trim());
            	}
            }
            results.add(currentResult);
        }
        return results;
	}
	
	/**
	 * Returns null when the attribute is absent.
	 */
	private String getAttribute(Node n, String name) {
		Node attr = n.getAttributes().getNamedItem(name);
		String value = null;
		if (attr != null) {
			value = attr.getNodeValue();
		}
		return value;
	}

	/**
	 * Joins the values of direct child nodes in order, so text split by a CDATA section, as in
	 * "A<![CDATA[&]]>B", gives "A&B". An element with no children gives "".
	 */
	private String getValue(Node property) {
		StringBuffer v = new StringBuffer();
		if (property.hasChildNodes()) {
			NodeList l = property.getChildNodes();
			for (int i = 0; i < l.getLength(); i++) {
				v.append(l.item(i).getNodeValue());
			}
		}
		return v.toString();
	}
	
}
