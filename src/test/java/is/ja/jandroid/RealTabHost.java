/*
 * Registers empty Robolectric shadows for TabHost and its TabSpec, so both run their real
 * framework code.
 */
package is.ja.jandroid;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list and puts their labels into the TabHost,
 * not its TabWidget, so AboutActivity's getTabWidget().getChildAt(0) is null. These empty shadows
 * (named in robolectric.properties) take its place and let the real TabHost run.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * TabSpec gets an empty shadow too, so the specs built by the real TabHost also run their own
	 * code.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
