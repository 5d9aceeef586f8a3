package database;

import android.content.Context;
import android.view.View;

/**
 * The thumbnail loader under the names ReportFragment2 uses.
 */
public class ContactObserver extends ThumbnailLoader {

	public ContactObserver(Context context) {
		super(context);
	}

	public void bindThumbnail(View view, String idContact, String thumbUri) {
		loadThumbnail(view, idContact, thumbUri);
	}

	public void unregister() {
		release();
	}
}
