/*
 * Adds nothing to DataLoader; caching and restart behaviour come from there, the query from
 * subclasses.
 */
package loading;

import android.content.Context;

import loaders.DataLoader;

/**
 * Background loader of the list screens; the subclasses write loadInBackground.
 */
public abstract class BackgroundDataLoader<D> extends DataLoader<D> {

	public BackgroundDataLoader(Context context) {
		super(context);
	}
}
