package cursors;

import android.database.AbstractCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A read-only Cursor over a list: one row per item. Subclasses set columnNames and read the item
 * at rowIndex.
 */
public abstract class ListCursor extends AbstractCursor {
	protected List<String> columnNames = new ArrayList<String>();
	protected int rowIndex = -1;
	private final List items;

	public ListCursor(List items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String[] getColumnNames() {
		return columnNames.toArray(new String[0]);
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		rowIndex = newPosition;
		return true;
	}
}
