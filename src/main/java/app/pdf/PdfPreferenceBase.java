/*
 * Imports settings from a PDF form chosen by the user, then hands the intent on to
 * saveSettingsFile. The form is read with PdfFormFiller, refused if it has no fields, and
 * rewritten in place when its fields had to be rebuilt from page annotations.
 */
package app.pdf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.service.common.preferences.PreferenceBase;

import util.ErrorReporter;

import files.FileUtils;
import files.FileUtils.FileSource;

public abstract class PdfPreferenceBase extends PreferenceBase {

    protected PdfPreferenceBase() {
        super((PreferenceActivity) null);
    }

    public static boolean importSettings(PreferenceBase base, Intent data, final String REQUEST_CODE_EXPORT_SETTINGS, String prefix) {
        if (data != null) {
            PdfFormFiller formFiller = new PdfFormFiller(base.mActivity);
            try {
                FileSource source;
                // The source comes from the intent's content URI, or otherwise from its "FileName"
                // extra; a missing extras bundle returns false at once.
                if (FileUtils.useContentUris()) {
                    Uri uri = data.getData();
                    source = new FileSource(uri);
                } else {
                    Bundle extras = data.getExtras();
                    if (extras == null)
                        return false;
                    String filePath = extras.getString("FileName");
                    source = new FileSource(filePath);
                }
                if (!formFiller.loadSource(source))
                    return false;
                if (!formFiller.hasFormFields()) {
                    formFiller.showError(source);
                    return false;
                }
                // Rewriting the source keeps the merged field list, so later reads find the fields
                // directly.
                if (formFiller.annotsMerged) {
                    // override with updated fields
                    formFiller.flattenTo(source);
                }
            } catch (Exception ex) {
                ErrorReporter.showError(ex, base.mActivity);
            } finally {
                // Runs on every path, including the early false returns.
                formFiller.release();
            }
        }
        // Also reached when data is null and after an exception, which is shown rather than
        // rethrown.
        return base.saveSettingsFile(data, REQUEST_CODE_EXPORT_SETTINGS, prefix);
    }
}
