/*
 * Singleton that builds explicit intents; setInstance lets a caller swap in another factory for
 * the one that getInstance lazily creates.
 */
package is.ja.jandroid;

import android.content.Context;
import android.content.Intent;

public class IntentFactory {
	
	public static IntentFactory instance = null;
	
	public static IntentFactory getInstance() {
		if (instance == null) {
			instance = new IntentFactory();
		}
		return instance;
	}
	
	public static void setInstance(IntentFactory mockSystemFactory) {
		instance = mockSystemFactory;
	}

	
	public Intent createIntent(Context context, Class nextClass) {
		return new Intent(context, nextClass);
    }

}
