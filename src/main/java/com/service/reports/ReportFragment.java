/*
 * Shows a publisher's service report as a list of per-day entries or per-month totals, and exports
 * the same data to a spreadsheet file that is then shared. createCursorAdapter picks a layout and
 * a view binder by ReportHelper.isFirstChoice(option), and the bind helpers hide cells whose
 * count, time or text is empty. startExport runs createExportTask on a new thread, which builds
 * the file through createReportUri and exportReport and then passes the result to
 * FileUtils.shareExport. exportReport scans the cursor to choose optional columns and hands a
 * daily or monthly RowFormatter to FileUtils.createExportFile. The selection fields date, option
 * and reportKey must be set by initSelection or restoreState before updateSelection or saveState
 * run.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import adapter.SuggestionAdapter;
import com.service.common.DateUtils;
import com.service.reports.preferences.GeneralPreference;
import files.FileUtils;
import lists.ListActionHandler;
import loading.BackgroundDataLoader;
import loaders.DataLoader;
import spreadsheet.ColumnWidths;
import spreadsheet.RowFormatter;
import spreadsheet.SheetReader;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Acts as the list screen and as the cursor loader callback; onCreateLoader builds a
 * ReportCursorLoader from reportKey and the loader's Bundle.
 */
public class ReportFragment extends ListActionHandler implements LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Report mode. It picks the adapter layout through ReportHelper.isFirstChoice and is saved and
     * restored under ReportHelper.optionKey.
     */
    private int option;

    /**
     * Selected period. applySelection stores it through date.copy(), and updateSelection compares
     * against it.
     */
    private DateUtils.DateValue date ;

    /**
     * Builds an adapter with no cursor yet, mapping cursor columns to row views. Miles labels
     * follow the distance preference that is read once here, so a change to that preference shows
     * only after the adapter is rebuilt.
     */
    private static SuggestionAdapter createCursorAdapter(Context context, int option)
    {
        String[] from;
        int[] to;

        SuggestionAdapter adapter;

        // prefDistance USE_KM_ID selects kilometre labels. The default 0 and any other value use miles.
        boolean useKM = PreferenceManager.getDefaultSharedPreferences(context)
   	       .getInt("prefDistance", 0)==GeneralPreference.USE_KM_ID;


        // The first-choice mode uses the per-day layout report_detail_list and matches columns by
        // name. Every other mode uses report_list and matches columns by fixed position.
        if (ReportHelper.isFirstChoice(option))
        {

            // from and to are paired by index: from[k] is bound to view to[k], so both arrays must
            // keep the same length and order.
            from=new String[]{
                    "Day",
                    "Hours",
                    "GroupDesc",
                    "Miles",
                    "Placements",
                    "Video",
                    "ReturnVisits",
                    "BibleStudies",
                    "ReturnVisitsNames",
                    "BibleStudiesNames",
                    "Notes"
            };

            to=new int[] {
                    R.id.Date,
                    R.id.Hours,
                    R.id.GroupDesc,
                    R.id.distance,
                    R.id.Placements,
                    R.id.Videos,
                    R.id.ReturnVisits,
                    R.id.BibleStudies,
                    R.id.ReturnVisitsNames,
                    R.id.BibleStudiesNames,
                    R.id.Notes    };

            adapter = new SuggestionAdapter(context,
                    R.layout.report_detail_list, null,
                    from, to,
                    0);

            // A true result means the binder set the view itself. The name and note columns only
            // switch visibility and fall through to return false.
            adapter.setViewBinder(new SuggestionAdapter.ViewBinder()
            {

                @Override
                public boolean setViewValue(View view, Cursor cursor, int i)
                {

                    // getColumnIndex returns -1 for a missing column, and i is never negative, so
                    // an absent column just never matches its branch.
                    if (i==cursor.getColumnIndex("Day"))
                    {
                        // Shows the day name, a space and the Day value, so a Day of 14 shows as
                        // the day's name followed by " 14".
                        view.setVisibility(View.VISIBLE);

                        ((TextView) view).setText(
                                new DateUtils.DateValue(cursor).getDayName(context).concat(" ")
                                        .concat(String.valueOf(cursor.getInt(i))));

                        return true;
                    }
                    else if  (i==cursor.getColumnIndex("Hours"))
                    { return bindTimeColumn(context,view,cursor,i,
                            "Minutes",false); }
                    else if (i==cursor.getColumnIndex("Miles"))
                    { return bindCountColumn(context,view,cursor,i,
                            useKM ? R.string.plural_kmiles : R.string.plural_miles); }

                    else if (i==cursor.getColumnIndex("Placements"))
                    { return bindCountColumn(context,view,cursor,i,R.string.plural_publications); }

                    else if (i==cursor.getColumnIndex("Video"))
                    { return bindCountColumn(context,view,cursor,i,R.string.plural_videos); }

                    else if (i==cursor.getColumnIndex("ReturnVisits"))
                    { return bindCountColumn(context,view,cursor,i,
                            R.string.plural_return_visits); }
                    else if (i==cursor.getColumnIndex("BibleStudies"))
                    {
                        return bindCountColumn(context,view,cursor,i,
                                R.string.plural_bible_studies); }
                    else if (i==cursor.getColumnIndex("ReturnVisitsNames"))
                    {
                        // Blank name lists use GONE rather than INVISIBLE, so the row closes up
                        // the space the empty view would take.
                        view.setVisibility(
                                !StringUtils.isBlank(cursor.getString(i))? View.VISIBLE : View.GONE  );
                    }
                    else if (i==cursor.getColumnIndex("BibleStudiesNames"))
                    {
                        view.setVisibility(
                                !StringUtils.isBlank(cursor.getString(i))? View.VISIBLE : View.GONE  );
                    }
                    else if (i==cursor.getColumnIndex("Notes"))
                    {
                        view.setVisibility(
                                !StringUtils.isBlank(cursor.getString(i))? View.VISIBLE : View.GONE  );
                    }

                    // Columns not handled above, and the three visibility-only columns, reach
                    // here.
                    return false;
                }
            });




        } else {

            // Per-month column names. The binder below ignores these names and tests raw
            // positions, so the query's column order must stay fixed.
            from=new String[]{
                    "Month",
                    "Hours",
                    "Miles",
                    "Placements",
                    "Video",
                    "ReturnVisits",
                    "BibleStudies",
                    "Notes",
                    "PioneerReport",
                    "NotesPredication",
                    "NotesCredits",
                    "NotesOthers"
            };


            to=new int[] {
                    R.id.Month,
                    R.id.Hours,
                    R.id.distance,
                    R.id.Placements,
                    R.id.Videos,
                    R.id.ReturnVisits,
                    R.id.BibleStudies,
                    R.id.Notes,
                    R.id.PioneerReport,
                    R.id.NotesPredication,
                    R.id.NotesCredits,
                    R.id.NotesOthers
            };

            // Same flags as the per-day adapter, but with the month layout.
            adapter = new SuggestionAdapter(context,
                    R.layout.report_list, null,
                    from,
                    to, 0);

            // the monthly cursor is addressed by column position
            adapter.setViewBinder(new SuggestionAdapter.ViewBinder()
            {

                @Override
                public boolean setViewValue(View view, Cursor cursor, int i)
                {

                    // Position 2 is shown as a month and year built from the values at positions 2
                    // and 1. Positions 3 to 7 are counts, 8 is time with the Minutes column, 10 is
                    // a period title, and 11 to 14 only switch visibility.
                    if (i==2)
                    {
                        ((TextView) view).setText(

                                DateUtils.formatMonthYear(context,cursor.getInt(i), cursor.getInt(1))
                        );
                        return true;
                    }
                    else if (i==8)
                    {  return bindTimeColumn(context,view,cursor,i,
                            "Minutes",false); }
                        else if (i==3)
                        { return bindCountColumn(context,view,cursor,i,
                                useKM ? R.string.plural_kmiles : R.string.plural_miles); }
                        else if (i==4)
                        { return bindCountColumn(context,view,cursor,i,R.string.plural_publications); }
                        else if (i==5)
                        { return bindCountColumn(context,view,cursor,i,R.string.plural_videos); }
                        else if (i==6)
                        { return bindCountColumn(context,view,cursor,i,
                                R.string.plural_return_visits); }

                        else if (i==7) {
                            return bindCountColumn(context,view,cursor,i,
                                    R.string.plural_bible_studies); }

                        else if (i==10) { return bindTextColumn(context,view,cursor,i); }

                        else if (i==11 || i==12 || i==13 || i==14)
                        {
                            view.setVisibility(
                                    !StringUtils.isBlank(cursor.getString(i))? View.VISIBLE : View.GONE  );
                        }

                    // Positions 0, 1 and 9, and the visibility-only 11 to 14, end here and return
                    // false.
                    return false;
                }
            });
        }

        return adapter;
    }




    /**
     * Builds the export job as a Runnable so that the file work runs off the calling thread. Any
     * exception is passed to ErrorReporter with the activity and is not rethrown.
     */
    private static Runnable createExportTask(final ReportHelper.PublisherArgs reportKey,
             final  FileUtils.ShareMode fileEmailMode, final Activity activity,
             String fileName,
             final DateUtils.DateValue date, final int other,
             final String...extras
    ) {

        return new Runnable()
        {
            @Override
            public void run() {
                try
                {


                    long reportId = reportKey.getId();
                    // The contact picture for the report's id goes into the shared output next to
                    // the name.
                    Bitmap picBmp = ReportHelper.loadContactBitmap(reportId,activity);

                    // The period title is built from date and the mode value passed in as other,
                    // which also reaches createReportUri as its option.
                    String title = ReportHelper.describePeriod(date,other,activity).toString();

                    // exportReport returns null when the filtered cursor is null or an exception
                    // was caught; that value is passed on to shareExport unchanged.
                    Uri reportUri = createReportUri(reportKey, fileEmailMode, activity, fileName, date, other);

                    String reportHeaderTitle = ReportHelper.getServiceReportsTitle(activity);

                    String name = reportKey.getName();


                    // document_icon_dk and the header title go along with the file, the title and
                    // the contact picture.
                    FileUtils.shareExport(fileEmailMode,
                            reportUri,
                            activity, fileName,
                            title,
                            name,
                            R.drawable.document_icon_dk,
                            picBmp,
                            reportHeaderTitle,
                            extras);


                }
                catch (Exception e)
                {
                    ErrorReporter.report(e, activity);
                }
            }
        };
    }

    /**
     * Delegates through bindTimeColumnDefault to bindTimeCell with no label, so the cell shows
     * only the formatted time.
     */
    static Boolean bindTimeColumn(Context context, View view, Cursor cursor, int i,
                                   String minutesColumn,
                                   boolean showZero)
    {
        return bindTimeColumnDefault(context, view, cursor, i,
                minutesColumn, showZero);
    }

    /**
     * Delegates to bindTextCell, which turns the integer at i into a period title.
     */
    static Boolean bindTextColumn(Context context, View view, Cursor cursor, int i)
    {
          return bindTextCell(context, view, cursor, i);
    }

    /**
     * Package-visible entry to exportReport, used by the export task.
     */
    static Uri createReportUri( ReportHelper.PublisherArgs reportKey,
            FileUtils.ShareMode fileEmailMode, Activity activity,
            String fileName,
            DateUtils.DateValue date, int option)
    {
           return exportReport(reportKey, fileEmailMode, activity,
                               fileName, date, option);
    }


    private static Boolean bindTimeColumnDefault(Context context, View view, Cursor cursor, int i,
            String minutesColumn,
            boolean showZero)
    {
        return bindTimeCell(context, view, cursor, i,
                         minutesColumn, showZero, null);
    }


    /**
     * Reads whole hours at position i and minutes from the column named minutesColumn, then
     * formats them together. getColumnIndexOrThrow throws IllegalArgumentException if that column
     * is missing. Always returns true, so the adapter never binds the raw hour value.
     */
    public static Boolean bindTimeCell(Context context, View view, Cursor cursor, int i,
            String minutesColumn, boolean showZero,
            String label)
    {
        int hours = cursor.getInt(i);
        int minutes = cursor.getInt(cursor.getColumnIndexOrThrow(minutesColumn));

        DateUtils.ReportCounts counts = new DateUtils.ReportCounts(hours, minutes);

        // With hours 0 and minutes 0 and showZero false, the view is hidden. With showZero true,
        // the same empty time is shown formatted.
        boolean value = counts.isEmpty() && !showZero;
        if (value)
            view.setVisibility(View.GONE);
         else {
            view.setVisibility(View.VISIBLE);
            // With no label the text is just the formatted time; otherwise StringUtils.formatLine
            // combines the label with the time.
            if (label == null)
                ((TextView) view).setText(counts.format(context));
            else
                ((TextView) view).setText(StringUtils.formatLine(context, label, counts.format(context)));
         }

        return true;
    }

    /**
     * Hides the view when the title ReportHelper derives from the integer at i is blank, and shows
     * it otherwise. Always returns true.
     */
    private static Boolean bindTextCell(Context context, View view, Cursor cursor, int i)
    {
            String title = ReportHelper.getPeriodTitleNullable(cursor.getInt(i),context);
            if (StringUtils.isBlank(title))
                view.setVisibility(View.GONE);
            else {
                ((TextView) view).setText(title);
                view.setVisibility(View.VISIBLE);
            }

        return true;
    }



    /**
     * Only a count of exactly zero hides the cell; any other value, negative included, is shown.
     * For a label "Videos" and count 3 the text is "Videos", then the R.string.equal text, a space
     * and "3".
     */
    public static Boolean bindCountCell(Context context, View view, int count, String other)
    {
        if (count==0)
            view.setVisibility(View.GONE);
        else {
            view.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder(other);
            sb.append(context.getString(R.string.equal)).append(" ").append(count);
            ((TextView) view).setText(sb.toString());
        }

        return true;
    }

    /**
     * Resolves the label resource to text, then binds through bindCountCellWithText.
     */
    public static Boolean bindCountColumn(Context context, View view, Cursor cursor, int i, int res)
    {
        return bindCountCellWithText(context,view, cursor, i,
                 context.getString(res));
    }

    public static Boolean bindCountCellWithText(Context context, View view, Cursor cursor, int i, String other)
    {
        // Reads the count at position i and hands it to bindCountCell with the label text.
        int count = cursor.getInt(i);
        return bindCountCell(context, view, count,  other);
    }


    /**
     * Starts a new, untracked thread for each call. report must be a String at run time because it
     * is cast before being used as the file name.
     */
    public static void startExport(ReportHelper.PublisherArgs reportKey, FileUtils.ShareMode fileEmailMode,
                                           CharSequence report, Activity ctx, DateUtils.DateValue date, int option,  String...extras)
    {
        new Thread(createExportTask(reportKey,fileEmailMode, ctx, (String) report, date, option,extras)).start();
    }

    /**
     * Builds the per-day spreadsheet formatter. Across shouldSkip calls it collects whether any
     * row has time, whether all timed rows share one Option value, and per-group totals. writeCell
     * then uses these in the summary row, so the summary must be written after all data rows are
     * checked.
     */
    private static RowFormatter createDetailedTableBinder(final Context context, final boolean none)
    {
        return new RowFormatter()
        {
            // A summary cell sums its column from row sumFirstRow down to the row above it.
            private final int sumFirstRow=2;

            // headerstyle is the default style with a "0.00" number format; groupStyle is
            // right-aligned and used for the per-group total lines.
            SheetReader.Style headerstyle, groupStyle;

            // Column positions cached in prepareCell so shouldSkip can read them for every row.
            private int idGroupColumn, groupDescColumn, optionColumn;

            // Time totals per group and option, added to for each row whose time is above zero.
            private ReportDao.MonthGroups group;

            // Set once any row has a positive total time. When none is true and this stays false,
            // writeCell writes nothing.
            private boolean hasHours = false;

            // Stays true while every timed row has the same Option as the first timed row; one
            // different row makes it false for good.
            private boolean useHours=true;

            // -1 means no timed row has been seen yet.
            private int lastOption = -1;

            @Override
            public void prepareCell(SheetReader.Worksheet worksheet, Cursor cursor, int row, SheetReader.Worksheet.Cell cell, SheetReader.Worksheet.Row rel)
            {

                // Each call with a column-0 cell rebuilds the styles and resets group, so totals
                // start fresh from there.
                if (cell.columnIndex==0)
                {
                    headerstyle = worksheet.deriveStyle(worksheet.defaultStyle());
                    SheetReader.NumberFormat numberFormat= worksheet.numberFormat("0.00");
                    headerstyle.format=numberFormat;

                    groupStyle = worksheet.newStyle();
                    groupStyle.alignment=new SheetReader.Alignment(SheetReader.Alignment.Position.Right);
                    group = new ReportDao.MonthGroups();
                    // The cursor must contain idGroup, GroupDesc and Option, or
                    // getColumnIndexOrThrow throws here.
                    idGroupColumn = cursor.getColumnIndexOrThrow("idGroup");
                    groupDescColumn = cursor.getColumnIndexOrThrow("GroupDesc");
                    optionColumn = cursor.getColumnIndexOrThrow("Option");
                }
            }



            // Returns true to mark a cell as skipped. Zero counts and zero minutes are skipped,
            // DayofWeek writes its own text first, and Hours also records the row's time.
            @Override
            public boolean shouldSkip(SheetReader.Worksheet worksheet, Cursor cursor, int column, int row, SheetReader.Worksheet.Row rel)
            {


                     boolean skip=false;
                    if (column==(cursor.getColumnIndex("Video"))
                            || column==(cursor.getColumnIndex("Placements"))
                            || column==(cursor.getColumnIndex("ReturnVisits"))
                       || column==(cursor.getColumnIndex("BibleStudies"))
                       || column==(cursor.getColumnIndex("Miles")) )
                    {
                        // A count of 0 is skipped, so that row shows no value in this column.
                        skip = cursor.getInt(column) == 0;
                    }
                     else if (column==(cursor.getColumnIndex("DayofWeek")))
                     {
                         // The day text is built from the whole row and written directly into rel
                         // at this position, and the cell is then marked skipped.
                         String title = new DateUtils.DateValue(cursor).formatDay(context);
                         rel.text(row, title);
                         skip=true;
                     }
                     else if (column==(cursor.getColumnIndex("Minutes")))
                     {
                         skip= cursor.getInt(column) == 0;
                     }
                     else if (column==(cursor.getColumnIndex("Hours")))
                    {
                        // Hours and Minutes are combined, so 0 hours with 30 minutes still counts
                        // as time and is not skipped.
                        int hours = cursor.getInt(column);
                        int minutes = cursor.getInt(cursor.getColumnIndexOrThrow("Minutes"));

                        DateUtils.ReportCounts counts = new DateUtils.ReportCounts(hours, minutes);
                        if (counts.totalMinutes()>0)
                        {
                            hasHours=true;

                            // lastOption is set only from the first timed row and never updated,
                            // so each later row is compared with that first value. Options 1, 1, 2
                            // leave useHours true after the second row and false after the third.
                            int option = cursor.getInt(optionColumn);
                            if (lastOption==-1)
                                lastOption=option;
                            else
                                useHours = useHours && lastOption == option;

                            // Entries are found or added by group id and option, and the group
                            // description is stored with them; this row's time is then added to
                            // that entry.
                            ReportDao.EntryRecord find = group.findOrAddEntry(cursor.getLong(idGroupColumn),
                                    option, cursor.getString(groupDescColumn));
                            find.info.add(counts);
                        }
                        else
                            skip=true;
                    }
                return skip;
            }

            // Writes the summary row. The row parameter is used as the cell position within
            // parent.
            @Override
            public void writeCell(SheetReader.Worksheet worksheet, Cursor cursor, int column, int row, SheetReader.Worksheet.Row parent)
            {
                // With none set and no row having time, the summary row stays empty.
                if (none && !hasHours)
                {
                    return;
                }


                // Position 0 holds the localized summary label.
                if (row==0)
                {
                    parent.text(row, context.getString(R.string.summary)).style(worksheet.defaultStyle());
                }
                else
                {
                    // A summary row at rowIndex 10 gives a span over rows 2 to 9. When Option
                    // values are mixed, the Hours cell is only styled and no span is written.
                    if (column==cursor.getColumnIndex("Hours"))
                    {
                        if (useHours)
                            parent.span(row, sumFirstRow, parent.rowIndex-1).style(worksheet.defaultStyle());
                        else
                            parent.cell(row).style(worksheet.defaultStyle());

                    }
                    else if (column==cursor.getColumnIndex("Video")
                       ||  column==cursor.getColumnIndex("Placements")
                       ||  column==cursor.getColumnIndex("ReturnVisits")
                       ||  column==cursor.getColumnIndex("BibleStudies")
                        || column==cursor.getColumnIndex("Hours")
                        || column==(cursor.getColumnIndex("Minutes"))
                        || column==(cursor.getColumnIndex("Miles")))

                         parent.span(row, sumFirstRow, parent.rowIndex-1).style(worksheet.defaultStyle());

                    else if (column==cursor.getColumnIndex("GroupDesc"))
                    {
                        // The group column gets a styled cell first; group total lines may follow
                        // on the rows below.
                        parent.cell(row).style(worksheet.defaultStyle());

                        // Per-group lines are used only when Option values are mixed and at least
                        // one group was recorded.
                        if (!useHours && !group.entries.isEmpty())
                        {
                            boolean  hasRepeatedGroup = false;
                            for (ReportDao.EntryRecord entryRecord : group.entries)
                            {
                                // Stops at the first entry with a count above 1, since one is
                                // enough to list the groups.
                                if (entryRecord.count > 1) {
                                    hasRepeatedGroup=true;
                                    break;
                                }
                            }

                            // list the per-group totals only when some group has more than one entry
                            if (hasRepeatedGroup)
                            {
                                for (ReportDao.EntryRecord entryRecord : group.entries) {
                                    // parent is moved to the next row for each entry, so the lines
                                    // stack under the summary: a bullet and the formatted time go
                                    // at position 0, the group name at position 1.
                                    parent = worksheet.rowAt( parent.rowIndex+1);
                                    parent.text(0, "• "+entryRecord.info.format(context)+" ").style(groupStyle);
                                    parent.text(1, entryRecord.name);
                                }
                            }

                        }

                    }
                    else {
                        // Any other column in the summary row gets only a styled empty cell.
                        parent.cell(row).style(worksheet.defaultStyle());
                    }

                }
            }
        };

    }




    /**
     * Builds the per-month spreadsheet formatter. It writes hours as numbers, turns Month and
     * PioneerReport values into text, and fills summary position 13 with credited time read from
     * ReportDao while the summary row is written.
     */
    private static RowFormatter buildMonthlyFormatter(final ReportHelper.PublisherArgs reportKey, final Context context, final DateUtils.DateValue date)
    {
        return new RowFormatter()
        {
            // Summary sums start at row 2, as in the per-day formatter.
            private final int sumFirstRow=2;
            SheetReader.Style headerstyle, groupStyle;

            // Set when any month has nonzero whole hours. The summary Hours sum then uses
            // headerstyle with its "0.00" format.
            private boolean hasHours = false;




            @Override
            public void prepareCell(SheetReader.Worksheet worksheet, Cursor cursor, int row, SheetReader.Worksheet.Cell cell, SheetReader.Worksheet.Row rel)
            {

                // Styles are created at column 0. groupStyle takes the same "0.00" format, so hour
                // values written with it show two decimals.
                if (cell.columnIndex==0)
                {
                    headerstyle = worksheet.deriveStyle(worksheet.defaultStyle());
                    headerstyle.format= worksheet.numberFormat("0.00");

                    groupStyle = worksheet.newStyle();
                    groupStyle.format=headerstyle.format;
                }
            }



            // Hours, Month and PioneerReport write their own converted value and are always marked
            // skipped. Zero counts and zero minutes are skipped.
            @Override
            public boolean shouldSkip(SheetReader.Worksheet worksheet, Cursor cursor, int column, int row, SheetReader.Worksheet.Row rel)
            {


                     boolean skip=false;
                if (column==(cursor.getColumnIndex("Video"))
                        || column==(cursor.getColumnIndex("Placements"))
                        || column==(cursor.getColumnIndex("ReturnVisits"))
                        || column==(cursor.getColumnIndex("BibleStudies"))
                        || column==(cursor.getColumnIndex("Miles")) )
                {
                    skip = cursor.getInt(column) == 0;
                }
                else if (column==(cursor.getColumnIndex("Minutes")))
                {
                    skip= cursor.getInt(column) == 0;
                }
                else if (column==(cursor.getColumnIndex("Hours")))
                {
                    int hours = cursor.getInt(column);
                    int minutes = cursor.getInt(cursor.getColumnIndexOrThrow("Minutes"));

                    DateUtils.ReportCounts counts = new DateUtils.ReportCounts(hours, minutes);

                    // Nonzero hours are written as hoursValue() in the "0.00" style. With 0 hours
                    // and nonzero remainderMinutes, for example 45, the count 45 is written
                    // instead. With both zero nothing is written.
                    if (counts.hours!=0)
                    {
                        rel.number(row, counts.hoursValue()).style(groupStyle);
                        hasHours=true;
                    }
                    else if (counts.remainderMinutes!=0)
                        rel.count(row, counts.remainderMinutes);

                    // The raw Hours value is never used, whichever branch ran above.
                    skip=true;

                }
                else if (column==(cursor.getColumnIndex("Month")))
                {
                    // The month number is turned into a localized month name.
                    rel.text(row, DateUtils.monthName(context,cursor.getInt(column)));
                    skip=true;
                }
                else if (column==(cursor.getColumnIndex("PioneerReport")))
                {
                    // The integer value is turned into a period title through
                    // ReportHelper.getPeriodTitle.
                    rel.text(row, ReportHelper.getPeriodTitle(cursor.getInt(column),context));
                    skip=true;
                }


                return skip;
            }


            @Override
            public void writeCell(SheetReader.Worksheet worksheet, Cursor cursor, int column, int row, SheetReader.Worksheet.Row parent)
            {

                // Position 0 of the summary row holds the summary label.
                if (row==0)
                {
                    parent.text(row, context.getString(R.string.summary)).style(worksheet.defaultStyle());
                }
                else
                {
                    if (column==cursor.getColumnIndex("Hours"))
                    {
                        // The span runs from row 2 to the row just above the summary; its style
                        // depends on whether any month had whole hours.
                        SheetReader.Worksheet.Cell cz = parent.span(row, sumFirstRow, parent.rowIndex-1);
                        if (hasHours)
                            cz.style(headerstyle);
                        else
                            cz.style(worksheet.defaultStyle());

                    }
                    else if (column==cursor.getColumnIndex("Video")
                       ||  column==cursor.getColumnIndex("Placements")
                       ||  column==cursor.getColumnIndex("ReturnVisits")
                       ||  column==cursor.getColumnIndex("BibleStudies")
                       ||  column==cursor.getColumnIndex("Hours")
                        || column==(cursor.getColumnIndex("Minutes"))
                        || column==(cursor.getColumnIndex("Miles")))

                         parent.span(row, sumFirstRow, parent.rowIndex-1).style(worksheet.defaultStyle());

                    else  if (column==13)
                    {
                        // Summary position 13 loads the interested record for reportKey and date.
                        // A non-null result shows its credit as formatted time inside the
                        // booking_credited label; null leaves a styled empty cell.
                        ReportDao.MinuteTotals totals = ReportHelper.loadInterestedRecord(reportKey, context, date);
                        if (totals !=null)
                        {
                            DateUtils.ReportCounts counts = new DateUtils.ReportCounts(totals.credit);
                            parent.text(row, StringUtils.formatResLabel(context,R.string.booking_credited, counts.format(context))).style(worksheet.defaultStyle());
                        }
                        else {
                            parent.cell(row).style(worksheet.defaultStyle());
                        }
                    }

                    else {
                        // Any other summary column gets only a styled empty cell.
                        parent.cell(row).style(worksheet.defaultStyle());
                    }
                }
            }
        };
    }

    /**
     * Opens a ReportDao, reads the filtered rows, scans them to choose optional columns and their
     * widths, and writes the file through FileUtils.createExportFile. Returns the file's Uri, or
     * null when the cursor is null or an exception is caught. closeHelper runs in every case,
     * including the early return.
     */
    private static Uri exportReport( ReportHelper.PublisherArgs reportKey, FileUtils.ShareMode fileEmailMode,
                           Activity ctx, String fileName,
                          DateUtils.DateValue date,
                          int option)
    {

        ReportDao helper = new ReportDao(ctx, true, reportKey);

        Uri reportUri = null;

        try
        {
            helper.open();

            // The third argument is true for every option except 1, which is the daily mode below.
            Cursor cursor = helper.getServicesFiltered(date,option, option!= 1);

            // This return is inside the try, so the finally block still closes the helper.
            if (cursor ==null)
                return null;

            boolean legacy_fields_enabled = GeneralPreference.IsLegacyFieldsEnabled(ctx);

            boolean none=false;
            RowFormatter formatter;

            boolean daily = option ==1;

            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

            // Column widths are registered below in the order the add calls run, with a relative
            // width for each.
            ColumnWidths columnWidths = new ColumnWidths(ctx, cursor);

            if (daily)
            {

                int minutesIndex=-1;

                boolean multipleGroups =false; // can have more than one group here

                boolean hasMinutes=false;

                // One pass over all rows: multipleGroups turns true when a row's idGroup differs
                // from the first row's, so ids 3, 3, 5 set it at the third row. hasMinutes turns
                // true for any Minutes value above 0.
                if (cursor.moveToFirst())
                {
                    final int groupIndex = cursor.getColumnIndexOrThrow("idGroup");
                    minutesIndex = cursor.getColumnIndexOrThrow("Minutes");

                    long idPrevGroup = cursor.getLong(groupIndex);


                    do
                    {
                        if (idPrevGroup != cursor.getLong(groupIndex) )
                            multipleGroups =true;

                        if ( cursor.getInt(minutesIndex) > 0)
                            hasMinutes=true;

                    }
                    while (cursor.moveToNext());

                    // Rewinds after the scan so the file writer starts from the first row.
                    cursor.moveToFirst();

                }

                // none drops the Placements, Video and ReturnVisits columns and tells the daily
                // formatter to leave the summary empty when no row has time.
                none = ReportHelper.isNoTimeRecord(date)  && !legacy_fields_enabled;

                columnWidths.addLabeled("Year", ctx.getString(R.string.expand_view_year), 1.4f);
                columnWidths.addColumn("DayofWeek", 0.8f);
                if (!none) {
                    columnWidths.addLocalized("Placements", R.string.publications_tally, 1.2f);
                    columnWidths.addLocalized("Video", R.string.videos_tally, 1.2f);
                }
                columnWidths.addLocalized("Hours", R.string.tally_hours_legend, 1.1f);
                // Minutes gets its own column only when some row has minutes.
                if (hasMinutes)
                    columnWidths.addLocalized("Minutes", R.string.minutes_compact, 1.1f);
                // The group column appears only when rows come from more than one group.
                if (multipleGroups)
                    columnWidths.addLocalized("GroupDesc", R.string.field_group,3.5f);
                if (!none)
                    columnWidths.addLocalized("ReturnVisits", R.string.return_visits_tally, 1.2f);

                columnWidths.addLocalized("BibleStudies", R.string.bible_studies_tally, 1.2f);

                // The daily formatter receives none so it can skip the summary.
                formatter = createDetailedTableBinder(ctx, none);
            }
            else
            {
                boolean hasPredicationNotes=false, hasCreditNotes=false, hasOtherNotes=false;

                // columns 12 to 14 hold the three kinds of notes
                if (cursor.moveToFirst()) {

                    do
                    {
                        // Each flag turns true at the first row with a non-null value in its
                        // position and stays true.
                        if (!cursor.isNull(12))
                            hasPredicationNotes = true;
                        if (!cursor.isNull(13))
                            hasCreditNotes = true;
                        if (!cursor.isNull(14))
                            hasOtherNotes = true;
                    }
                    while (cursor.moveToNext());

                    // Rewinds after the scan so the file writer starts from the first row.
                    cursor.moveToFirst();
                }

                // The monthly mode tests the period with isEmptyRecord instead of isNoTimeRecord,
                // with the same effect on the optional columns.
                none = ReportHelper.isEmptyRecord(date)  && !legacy_fields_enabled;

                columnWidths.addLocalized("Month", R.string.month_word, 1.7f);
                if (!none) {
                    columnWidths.addLocalized("Placements", R.string.publications_tally, 1.2f);
                    columnWidths.addLocalized("Video", R.string.videos_tally, 1.2f);
                }
                columnWidths.addLocalized("Hours", R.string.tally_hours_legend, 1.1f);
                if (!none)
                    columnWidths.addLocalized("ReturnVisits", R.string.return_visits_tally, 1.2f);

                columnWidths.addLocalized("BibleStudies", R.string.bible_studies_tally, 1.2f);

                columnWidths.addLocalized("PioneerReport", R.string.field_method_enabled, 0.8f);

                // Each notes column is added only when at least one month has that kind of note.
                if (hasPredicationNotes)
                    columnWidths.addLocalized("NotesPredication", R.string.notes_credit_none, 3.5f);
                if (hasCreditNotes)
                    columnWidths.addLocalized("NotesCredits", R.string.field_credit, 3.5f);
                if (hasOtherNotes)
                    columnWidths.addLocalized("NotesOthers", R.string.field_comments, 3.5f);

                formatter = buildMonthlyFormatter(reportKey, ctx, date);
            }

            // A distance preference of 0 leaves out the Miles column; any other value also picks
            // its header label resource.
            int distance = ReportHelper.getDistancePref(defaultSharedPreferences);

            if (distance !=0)
                columnWidths.addLocalized("Miles", ReportHelper.getFemaleLabelRes(distance), 1.1f);

            // Notes is always added last and is the widest column.
            columnWidths.addLocalized("Notes", R.string.header_tips, 5f);

            String reportHeaderTitle = ReportHelper.describePeriod(date, option, ctx).toString();


            // The share mode decides the file type. The formatter's callbacks run while this call
            // writes the cursor's rows.
            reportUri = FileUtils.createExportFile(ctx, FileUtils.fileTypeOf(fileEmailMode), null, fileName,
                    reportHeaderTitle,
                    cursor, columnWidths, formatter);

        }
        catch (Exception e)
        {
            // After an error, reportUri keeps whatever it held when the exception was thrown.
            ErrorReporter.report(e, ctx);
        }
        finally
        {
            helper.closeHelper();
        }

        return reportUri;
    }



    /**
     * The one place where date and option are assigned together outside the restore path.
     */
    private void applySelection(DateUtils.DateValue date, int option)
    {
        this.date = date.copy();
        this.option = option;
    }

    public void refreshReport()
    {
        refresh();
    }

    public void selectReport(final DateUtils.DateValue date, final int option)
    {
        // Always asks for a refresh when the selection changes.
        updateSelection(date, option, true);
    }

    public void updateListAdapter()
    {
        // Rebuilds the adapter for the current option, which switches between the per-day and
        // per-month layouts.
        setListAdapter(buildAdapter());
    }

    public void updateSelection(final DateUtils.DateValue date,final int option, boolean refresh)
    {
        // this.date must already be set by initSelection or restoreState, or isSameDate throws a
        // NullPointerException on the first call.
        if (!(this.option ==option) || !this.date.isSameDate(date) ) {

            // Computed before applySelection overwrites this.option. Otherwise the old and new
            // modes would always compare equal and the layout would never switch.
            final boolean updateAdapter = ReportHelper.isFirstChoice(this.option) != ReportHelper.isFirstChoice(option);

            applySelection(date, option);

            // The adapter is replaced only when the mode moves between first-choice and other;
            // moving between two other modes keeps it.
            if (updateAdapter)
                updateListAdapter();

            // With refresh false, the new selection is stored and the reload is left to the
            // caller.
            if (refresh)
                refresh();
        }
    }

    /**
     * Sets the key and the selection without rebuilding the adapter or refreshing, so it can run
     * before the list exists.
     */
    public void initSelection( ReportHelper.PublisherArgs reportKey,  final DateUtils.DateValue date, final int option)
    {
        this.reportKey = reportKey;
        applySelection(date, option);
    }


    /**
     * Used by onCreateLoader and saveState; saveState calls putInBundle on it, so it must be set
     * before state is saved.
     */
    private ReportHelper.PublisherArgs reportKey;


    public void setReportKey(ReportHelper.PublisherArgs someKey)
    {
        this.reportKey=someKey;
    }

    /**
     * cursorId is not used. b must carry the date fields and optionKey, because ReportCursorLoader
     * reads both from it.
     */
    @Override
    public DataLoader onCreateLoader(int cursorId, Bundle b) {

        return new ReportCursorLoader(context, reportKey, b);
    }

    private SuggestionAdapter buildAdapter()
    {
        // Uses the option held at the time of the call.
        return createCursorAdapter(context, option);
    }

    /**
     * Loads the report cursor for the selected period in the background.
     */
    public static final class ReportCursorLoader
                   extends
                 BackgroundDataLoader
    {

        private Context context;

        private final ReportHelper.PublisherArgs report;

        private final DateUtils.DateValue date;

        private final int option;

        /**
         * args must not be null; the date and option are read from it once, here.
         */
        public ReportCursorLoader(Context context,  ReportHelper.PublisherArgs report,  Bundle args )
        {
            super(context);
            this.context = context;
            this.report = report;

            this.date = new DateUtils.DateValue(args);

            this.option = args.getInt(ReportHelper.optionKey);
        }


        /**
         * Uses getServices, not the filtered query that export uses. An exception from the DAO
         * reaches the loader after closeHelper has run.
         */
        @Override
        public Cursor loadInBackground() {
            ReportDao helper = new ReportDao(context, true, report);

            Cursor cursor = null;
            try {
                helper.open();

                cursor = helper.getServices(date, option);

                if (cursor!=null) {
                    // getCount is called for its effect: for a database cursor it runs the query
                    // here, on the loader's thread, while the helper is still open.
                    cursor.getCount();
                }
            }
            finally
            {
                helper.closeHelper();
            }
               return cursor;
        }


    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * Reads back the key, date and option that saveState writes, so the fields are set before
     * updateSelection or saveState run.
     */
    @Override
    public void restoreState(Bundle savedInstanceState)
    {
        this.reportKey = new ReportHelper.PublisherArgs(savedInstanceState);

        this.date = new DateUtils.DateValue(savedInstanceState);
        this.option = savedInstanceState.getInt(ReportHelper.optionKey);

    }




    @Override
    public void onResume() {
        super.onResume();

        // The adapter is rebuilt on every resume for the current option, before the arguments are
        // applied.
        setListAdapter(buildAdapter());

        applyArguments(arguments());
}



    /**
     * Writes the key, the date and the option; restoreState reads the same values back.
     */
    @Override
    public void saveState(Bundle outState)
    {
        reportKey.putInBundle(outState);

        this.date.saveTo(outState, "");

        outState.putInt(ReportHelper.optionKey, option);

    }




}
