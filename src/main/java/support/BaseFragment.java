/*
 * Shared base of fragments: it keeps the attached context, reads the record id from the arguments
 * and routes saved state through the saveState and restoreState hooks. It also drives loader 0
 * with callbacks a subclass supplies. getLoaderArgs reuses saveState, so a loader starts with the
 * same values that are kept across recreation.
 */
package support;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

/**
 * Fragment base: the context while attached, the arguments with their "_id", state kept through
 * saveState / restoreState, and loader 0 run with the arguments that saveState writes.
 */
public abstract class BaseFragment extends Fragment {

	protected Context context;

	/**
	 * Must be set by the subclass before initLoader or restartLoader runs; both pass it for loader
	 * id 0.
	 */
	protected LoaderManager.LoaderCallbacks loaderCallbacks;

	protected Bundle arguments;

	/**
	 * Stays -1 when there are no arguments or they lack "_id".
	 */
	protected long itemId = -1L;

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
			itemId = arguments.getLong("_id", -1L);
		}
		// Runs after the arguments are read, so values a subclass restores override those taken
		// from the arguments.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);
	}

	public void restoreState(Bundle savedInstanceState) {
	}

	public void saveState(Bundle outState) {
	}

	/**
	 * What saveState writes, in a new Bundle: the loader's arguments.
	 */
	protected Bundle getLoaderArgs() {
		Bundle args = new Bundle();
		saveState(args);
		return args;
	}

	/**
	 * initLoader keeps an existing loader 0 and its data, while restartLoader below drops it and
	 * loads anew with the new arguments.
	 */
	protected void initLoader(Bundle args) {
		LoaderManager.getInstance(this).initLoader(0, args, loaderCallbacks);
	}

	protected void restartLoader(Bundle args) {
		LoaderManager.getInstance(this).restartLoader(0, args, loaderCallbacks);
	}

	/**
	 * Shows the arguments' record again; the subclasses that show one write it.
	 */
	protected void refreshViews() {
	}

	/**
	 * Called by subclasses when their selection is cleared.
	 */
	protected void onSelectionCleared() {
	}
}
