/*
 * Caches the last delivered result so that a restarted loader hands back the cached data at once.
 * It reloads only when the content changed or nothing has been loaded yet, which includes a null
 * result.
 */
package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader that loads in the background when started and keeps its last result, which it
 * delivers again on a later start.
 */
public abstract class DataLoader<D> extends AsyncTaskLoader<D> {

	private D result;

	public DataLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D data) {
		result = data;
		// A result arriving while the loader is stopped is only kept, and is delivered on the next
		// start.
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (result != null) {
			deliverResult(result);
		}
		if (takeContentChanged() || result == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		result = null;
	}
}
