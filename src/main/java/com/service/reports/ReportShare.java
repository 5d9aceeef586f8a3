/*
 * Builds a filled S4 PDF from one publisher's report data and shares it. shareReportAsync starts a
 * new thread that runs the task from createShareTask. That task checks that the file source allows
 * the share mode and shows a preparing message. It then calls buildExportFile and, when a URI
 * comes back, loads the contact bitmap and hands the file to FileUtils.shareFile. buildExportFile
 * opens the template with PdfFormFiller, detects the template layout through S4Form, writes name,
 * month, counts and a buildSummary note into that layout's fields, and releases the filler on
 * every path. S4Form maps each logical field to the field-name string resource for the detected
 * FormVariant.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import files.FileUtils;
import app.pdf.PdfFormFiller;
import util.ErrorReporter;
import util.StringUtils;
import com.service.common.CommonUtils;
import com.service.reports.CardReport.ReportSettings;
import com.service.reports.ReportDao.GroupEntry;
import com.service.reports.ReportDao.ReportQuery;
import com.service.reports.preferences.ReportsPreference;

public abstract class ReportShare {

    /**
     * The parameters are final so the anonymous Runnable can capture them and use them on the
     * background thread.
     */
    private static Runnable createShareTask(
            final ReportHelper.PublisherArgs publisher, final FileUtils.ShareMode pmode,
            final Activity activity,
            final GroupEntry reportData,
            final ReportQuery query,
            final ReportSettings settings) {

        return new Runnable() {

            @Override
            public void run() {

                FileUtils.FileSource source = FileUtils.getFileSource(activity);

                // When the source is not enabled for pmode, the task ends without showing a
                // message or sharing anything.
                if (source.isEnabledFor(activity, pmode)) {

                    ErrorReporter.showMessage(activity, R.string.report_s4_preparing);

                    // buildExportFile returns null when the template cannot be prepared, the
                    // layout is unrecognized or an exception is caught. In each of these cases
                    // nothing is shared.
                    Uri outputUri = buildExportFile(activity, reportData, query, settings, source);

                    if (outputUri != null) {
                        // The publisher id feeds both the contact bitmap and the request code
                        // passed to shareFile.
                        long id = publisher.getId();
                        Bitmap bitmap = ReportHelper.loadContactBitmap(id, (activity));

                        FileUtils.shareFile(pmode, outputUri, (activity)
                                , (activity.getString(R.string.report_s4_share_subject))
                                , (reportData.label)
                                , ReportHelper.requestCodeForPublisher(id)
                                , (R.drawable.report_s4_icon)
                                , (bitmap)
                                , (ReportHelper.getServiceReportsTitle(activity))
                        );
                    }
                }
            }
        };
    }

    /**
     * Parts are appended in a fixed order. The first two are joined by "; " and later parts by
     * ";\n". With pioneer type 1, miles 5 and notes "x", the result is "<pioneer type text>; <hours
     * text>;\nx". The result is empty when no part applies.
     */
    public static String buildSummary(Activity activity, GroupEntry reportData, ReportQuery query, ReportSettings settings) {

        StringBuilder sumBuilder = new StringBuilder();

        if (query.pioneerType == 1)
            sumBuilder.append(activity.getString(R.string.report_s4_pioneer_text));

        // A zero or negative miles count is left out.
        if (reportData.miles > 0) {

            // The "; " separator applies only when pioneer text precedes the miles part.
            if (sumBuilder.length() > 0) sumBuilder.append("; ");

            // formatResLabel combines the label chosen by settings.getDisplayValue() with the
            // miles count as text.
            sumBuilder.append(StringUtils.formatResLabel(activity, settings.getDisplayValue(), String.valueOf(reportData.miles)));
        }
        String extra = reportData.buildTypeOneAndTwoText(activity);
        if (!StringUtils.isNullOrEmpty(extra)) {

            // The ";\n" separator is added only when something precedes this part. With
            // pioneerType 0 and miles 0, the extra text starts the result with no separator.
            if (sumBuilder.length() > 0) sumBuilder.append(";\n");
            sumBuilder.append(extra);
        }
        if (!StringUtils.isNullOrEmpty(reportData.title)) {

            if (sumBuilder.length() > 0) sumBuilder.append(";\n");
            sumBuilder.append(reportData.title);
        }
        return sumBuilder.toString();
    }

    /**
     * Returns the URI of the filled PDF, or null on any failure. The caller treats null as nothing
     * to share.
     */
    public static Uri buildExportFile(Activity activity, GroupEntry reportData, ReportQuery query, ReportSettings settings, FileUtils.FileSource source) {
        {
            // The filler is created before the try so the finally block can release it on every
            // path, including the early null returns.
            PdfFormFiller filler = new PdfFormFiller(activity);

            try {
                // prepareOutput gets the S4 template from preferences, the source and an output
                // name of "S4_" plus the label. For example, label X gives "S4_X". When preparing
                // fails, no field is written and the method returns null.
                if (filler.prepareOutput(ReportsPreference.GetS4File(activity), true, source, "S4_".concat(reportData.label))) {

                    S4Form form = new S4Form(activity, filler);

                    // The S4Form constructor has already reported an unrecognized template. The
                    // finally block still releases the filler.
                    if (form.isUnrecognized()) return null;
                    else {
                        filler.setTextField(form.getNameLabel(), reportData.label);
                        filler.setTextField(form.getMonthLabel(), reportData.range.getLabel(activity));

                        // normal2023 sets the footer button and fills the tertiary field only when
                        // query.pioneerType is not 0. The other variants fill three integer rows and
                        // always fill the tertiary field.
                        if (S4Form.getVariant(form) == FormVariant.normal2023) {
                            filler.setButtonState(form.getFooterLabel(), true);

                            if (query.pioneerType != 0)
                                filler.setTextField(form.getTertiaryLabel(), (reportData.stats.describe(activity)));
                        } else {
                            filler.setIntField(form.getPlacementsLabel(), reportData.placements);
                            filler.setIntField(form.getVideosLabel(), reportData.video);
                            filler.setIntField(form.getReturnVisitsLabel(), reportData.returnVisits);
                            filler.setTextField(form.getTertiaryLabel(), (reportData.stats.describe(activity)));
                        }

                        // Every variant writes bibleStudies into its primary field.
                        filler.setIntField(form.getPrimaryLabel(), (reportData.bibleStudies));

                        String notes = buildSummary(activity, reportData, query, settings);
                        // An empty summary leaves the secondary field unfilled.
                        if (!StringUtils.isNullOrEmpty(notes)) {

                            // The notes font size is read from a string resource, so each
                            // localized resource can set its own size.
                            float fontSize = CommonUtils.parseFloatSafe(activity.getString(R.string.report_s4_notes_font_size));
                            filler.setTextFieldSized(form.getSecondaryLabel(), notes, fontSize);
                        }
                        return filler.getOutputUri();
                    }
                } else return null;
            } catch (Exception e) {
                ErrorReporter.report(e, (activity));
                return null;
            } finally {
                filler.release();
            }
        }
    }

    /**
     * Returns at once. Preparing and sharing happen on a new plain Thread, so the caller receives
     * no result or error.
     */
    public static void shareReportAsync(
            final ReportHelper.PublisherArgs publisher, final FileUtils.ShareMode pmode,
            final Activity activity,
            final GroupEntry reportData,
            final ReportQuery query,
            final ReportSettings settings
    ) {
        final Runnable shareTask = createShareTask(publisher, pmode, activity, reportData, query, settings);
        new Thread(shareTask).start();
    }

    /**
     * Detects a template layout once, in the constructor, from which field names the PDF contains.
     * Each getter then returns the field name for that layout.
     */
    public static class S4Form {

        private final FormVariant variant;
        private final Context context;

        /**
         * buildExportFile uses this static accessor to choose between the normal2023 branch and
         * the three-row branch.
         */
        static FormVariant getVariant(S4Form instance) {
            return instance.variant;
        }

        public String getPrimaryLabel() {

            // The normal case returns the same name as notRecognized and default. The switch is
            // written so that every path returns a value.
            switch (variant) {
                case notRecognized: default: return context.getString(R.string.pdf_s4_normal_primary);
                case normal: return context.getString(R.string.pdf_s4_normal_primary);
                case normal2023: return context.getString(R.string.pdf_s4_normal2023_primary);

                case spain2: return context.getString(R.string.pdf_s4_spain2_primary);
                case spain1: return context.getString(R.string.pdf_s4_spain1_primary);
                case russian1: return context.getString(R.string.pdf_s4_russian1_primary);
            }
        }

        public String getSecondaryLabel() {

            switch (variant) { case notRecognized: default: return context.getString(R.string.pdf_s4_normal_secondary);
                case normal: return context.getString(R.string.pdf_s4_normal_secondary);
                case normal2023: return context.getString(R.string.pdf_s4_normal2023_secondary);

                case spain2: return context.getString(R.string.pdf_s4_spain2_secondary);
                case spain1: return context.getString(R.string.pdf_s4_spain1_secondary);
                case russian1: return context.getString(R.string.pdf_s4_russian1_secondary);
            }
        }

        public String getTertiaryLabel() {

            switch (variant) {
                case notRecognized: default: return context.getString(R.string.pdf_s4_normal_tertiary);
                case normal: return context.getString(R.string.pdf_s4_normal_tertiary);
                case normal2023: return context.getString(R.string.pdf_s4_normal2023_tertiary);

                case spain2: return context.getString(R.string.pdf_s4_spain2_tertiary);
                case spain1: return context.getString(R.string.pdf_s4_spain1_tertiary);
                case russian1: return context.getString(R.string.pdf_s4_russian1_tertiary);
            }
        }

        /**
         * The footer name does not depend on the variant. buildExportFile uses it only in the
         * normal2023 branch.
         */
        public String getFooterLabel() {

            return context.getString(R.string.pdf_s4_normal2023_footer);
        }

        public String getMonthLabel() {

            // russian1 has no month or name field names of its own here and uses the normal row
            // names.
            switch (variant) {
                case notRecognized: default: return context.getString(R.string.pdf_s4_normal_row1);
                case normal2023: return context.getString(R.string.pdf_s4_normal2023_row1);
                case spain2: return context.getString(R.string.pdf_s4_spain2_row1);
                case spain1: return context.getString(R.string.pdf_s4_spain1_row1);
                case russian1: return context.getString(R.string.pdf_s4_normal_row1);
            }
        }

        public String getNameLabel() {

            switch (variant) {
                case notRecognized: default: return context.getString(R.string.pdf_s4_normal_row2);
                case normal2023: return context.getString(R.string.pdf_s4_normal2023_row2);
                case spain2: return context.getString(R.string.pdf_s4_spain2_row2);
                case spain1: return context.getString(R.string.pdf_s4_spain1_row2);
                case russian1: return context.getString(R.string.pdf_s4_normal_row2);
            }
        }

        public String getPlacementsLabel() {

            // normal2023 maps to the normal row names in this getter and the two after it.
            // buildExportFile calls these three getters only for the other variants.
            switch (variant) {
                case notRecognized: default: return context.getString(R.string.pdf_s4_normal_row3);
                case spain1: return context.getString(R.string.pdf_s4_spain1_row3);
                case normal2023: return context.getString(R.string.pdf_s4_normal_row3);
                case spain2: return context.getString(R.string.pdf_s4_spain2_row3);
                case russian1: return context.getString(R.string.pdf_s4_russian1_row3);
            }
        }

        public String getReturnVisitsLabel() {

            switch (variant) {
                case notRecognized: default: return context.getString(R.string.pdf_s4_normal_row4);
                case normal2023: return context.getString(R.string.pdf_s4_normal_row4);
                case spain2: return context.getString(R.string.pdf_s4_spain2_row4);
                case spain1: return context.getString(R.string.pdf_s4_spain1_row4);
                case russian1: return context.getString(R.string.pdf_s4_russian1_row4);
            }
        }

        public String getVideosLabel() {

            switch (variant) {
                case notRecognized: default: return context.getString(R.string.pdf_s4_normal_row5);
                case normal2023: return context.getString(R.string.pdf_s4_normal_row5);
                case spain2: return context.getString(R.string.pdf_s4_spain2_row5);
                case spain1: return context.getString(R.string.pdf_s4_spain1_row5);
                case russian1: return context.getString(R.string.pdf_s4_russian1_row5);
            }
        }

        public S4Form(Context context, PdfFormFiller formFiller) {

            this.context = context;

            // The probe order decides the variant, and the first field found wins. normal2023 is
            // tested first through its row2 field. Both Spain templates share the spain1 tertiary
            // field name and are told apart by the spain1 row2 field, whose absence means spain2.
            if (formFiller.hasField(context.getString(R.string.pdf_s4_normal2023_row2)))
                variant = FormVariant.normal2023;
            else if (formFiller.hasField(context.getString(R.string.pdf_s4_normal_tertiary)))
                variant = FormVariant.normal;
            else if (formFiller.hasField(context.getString(R.string.pdf_s4_russian1_tertiary)))
                variant = FormVariant.russian1;
            else if (formFiller.hasField(context.getString(R.string.pdf_s4_spain1_tertiary))) {
                if (formFiller.hasField(context.getString(R.string.pdf_s4_spain1_row2))) variant = FormVariant.spain1;
                else variant = FormVariant.spain2;
            } else variant = FormVariant.notRecognized;

            // An unrecognized template is reported through the filler with the tag "S4" before
            // buildExportFile returns null.
            if (isUnrecognized()) formFiller.reportProblem("S4");
        }

        public boolean isUnrecognized() {
            return variant == FormVariant.notRecognized;
        }
    }

    /**
     * notRecognized is the variant when none of the constructor's field probes match.
     */
    public enum FormVariant {
        normal,
        russian1,
        spain1,
        spain2,
        normal2023,
        notRecognized
    }
}
