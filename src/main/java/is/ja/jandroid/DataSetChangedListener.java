/*
 * Callback interface; its single method receives the changed Contact.
 */
package is.ja.jandroid;

import is.ja.resultparser.Contact;

public interface DataSetChangedListener {
	public void dataSetChanged(Contact contact);
}
