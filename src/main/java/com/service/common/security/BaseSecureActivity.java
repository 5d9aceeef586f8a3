/*
 * Wraps this activity's LoaderManager for subclasses and reads extras from results that child
 * screens return. A missing Intent or missing extras become an empty Bundle, so callers need no
 * null checks.
 */
package com.service.common.security;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

/**
 * Base of the list screens (MainActivity, PublisherListActivity, InterestedListActivity,
 * ReturnVisitsListActivity): loader helpers and the extras of returned results.
 */
public abstract class BaseSecureActivity extends AppCompatActivity {

	public void initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks callbacks) {
		// initLoader reuses a live loader with the same id, while restartLoader drops it and
		// starts over with the new args.
		LoaderManager.getInstance(this).initLoader(id, args, callbacks);
	}

	public void restartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks callbacks) {
		LoaderManager.getInstance(this).restartLoader(id, args, callbacks);
	}

	public void destroyLoader(int id) {
		LoaderManager.getInstance(this).destroyLoader(id);
	}

	/**
	 * The extras of a returned result; an empty Bundle when there are none.
	 */
	public Bundle getReturnExtras(Intent data) {
		Bundle extras = data == null ? null : data.getExtras();
		return extras == null ? new Bundle() : extras;
	}

	/**
	 * The "_id" a child screen returned, -1 when there is none.
	 */
	public long getReturnExtraId(Intent data) {
		return getReturnExtras(data).getLong("_id", -1L);
	}

}
