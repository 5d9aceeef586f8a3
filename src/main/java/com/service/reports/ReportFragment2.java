/*
 * Shows report rows as a list and exports the same rows to a shared spreadsheet file. Three modes
 * share one pattern: a contact's visit history (interestedId set), a service or selection list
 * (serviceId set or forSelection), and the general return-visit list. buildAdapter picks layout,
 * columns and binder by mode, and ReportLoader picks the matching query from the same ids passed
 * in a Bundle. Selection, keyword and search changes go through refresh, which reloads the data.
 * runQueryAsync repeats the general or history query on a worker thread and feeds it to a sheet
 * listener that formats cells.
 */
package com.service.reports;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.DateValue;
import com.service.common.preferences.LanguagePreference;

import database.ContactObserver;
import database.ReportCursorAdapter;
import files.FileUtils;
import files.FileUtils.ShareMode;
import lists.ListActionHandler;
import sheets.SheetBuilder;
import sheets.SheetListener;
import spreadsheet.SheetReader.Worksheet.Cell;
import spreadsheet.SheetReader.CellStyle;
import spreadsheet.SheetReader.Worksheet;
import spreadsheet.SheetReader.Worksheet.RowInfo;
import spreadsheet.SheetReader.Worksheet.RowWriter;
import util.ErrorReporter;
import util.StringUtils;

