/*
 * Fills PDF form fields with iText and writes the result, or loads a form read-only for
 * inspection. Filling starts with prepareOutput, which checks the source, opens the destination
 * stream and builds a PdfStamper that writes into an in-memory buffer. The setter methods then
 * write field values, and release closes the stamper, copies the buffer into the destination and
 * closes everything. The load methods instead read fields straight from the PdfReader, and
 * flattenTo rewrites the loaded document to a file. Opening and loading both run ensureAcroFields,
 * which adopts widget annotations as fields when the form lists none, and most failures are
 * reported through ErrorReporter rather than thrown.
 */
package app.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import com.service.common.CommonUtils;

import util.ErrorReporter;
import util.StringUtils;
import res.StringIds;

import files.FileUtils;
import files.FileUtils.FileSource;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PdfFormFiller {
    public Context context;

    /**
     * Shared by the filling and loading paths; release closes it and sets it back to null.
     */
    private PdfReader reader = null;
    /**
     * Non-null while a form is open for filling or during flattenTo; reportProblem treats it as
     * the sign that filling is in progress.
     */
    private PdfStamper stamper = null;
    /**
     * Destination opened by prepareOutput or saveTo; release copies the buffer into it, closes it
     * and then calls outputFile.onWritten.
     */
    private OutputStream outputStream = null;
    /**
     * Receives the stamper's output; the PDF in it is complete only after the stamper is closed,
     * which is why release and saveTo close the stamper first.
     */
    private ByteArrayOutputStream buffer = null;

    public PdfFormFiller(Activity activity) {
        context = activity;
    }

    /**
     * Appends ".pdf" to the name FileUtils.toFileName derives from the path.
     */
    static String toPdfName(String path) {
        return FileUtils.toFileName(path).concat(".pdf");
    }

    /**
     * Comes from the stamper when filling, so edits go into the output, and from the reader when
     * only loading.
     */
    private AcroFields fields;
    /**
     * Set by ensureAcroFields whenever it had to rebuild the field list, even if no widget was
     * found; callers use it to decide whether to rewrite the source.
     */
    boolean annotsMerged;

    // merge page annotations into the form fields if the form has none
    private boolean ensureAcroFields(FileSource source)
    {
        annotsMerged = false;
        boolean result = false;

        // A document without an AcroForm dictionary yields false and an error dialog; one whose
        // form already lists fields yields true and is left untouched.
        PdfDictionary catalog = reader.getCatalog();
        PdfDictionary acroForm = catalog.getAsDict(PdfName.ACROFORM);
        if (acroForm != null) {
            int k;
            // Each page's widget annotations are appended to the AcroForm's Fields array, so a
            // form whose controls exist only as page annotations becomes fillable; result turns
            // true once one widget is added.
            if (reader.getAcroFields().getFields().isEmpty())
            {
                PdfArray acroFields = acroForm.getAsArray(PdfName.FIELDS);

                for (int i = 1; i <= reader.getNumberOfPages(); ++i) {
                    PdfDictionary page = reader.getPageN(i);
                    if (page != null)
                    {
                        PdfArray annots = page.getAsArray(PdfName.ANNOTS);
                        if (annots != null)
                            for (k = 0; k < annots.size(); ++k)
                            {
                                PdfDictionary annot = annots.getAsDict(k);
                                // Only entries whose Subtype is Widget are form controls; links
                                // and other annotations are skipped.
                                if (annot == null || !PdfName.WIDGET.equals(annot.getAsName(PdfName.SUBTYPE)))
                                    continue;
                                // The array entry is added as stored rather than the resolved
                                // dictionary, so a reference keeps the page and the field list
                                // pointing at one object.
                                acroFields.add(annots.getPdfObject(k));
                                result = true;
                            }
                    }
                }
                annotsMerged = true;
            }
            else
            {
                result = true;
            }
        }

        // The dialog is shown here so callers only need to check the returned flag.
        if (!result)
            showError(source);
        return result;
    }

    /**
     * Closing the stamper is what writes the filled document into its output stream; failures are
     * reported, not thrown, and the field is cleared only when the close succeeds.
     */
    private void closeStamper()
    {
        try {
            if (stamper != null) {
                stamper.close();
                stamper = null;
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
        }
    }

    private static final String FONT = "assets/Kelvinch-Roman.otf";

    /**
     * Identity-H encoding with embedding lets the font cover characters beyond a single-byte
     * encoding; it serves as substitution font for generated field appearances.
     */
    private BaseFont loadFont() throws DocumentException, IOException
    {
        return BaseFont.createFont(FONT, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
    }

    /**
     * Returns true only when the stamper's field set is non-empty. A missing file shows the
     * file-not-found message, any other exception is reported, and both return false.
     */
    private boolean openForFilling(FileSource source, boolean prepareFont, OutputStream outputStream)
    {
        try {
            reader = new PdfReader(source.openStream(context));
            if (ensureAcroFields(source)) {
                stamper = new PdfStamper(reader, buffer = new ByteArrayOutputStream());
                fields = stamper.getAcroFields();
                if (hasFormFields()) {
                    // Appearances are regenerated so values set later show in viewers that do not
                    // redraw fields themselves.
                    fields.setGenerateAppearances(true);
                    if (prepareFont)
                        fields.addSubstitutionFont(loadFont());
                    return true;
                }
                else
                    showError(source);
            }
        } catch (FileNotFoundException ex) {
            ErrorReporter.showMessage(context, StringIds.fileNotFound);
        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
        }
        return false;
    }

    /**
     * An unavailable source shows a message and is refused; otherwise the answer comes from the
     * source's own access check with its flag set to true.
     */
    public static boolean canOpen(Context context, FileSource source)
    {
        if (source.isUnavailable()) {
            ErrorReporter.showMessage(context, StringIds.sourceUnavailable);
            return false;
        }
        else
        {
            return source.checkAccess(context, true);
        }
    }

    /**
     * Remembers the candidate only when it passed canOpen, so reportProblem can later name the
     * file the form came from.
     */
    private boolean selectSource(FileSource candidate) {
        if (canOpen(context, candidate)){
            sourceFile = candidate;
            return true;
        }
        return false;
    }

    private FileSource sourceFile;

    /**
     * The dialog is posted through runOnUiThread so this can be called off the UI thread; when no
     * activity is found nothing is shown.
     */
    void showError(final FileSource source) {
        Activity activity = ErrorReporter.findActivity(context, false);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder ad = new AlertDialog.Builder(context)
                            .setTitle(source.getName(context))
                            .setIcon(CommonUtils.getAlertIcon(context))
                            .setMessage(StringIds.noFormFields)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, null);
                    ad.show();
                }
            });
        }
    }

    /**
     * Does nothing unless a form is open for filling. Otherwise text fields are filled with their
     * own names, the document is saved under a NotRecognized_ prefix to the default file source
     * when no output was prepared, everything is released, and a dialog offers to email the saved
     * file with the details appended.
     */
    public void reportProblem(final String details)
    {
        if (stamper == null)
            return;
        fillDefaults();

        if (outputFile == null)
            saveTo(FileUtils.getFileSource(context), "NotRecognized_".concat(sourceFile.getName(context)));

        // release runs before the email is offered because it finishes writing and closes the
        // output whose URI is attached.
        release();
        Activity activity = ErrorReporter.findActivity(context, false);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(context)
                            .setTitle(StringIds.reportTitle)
                            .setMessage(StringUtils.format(context, StringIds.reportMessage, context.getString(StringIds.reportMessageParam)))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        ErrorReporter.sendEmail(
                                                context, StringIds.reportTitle,
                                                StringUtils.concat(context.getString(StringIds.reportTitle), " (".concat(ErrorReporter.getAppVersion(context)).concat(")")),
                                                StringUtils.format(context, StringIds.reportMessage, context.getString(StringIds.reportMessageParam)) + " (" + details + ")",
                                                getOutputUri(), "feedback@mail.example"
                                        );
                                    } catch (Exception e) {
                                        ErrorReporter.report(e, context);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                }
            });
        }
    }

    /**
     * The stamper is closed first so the buffer holds the finished PDF, then the reader, then the
     * buffer is copied out. After saveTo the buffer is already null, so only the stream is closed
     * and onWritten called.
     */
    public void release()
    {
        try {
            closeStamper();
            if (reader != null) {
                reader.close();
                reader = null;
            }
            if (outputStream != null) {
                if (buffer != null) buffer.writeTo(outputStream);
                FileUtils.closeQuietly(outputStream);
                outputStream = null;
                // onWritten runs only after the stream is closed, so the file is complete when it
                // is notified.
                outputFile.onWritten(context);
            }
            if (buffer != null) {
                FileUtils.closeQuietly(buffer);
                buffer = null;
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
        }
    }

    public boolean hasField(Object fieldName)
    {
        // Looks the name up in the current field map, which exists only after loading or
        // prepareOutput.
        return fields.getFields().containsKey(fieldName);
    }

    /**
     * Returns false for an empty name or a checkbox with no appearance states; unchecking clears
     * the value and always succeeds.
     */
    public boolean setButtonState(String fieldName, boolean state) throws DocumentException, IOException
    {
        boolean result = false;

        if (StringUtils.isEmpty(fieldName))
            return false;

        if (state) {
            // Checked
            String[] states = getStates(fieldName);
            if ((states != null) && (states.length > 0)) {
                String value;
                // Picks the checked state: a single state is used as is; for {"Off", "Yes"} the
                // second, "Yes", is chosen; for {"On", "Off"} neither test matches and the first,
                // "On", is chosen.
                if (states.length == 1)
                    value = states[0];
                else if (StringUtils.areEqual(states[0], "Off") || StringUtils.areEqual(states[1], "Yes"))
                    // try set value appropriate for "Yes" option
                    value = states[1];
                else {
                    value = states[0];
                }
                fields.setField(fieldName, value);
                result = true;
            } else
                return false;
        } else {
            fields.setField(fieldName, "");
            result = true;
        }

        return result;
    }

    public String[] getStates(String fieldName) {
        return fields.getAppearanceStates(fieldName);
    }

    public Uri getOutputUri() {

        // Valid only after prepareOutput or saveTo has set outputFile.
        return outputFile.getUri();
    }

    public boolean hasFormFields()
    {
        // Reads whichever field set was opened last, from the stamper or from the reader.
        return !fields.getFields().isEmpty();
    }

    private FileSource outputFile;

    /**
     * The source is checked and the destination stream created before the PDF is parsed, so a
     * refused source or failed stream stops early; outputDir becomes outputFile for release and
     * getOutputUri.
     */
    public boolean prepareOutput(FileSource source, boolean prepareFont, FileSource outputDir, String outputFileName)
    {
        boolean result = false;
        try {
            if (selectSource(source)) {
                outputFile = outputDir;
                outputStream = outputFile.createOutputStream(context, toPdfName(outputFileName));
                if (outputStream != null)
                    result = openForFilling(source, prepareFont, outputStream);
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
        }
        return result;
    }

    public boolean loadSource(FileSource source) {
        // content sources are read through the content resolver
        if (source.isContent()) {
            ParcelFileDescriptor parcelFileDescriptor = null;
            FileInputStream fileInputStream = null;
            Closeable streamToClose = null;
            try {
                // The descriptor and stream are closed in finally whether loading succeeds or not;
                // on success fields come from the reader, so this path fills nothing.
                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(source.getContentUri(), "r");
                if (parcelFileDescriptor != null) {
                    fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                    streamToClose = fileInputStream;
                    reader = new PdfReader(fileInputStream);
                    if (ensureAcroFields(source)) {
                        fields = this.reader.getAcroFields();
                        return true;
                    }
                }
            } catch (Exception ex) {
                ErrorReporter.report(ex, context);
            } finally {
                FileUtils.closeQuietly(streamToClose);
                FileUtils.closeQuietly(parcelFileDescriptor);
            }
            return false;
        }
        else {
            return loadFile(source.getFile());
        }
    }

    public boolean loadFile(File file) {
        return loadPath(file.getAbsolutePath());
    }

    public boolean loadPath(String fileName) {
        try {
            reader = new PdfReader(fileName);
            // The path is wrapped in a FileSource because ensureAcroFields uses it for the error
            // dialog's title.
            if (ensureAcroFields(new FileSource(fileName))) {
                fields = reader.getAcroFields();
                return true;
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
        }
        return false;
    }

    /**
     * Each text field gets its own name as text, e.g. a field "zip" shows "zip", so the saved
     * sample reveals where each field sits; checkbox and combo values are only read and other
     * types are skipped. Each key is also printed to standard output.
     */
    public void fillDefaults() {
        try {
            for (String key : (java.util.Set<String>) fields.getFields().keySet()) {
                System.out.println(key);
                switch (fields.getFieldType(key)) {
                    case AcroFields.FIELD_TYPE_CHECKBOX:
                        fields.getField(key);
                        break;
                    case AcroFields.FIELD_TYPE_TEXT:
                        fields.setField(key, key);
                        break;
                    case AcroFields.FIELD_TYPE_COMBO:
                        fields.getField(key);
                        break;
                }
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
        }
    }

    public boolean saveTo(FileSource path, String fileName)
    {
        try {
            // The stamper is closed first so the buffer holds the finished PDF before it is
            // copied; the new stream stays open for release to close.
            closeStamper();
            outputFile = path;
            outputStream = outputFile.createOutputStream(context, toPdfName(fileName));
            buffer.writeTo(outputStream);
            return true;
        } catch (FileNotFoundException ex) {
            ErrorReporter.report(ex, context);
        } catch (IOException ex) {
            ErrorReporter.report(ex, context);
        } finally {
            // The buffer is closed and cleared even on failure, so a later release has nothing
            // left to copy.
            FileUtils.closeQuietly(buffer);
            buffer = null;
        }
        return false;
    }

    /**
     * Returns false without writing unless the target is writable and write-storage permission is
     * granted. A stamper opened and closed at once writes the reader's document, including fields
     * merged by ensureAcroFields, into memory, which is then copied over the target file.
     */
    public boolean flattenTo(FileSource outputFile)
    {
        boolean result = false;

        if (outputFile.isWritable() && CommonUtils.hasWriteStoragePermission(context)) {

            ByteArrayOutputStream os = null;
            FileOutputStream out = null;
            try {
                os = new ByteArrayOutputStream();
                stamper = new PdfStamper(reader, os);
                // close stamper to write the modified form
                closeStamper();
                out = new FileOutputStream(outputFile.getFile());
                os.writeTo(out);
                result = true;
            }
            catch (Error ex)
            {
                ErrorReporter.report(ex, context);
            }
            catch (Exception ex)
            {
                ErrorReporter.report(ex, context);
            }
            finally {
                FileUtils.closeQuietly(out);
                FileUtils.closeQuietly(os);
            }
        }
        return result;
    }

    public void setIntField(String name, int value) throws DocumentException, IOException
    {
        setIntFieldSized(name, value, null);
    }

    /**
     * An empty name is ignored; the value is always written, so 0 appears as "0". A non-null
     * fontSize sets the field's textsize property first.
     */
    public void setIntFieldSized(String name, int value, Float fontSize) throws DocumentException, IOException
    {
        if (!StringUtils.isEmpty(name)) {
            if (fontSize != null)
                fields.setFieldProperty(name, "textsize", fontSize, null);
            fields.setField(name, String.valueOf(value));
        }
    }

    public void setTextField(String name, String value) throws DocumentException, IOException
    {
        setTextFieldSized(name, value, null);
    }

    public void setTextFieldSized(String name, String value, Float fontSize) throws DocumentException, IOException
    {
        // Both name and value must be non-empty, so an empty or null value leaves the field's
        // current content untouched.
        if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(name)) {
            if (fontSize != null)
                fields.setFieldProperty(name, "textsize", fontSize, null);
            fields.setField(name, value);
        }
    }
}
