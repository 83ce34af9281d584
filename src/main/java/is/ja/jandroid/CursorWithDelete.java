/*
 * Hides one row by shifting positions: a visible position below removed reads the same underlying
 * row, and one at or above it reads the next row. The wrapper keeps its own position because the
 * underlying cursor's position differs from the visible one. Every move method goes through
 * moveToPosition, so the bounds rules live in one place.
 */
package is.ja.jandroid;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Shows the rows of a cursor less the one at the removed position, so a deleted row is gone from
 * the list before the loader has read the database again.
 */
public class CursorWithDelete extends CursorWrapper {
	private final int removed;
	/**
	 * The visible position runs from -1 (before first) to getCount() (after last) and is
	 * independent of the wrapped cursor's position.
	 */
	private int position = -1;

	public CursorWithDelete(Cursor cursor, int removedPosition) {
		super(cursor);
		this.removed = removedPosition;
	}

	@Override
	public int getCount() {
		return super.getCount() - 1;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public boolean moveToPosition(int position) {
		int count = getCount();
		if (position >= count) {
			this.position = count;
			return false;
		}
		if (position < 0) {
			this.position = -1;
			return false;
		}
		this.position = position;
		// Example: removed 2 over five rows gives a count of 4; position 1 reads row 1, while
		// positions 2 and 3 read rows 3 and 4.
		return super.moveToPosition(position < removed ? position : position + 1);
	}

	@Override
	public boolean move(int offset) {
		return moveToPosition(position + offset);
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return moveToPosition(getCount() - 1);
	}

	@Override
	public boolean moveToNext() {
		return moveToPosition(position + 1);
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(position - 1);
	}

	@Override
	public boolean isFirst() {
		return position == 0 && getCount() > 0;
	}

	@Override
	public boolean isLast() {
		return position == getCount() - 1 && getCount() > 0;
	}

	@Override
	public boolean isBeforeFirst() {
		return getCount() == 0 || position == -1;
	}

	@Override
	public boolean isAfterLast() {
		return getCount() == 0 || position == getCount();
	}
}
