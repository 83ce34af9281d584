/*
 * Base for contact lookup and insert, holding a context and its ContentResolver for subclasses.
 * getInstance builds one shared ContactAccessorNewApi on first use and returns it on every later
 * call, ignoring the context passed then.
 */
package is.ja.jandroid;

import android.content.ContentResolver;
import android.content.Context;

import is.ja.resultparser.Contact;

abstract public class ContactAccessor {
	
	private static ContactAccessor sInstance;
	
	private Context mContext;
	private final ContentResolver cr;
	
	public ContactAccessor(Context context) {
		mContext = context;
		cr = context.getContentResolver();
	}
	
	Context getContext() {
		return mContext;
	}
	
	ContentResolver getContentResolver() {
		return cr;
	}
	
	public static ContactAccessor getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ContactAccessorNewApi(context);
		}
		return sInstance;
	}

  public abstract boolean haveContactForPhone(String phone);
  
  abstract void add(Contact contact);
  
}