public class ReportFragment2 extends ListActionHandler
    implements LoaderManager.LoaderCallbacks<Cursor>
{
  /**
   * Indents only the first line of text by the pixel value dpToPxInt returns for 26, while wrapped
   * lines keep a zero margin.
   */
  public static SpannableString indentText(Context context, String text)
  {
    final int firstLineOffset = CommonUtils.dpToPxInt(context, 26);
    final int rest = 0;
    return createIndentedText(text, firstLineOffset, rest);
  }
  
  private static SpannableString createIndentedText(String text, int firstLineOffset, int rest)
  {
    SpannableString result = new SpannableString(text);
    // The span covers the whole string, from 0 to its length, so the margin applies to every
    // paragraph in it.
    result.setSpan(new LeadingMarginSpan.Standard(firstLineOffset, rest), 0, text.length(), 0);
    return result;
  }

  /**
   * A null date keeps the previous selectedDate, but the index is always replaced.
   */
  private void setSelection(DateValue selectedDate, int selectedIndex)
  {
    this.selectedIndex = selectedIndex;
    if (selectedDate != null) {
      this.selectedDate = selectedDate.copy();
    }
  }
  
  /**
   * Reloads only when the text differs, so repeated identical queries cause no reload.
   */
  public void setQuery(String text)
  {
    if (!this.searchText.equals(text)) {
      this.searchText = text;
      reloadLoader();
    }
  }
  
  /**
   * Each entry in fromColumns binds to the view at the same position in toViews, so the two arrays
   * must stay the same length and in matching order. "Day" + "Next" gives the column name
   * "DayNext".
   */
  public SimpleCursorAdapter buildAdapter()
  {
    SimpleCursorAdapter result = null;
    
    String[] fromColumns = null;
    int[] toViews = null;
    boolean customAdapter = false;
    int layoutId = 0;
    
    // Contact history uses the custom adapter with header rows, and omits IdContact and FullName
    // because every row belongs to one contact.
    if (interestedId != 0) // History of interested person
    {
      fromColumns = new String[] {
          "Month", "Day", "BibleStudy", "Description", "Notes",
          "DescriptionNext", "Day" + "Next"
      };
      toViews = new int[] {
          R.id.VisitMonth, R.id.VisitDate, R.id.BibleStudy, R.id.VisitDescription, R.id.Notes,
          R.id.VisitDescriptionNext, R.id.VisitDateNext
      };
      layoutId = R.layout.visits_list_item2;
      customAdapter = true;
    }
    else if (serviceId != 0 || forSelection) // Service history
    {
      fromColumns = new String[] { 
          "IdContact", 
          "Day", "BibleStudy", "FullName", "Description", 
          "Notes", "DescriptionNext", "Day" + "Next"
      };
      toViews = new int[] { 
          R.id.IdInterested, R.id.VisitDate, R.id.BibleStudy, R.id.DisplayName, 
          R.id.VisitDescription, R.id.Notes, R.id.VisitDescriptionNext, R.id.VisitDateNext 
      };
      layoutId = R.layout.visits_list_item;
    }
    else // List of return visits
    {
      fromColumns = new String[] { 
          "Month", "IdContact", 
          "Day", "BibleStudy", "FullName", "Description", 
          "Notes", "DescriptionNext", "Day" + "Next"
      };
      toViews = new int[] { 
          R.id.VisitMonth, R.id.IdInterested, R.id.VisitDate, R.id.BibleStudy, R.id.DisplayName, 
          R.id.VisitDescription, R.id.Notes, R.id.VisitDescriptionNext, R.id.VisitDateNext 
      };
      layoutId = R.layout.visits_list_item;
      customAdapter = true;
    }
    
    // Permission and the 12-hour setting are read once per adapter build and captured by the
    // binder, so a change in either shows only after buildAdapter runs again.
    final boolean canReadContacts = CommonUtils.hasPermission(context, Manifest.permission.READ_CONTACTS);
    final boolean use12Hours = LanguagePreference.UseFormat12H(context);
    
    if (customAdapter) {
      result = new ReportCursorAdapter(
          context, layoutId, R.layout.header_item, null, fromColumns, toViews);
    }
    else {
      result = new SimpleCursorAdapter(
          context, layoutId, null, fromColumns, toViews, 0);
    }
    
    // Returning true means the binder has set the view itself; returning false lets
    // SimpleCursorAdapter apply its default text binding. Each branch resets visibility both ways
    // because list rows reuse their views.
    result.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
      @Override
      public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Returns true even without contact permission, so the raw id is never written into the
        // thumbnail view.
        if (columnIndex == cursor.getColumnIndex("IdContact"))
        {
          if (canReadContacts) {
            observer.bindThumbnail(view, 
                    cursor.getString(columnIndex), 
                    cursor.getString(cursor.getColumnIndexOrThrow("thumbnailUri")));
          }
          return true;
        }
        else if (columnIndex == cursor.getColumnIndex("Month"))
        {
          // Header type 2 marks the upcoming-visits group. Any other header shows the month built
          // from Year and Month with day 1; for example Year 2024 and Month 3 gives a DateValue
          // for the first of March 2024, labelled by getMonthYearText.
          final int type = cursor.getInt(cursor.getColumnIndexOrThrow("Header"));
          TextView title = (TextView)view;
          if (type == 2) {
            title.setText(context.getString(R.string.upcoming_visits));
          } else {
            DateValue month = new DateValue(
                cursor.getInt(cursor.getColumnIndexOrThrow("Year")),
                cursor.getInt(columnIndex), 1);
            title.setText(month.getMonthYearText(context));
          }
          return true;
        }
        else if (columnIndex == cursor.getColumnIndex("Day"))
        {
          DateValue date = new DateValue(cursor);
          String dateDesc = "";
          // Service history leaves out the day name and date and shows only the formatted hour.
          // Selection mode has serviceId 0, so it keeps both.
          if (serviceId == 0 && date.isValid()) {
            dateDesc = date.getDayName(context) + " " + date.getDateText(context);
          }
          // joinNonEmpty combines the date and hour, so a row with neither gives an empty string
          // and the view is hidden.
          dateDesc = StringUtils.joinNonEmpty(dateDesc, DateUtils.formatHour(cursor.getString(
              cursor.getColumnIndexOrThrow("Hour")), use12Hours));
          
          if (StringUtils.isEmpty(dateDesc)) {
            view.setVisibility(View.GONE);
          }
          else
          {
            view.setVisibility(View.VISIBLE);
            ((TextView)view).setText(dateDesc);
          }
          return true;
        }
        else if (columnIndex == cursor.getColumnIndex("Day" + "Next"))
        {
          // Reads the next-visit date from columns with the "Next" suffix, and so needs the
          // matching HourNext column as well.
          DateValue date = new DateValue(cursor, "Next");
          String dateDesc = "";
          if (date.isValid()) {
            dateDesc = date.getDayName(context) + " " + date.getDateText(context);
          }
          dateDesc = StringUtils.joinNonEmpty(dateDesc, DateUtils.formatHour(cursor.getString(
              cursor.getColumnIndexOrThrow("Hour" + "Next")), use12Hours));
          
          if (StringUtils.isEmpty(dateDesc)) {
            view.setVisibility(View.GONE);
          }
          else
          {
            view.setVisibility(View.VISIBLE);
            ((TextView)view).setText(dateDesc);
          }
          return true;
        }
        else if (columnIndex == cursor.getColumnIndex("Description"))
        {
          if (cursor.isNull(columnIndex) || cursor.getString(columnIndex).isEmpty()) {
            view.setVisibility(View.GONE);
          }
          else {
            view.setVisibility(View.VISIBLE);
            // In contact history, a Bible study row gets the first-line indent. Every other
            // non-empty description falls through to default binding.
            if (interestedId != 0 && 
                cursor.getInt(cursor.getColumnIndexOrThrow(
                    "BibleStudy")) == 1) 
            {
              String descText = cursor.getString(columnIndex);
              ((TextView)view).setText(indentText(context, descText));
            }
            else {
              return false;
            }
          }
          return true;
        }
        else if (columnIndex == cursor.getColumnIndex("DescriptionNext") || 
            columnIndex == cursor.getColumnIndex("Notes"))
        {
          if (cursor.isNull(columnIndex) || cursor.getString(columnIndex).isEmpty()) {
            view.setVisibility(View.GONE);
          }
          else {
            view.setVisibility(View.VISIBLE);
            // A non-empty value is made visible and then left to default binding to set its text.
            return false;
          }
          return true;
        }
        else if (columnIndex == cursor.getColumnIndex("BibleStudy"))
        {
          // Only a value of exactly 1 shows the Bible study marker. Any other value hides it.
          view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE : View.GONE);
          return true;
        }
        else return false;
      }
    });
    
    return result;
  }
  
  public void runQueryAsync(ShareMode mode, CharSequence title)
  {
    // Runs the export on a plain background thread so querying and writing the file stay off the
    // UI thread; the current publisher, selection and keyword are passed in when it starts.
    Thread t = new Thread(createLoadTask(
        publisher, mode, getActivity(), 
        (String)title, interestedId, selectedDate, selectedIndex, keyword));
    t.start();
  }
  
  /**
   * All inputs are captured as finals when the task is created, so later selection or keyword
   * changes do not affect an export already running.
   */
  private Runnable createLoadTask(
      final ReportHelper.PublisherArgs args, final ShareMode shareMode, final Activity context, 
      final String title, final long interestedId, final DateValue date, final int option, 
      final String keyword)
  {
    return new Runnable() {
      @Override
      public void run() 
      {
        ReportDao dao = new ReportDao(context, true, args);
        try 
        {
          String fileTitle = context.getString(R.string.service_report_title);
          final boolean isUsing12Hours = LanguagePreference.UseFormat12H(context);
          
          Cursor source = null;
          int requestCode = 0;
          Bitmap image = null;
          
          dao.open();
          if (interestedId != 0) 
          {
            // Export passes an empty search text, so a list filtered by setQuery is exported
            // without that filter.
            source = dao.queryReturnVisitsHistory(interestedId, "");
            requestCode = ReportHelper.requestCodeForContact(interestedId);
            image = InterestedDetailActivity.loadPhoto(interestedId, context);
          }
          else {
            source = dao.queryReturnVisits(date, option, keyword, "");
            // The request code comes from the publisher id, date and option, so each report
            // selection gets its own code.
            requestCode = ReportHelper.requestCodeForRecord(args.getId(), date, option);
          }
          
          // Column widths are relative factors; the Next columns have empty headers and sit to the
          // right of the current-visit columns.
          SheetBuilder sheet = new SheetBuilder(context, source);
          sheet.addColumn("Year", R.string.date, 1.5f);
          sheet.addColumn("Hour", R.string.hour, 1f);
          if (interestedId == 0) { // For top-level return visits only
            sheet.addColumn("FullName", R.string.full_name, 3f);
          }
          sheet.addColumn("Description", R.string.details, 6f);
          sheet.addColumn("Year" + "Next", R.string.empty, 1.5f);
          sheet.addColumn("Hour" + "Next", R.string.empty, 1f);
          sheet.addColumn("Description" + "Next", R.string.empty, 6f);
          sheet.addColumn("Notes", R.string.notes, 4f);
          
          // onRow and onCell compare their type argument with column indexes of the exported
          // cursor to decide which column they are handling.
          FileUtils.exportSheet(
              shareMode, source, sheet, null, new SheetListener() 
            {
                // Holds the indented cell created for the Description column. The DescriptionNext
                // branch and onCell both reuse it, so Description must be handled before them.
                private Cell cellToMerge;
                @Override
                public void onBegin(Worksheet worksheet, Cursor table, int columnCount, int rowCount, RowWriter defaultRow) {
                }
                @Override
                public void onRow(Worksheet worksheet, Cursor table, int type, RowInfo row, RowWriter writer) {
                  if (type == table.getColumnIndex("Description")) {
                    cellToMerge = worksheet.createCell();
                    cellToMerge.style = new CellStyle();
                    cellToMerge.style.indent = 1;
                    worksheet.rowAt(row.index).addCell(cellToMerge);
                  }
                  else if (type == table.getColumnIndex("Description" + "Next")) {
                    // Merges three rows in the writer's column, from row.index - 2 to row.index.
                    // For row.index 5 and writer.index 4, the call is mergeCells(3, 4, 5, 4).
                    worksheet.mergeCells(row.index - 2, writer.index, row.index, writer.index);
                    worksheet.rowAt(row.index).addCell(cellToMerge);
                  }
                }
                @Override
                public boolean onCell(Worksheet worksheet, Cursor table, int type, int index, RowWriter writer) 
                {
                  if (type == table.getColumnIndex("Description")) 
                  {
                    // Both description columns write into the shared cell, so both get the indent
                    // of 1.
                    writer.writeText(index, table.getString(type)).setCell(cellToMerge);
                    return true;
                  }
                  if (type == table.getColumnIndex("Description" + "Next")) 
                  {
                    writer.writeText(index, table.getString(type)).setCell(cellToMerge);
                    return true;
                  }
                  // A row whose _id is 0 is treated as a header, matching the list's month
                  // grouping. A null Year means the upcoming group.
                  if (type == table.getColumnIndex("Year") && table.getLong(table.getColumnIndex("_id")) == 0)
                  {
                    // A header row (_id 0) shows its month and year, or the upcoming title, as the list does.
                    writer.writeText(index, table.isNull(type) ? context.getString(R.string.upcoming_visits)
                        : new DateValue(table.getInt(type), table.getInt(table.getColumnIndex("Month")), 1).getMonthYearText(context));
                    return true;
                  }
                  if (type == table.getColumnIndex("Hour") || 
                      type == table.getColumnIndex("Hour" + "Next")) 
                  {
                    // Uses the 12-hour setting read at task start, the same rule the list binder
                    // applies.
                    writer.writeText(index, DateUtils.formatHour(table.getString(type), isUsing12Hours));
                    return true;
                  }
                  // Returning false leaves every other column to the exporter's own cell writing.
                  return false;
                }              
              },
              context, fileTitle, title, requestCode, 
              R.drawable.publish_icon, image, ReportHelper.getServiceReportsTitle(context));
        }
        catch (Exception ex) {
          // Any failure in querying or exporting is passed to ErrorReporter and not rethrown, so
          // the worker thread ends normally.
          ErrorReporter.report(ex, context);
        }
        finally {
          // Closes the database on both success and failure, after exportSheet has returned.
          dao.closeHelper();
        }
      }
    };
  }
  
  public void reloadLoader() 
  {
    refresh();
  }
  
  public void updateSelection(DateValue selectedDate, int selectedIndex)
  {
    // Skips work when neither index nor date changed. Otherwise it reloads the data and rebuilds
    // the adapter, so mode-dependent binder state is recreated.
    if (this.selectedIndex != selectedIndex || !this.selectedDate.isSameDate(selectedDate)) 
    {
      setSelection(selectedDate, selectedIndex);
      refresh();
      setListAdapter(buildAdapter());
    }
  }
  
  public void setKeyword(String value) {
    // Reloads only on an actual keyword change, compared with StringUtils.areEqual.
    if (!StringUtils.areEqual(this.keyword, value)) {
      this.keyword = value;
      reloadLoader();
    }
  }

  
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // The loader takes all query inputs from the args Bundle. Missing long and int keys read as 0,
    // a missing boolean as false, and missing strings as null.
    return new ReportLoader(context, publisher, args);
  }

  /**
   * Runs one of four queries on a background thread, checked in this priority: contact history,
   * service, day selection, general list. This mirrors the fragment's adapter modes.
   */
  public static final class ReportLoader extends CursorLoader
  {
    private Context context;
    private ReportHelper.PublisherArgs publisher;
    public long interestedId;
    public long serviceId;
    private boolean forSelection;
    private DateValue selectedDate;
    private int selectedIndex;
    private String keyword;
    private String searchText;
    
    public ReportLoader(Context context, ReportHelper.PublisherArgs args, Bundle arguments)
    {
      super(context);
      this.context = context;
      this.publisher = args;
      
      // These keys match the ones written in onSaveInstanceState and read in onCreate.
      interestedId = arguments.getLong("idInterested");
      serviceId = arguments.getLong("idService");
      forSelection = arguments.getBoolean("ForSelection");
      selectedDate = new DateValue(arguments);
      selectedIndex = arguments.getInt(ReportHelper.optionKey);
      keyword = arguments.getString(ListActionHandler.KEY_KEYWORD);
      searchText = arguments.getString(ListActionHandler.KEY_SEARCH_TEXT);
    }
    
    @Override
    public Cursor loadInBackground() 
    {
      ReportDao dao = new ReportDao(context, true, publisher);
      try {
        dao.open();
        
        Cursor c = null;
        if (interestedId != 0) {
          c = dao.queryReturnVisitsHistory(interestedId, searchText);
        }
        else if (serviceId != 0) {
          c = dao.queryReturnVisits(serviceId);
        }
        else if (forSelection) {
          c = dao.queryReturnVisitsForDay(selectedDate);
        }
        else {
          // Only the general list takes keyword, option index and search text into account.
          c = dao.queryReturnVisits(selectedDate, selectedIndex, keyword, searchText);
        }
        
        // Fills the cursor's window now, while the database is open (it is closed below).
        if (c != null) c.getCount();
        // The wrapper is returned in place of the raw cursor, and a null query result stays null.
        return c == null ? null : new CursorWrapper(c);
      }
      finally {
        // Runs after the return value is computed, so the database is closed on every path,
        // including a thrown query.
        dao.closeHelper();
      }
    }
  }
  
  /**
   * Public so code that configures the fragment can set the mode directly. Zero means no contact
   * or service is selected.
   */
  public long interestedId = 0;
  public long serviceId = 0;
  private boolean forSelection = false;
  private ReportHelper.PublisherArgs publisher;
  
  private DateValue selectedDate = null;
  private int selectedIndex;
  
  /**
   * Created in onCreate and unregistered in onDestroy. The binder uses it to load contact
   * thumbnails.
   */
  private ContactObserver observer;
  
  /**
   * Sets the publisher and selection without reloading; callers must trigger a refresh themselves.
   */
  public void setSelectionState(ReportHelper.PublisherArgs args, int selectedIndex, DateValue selectedDate)
  {
    this.publisher = args;
    setSelection(selectedDate, selectedIndex);
  }
  
  /**
   * Also restores the keyword, again without a reload.
   */
  public void restoreSelection(ReportHelper.PublisherArgs args, int selectedIndex, DateValue selectedDate, String keyword)
  {
    setSelectionState(args, selectedIndex, selectedDate);
    this.keyword = keyword;
  }
  
  @Override
  public void restoreState(Bundle savedInstanceState)
  {
    publisher = new ReportHelper.PublisherArgs(savedInstanceState);
    // The date is replaced only when the Bundle carries a "Day" key. Otherwise the current
    // selectedDate is kept, while publisher and index are always overwritten.
    if (savedInstanceState.containsKey("Day")) {
      selectedDate = new DateValue(savedInstanceState);
    }
    selectedIndex = savedInstanceState.getInt(ReportHelper.optionKey);
  }
  
  public void restoreState(ReportHelper.PublisherArgs args, Bundle savedInstanceState)
  {
    // Uses the current selectedDate as the fallback date.
    restoreStateWith(args, savedInstanceState, selectedDate);
  }
  
  public void restoreStateWith(ReportHelper.PublisherArgs args, Bundle savedInstanceState, DateValue defaultDate)
  {
    // Restores inherited state first, then applies args with whatever selectedIndex holds after
    // that call.
    restoreSavedState(savedInstanceState);
    setSelectionState(args, selectedIndex, defaultDate);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The observer must exist before onStart builds the adapter, because the binder calls it for
    // every row with a contact id.
    observer = new ContactObserver(context);
    
    // Without arguments the fields keep their current values, which are 0 and false unless set
    // beforehand.
    Bundle args = getArguments();
    if (args != null) {
      interestedId = args.getLong("idInterested", 0);
      serviceId = args.getLong("idService", 0);
      forSelection = args.getBoolean("ForSelection", false);
    }
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    // The adapter is built before arguments are applied, so mode fields set in onCreate decide the
    // layout and columns.
    setListAdapter(buildAdapter());
    applyArguments(arguments());
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Unregistering here pairs with the observer created in onCreate.
    observer.unregister();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    outState.putLong("idInterested", interestedId);
    outState.putLong("idService", serviceId);
    outState.putBoolean("ForSelection", forSelection);
    
    // publisher is written unconditionally, so it must be set before state is saved. The
    // restoreState overload reads it back through PublisherArgs.
    publisher.putInBundle(outState);
    if (selectedDate != null) {
      // Writes the date with an empty key prefix, and only when one is selected. A null date
      // leaves no date keys behind.
      selectedDate.saveTo(outState, "");
    }
    outState.putInt(ReportHelper.optionKey, selectedIndex);
  }
}
