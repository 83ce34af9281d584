/*
 * Keeps the last delivered cursor in mCursor, so a restart re-delivers it without a new query. It
 * also owns closing: every cursor that is replaced, cancelled or still held at reset is closed
 * here.
 */
package is.ja.jandroid;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/**
 * Loads a cursor in the background and hands it to the LoaderCallbacks. A subclass supplies the
 * query in loadInBackground; a content change makes it load again, and a cursor that is replaced
 * or no longer wanted is closed.
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {
	private Cursor mCursor;

	public SimpleCursorLoader(Context context) {
		super(context);
	}

	@Override
	public abstract Cursor loadInBackground();

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		// The old cursor is closed only after the new one has been delivered, so the receiver
		// never holds a closed cursor. Re-delivering the same cursor leaves it open.
		Cursor oldCursor = mCursor;
		mCursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		// Loads again when content changed while the loader was stopped, or when nothing has been
		// loaded yet.
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = null;
	}
}
