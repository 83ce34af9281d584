/*
 * Supplies three help sections to the expandable list; each header id is paired with the text id
 * at the same array index.
 */
package is.ja.jandroid;

public class HelpActivity extends ExpandableListActivity {
	private static final int[] SECTION_TEXTS = {R.string.help1, R.string.help2, R.string.help3};
	private static final int[] SECTION_HDRS = {R.string.help1_hdr, R.string.help2_hdr, R.string.help3_hdr};

	int getContentView() {
		return R.layout.help;
	}

	@Override
	int[] getTexts() {
		return SECTION_TEXTS;
	}

	@Override
	int[] getHeaders() {
		return SECTION_HDRS;
	}

}
