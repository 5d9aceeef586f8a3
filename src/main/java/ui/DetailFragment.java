/*
 * Form base that keeps the attached context and reads the record id from the arguments in
 * onCreate. Subclasses use isNewRecord to tell an insert from an update and implement refreshData
 * to redisplay the record.
 */
package ui;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base of the edit forms (ReportEntryFragment, InterestedEditFragment, ReturnVisitEditFragment):
 * the context, the arguments and the record id they carry as "_id" (-1 for a new record).
 */
public abstract class DetailFragment extends Fragment {

	public Context context;

	protected Bundle arguments;

	/**
	 * Stays -1 when there are no arguments or no "_id", which isNewRecord reads as a new record.
	 */
	protected long recordId = -1L;

	public boolean isNewRecord() {
		return recordId == -1L;
	}

	/**
	 * Shows the record's values again.
	 */
	protected abstract void refreshData();

	@Override
	public void onAttach(Context context) {
		this.context = context;
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		arguments = getArguments();
		if (arguments != null) {
			recordId = arguments.getLong("_id", -1L);
		}
	}
}
