package database;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import com.service.common.widgets.ButtonContact;
import com.service.reports.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Puts contact thumbnails into list rows. Loaded bitmaps are kept until the contacts change
 * (observed here) or release() is called.
 */
public class ThumbnailLoader extends ContentObserver {

	private final Context context;
	private final Map<String, Bitmap> cache = new HashMap<>();

	public ThumbnailLoader(Context context) {
		super(new Handler(Looper.getMainLooper()));
		this.context = context;
		context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
	}

	/**
	 * Rows without a contact or a thumbnail show the placeholder picture.
	 */
	public void loadThumbnail(View view, String idContact, String thumbUri) {
		ImageView image = (ImageView) view;
		Bitmap bitmap = null;
		if (idContact != null && thumbUri != null) {
			if (cache.containsKey(thumbUri)) {
				bitmap = cache.get(thumbUri);
			} else {
				bitmap = ButtonContact.loadThumbnail(context, Uri.parse(thumbUri));
				cache.put(thumbUri, bitmap);
			}
		}
		if (bitmap == null) {
			image.setImageResource(R.drawable.contact_placeholder);
		} else {
			image.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onChange(boolean selfChange) {
		cache.clear();
	}

	public void release() {
		context.getContentResolver().unregisterContentObserver(this);
		cache.clear();
	}
}
