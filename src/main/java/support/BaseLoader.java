/*
 * Fixes the shared data loader's result type to Object for its subclasses.
 */
package support;

import android.content.Context;

import loaders.DataLoader;

/**
 * Background loader of one result object (ReportsFragment's report state).
 */
public abstract class BaseLoader extends DataLoader<Object> {

	public BaseLoader(Context context) {
		super(context);
	}
}
