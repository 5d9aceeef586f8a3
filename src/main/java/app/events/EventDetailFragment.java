/*
 * Displays one stored event, loaded by item id into a Bundle, and offers two ways to send it
 * elsewhere. onCreateView binds the text views and reads the hour-format preference. refreshViews
 * then loads the bundle, fills each view and hides those whose value is empty. shareEvent and
 * exportEvent pass that same bundle to the static helpers, which either share a labelled text
 * summary or build an .ics calendar event for the next visit, so both act on whatever the last
 * refresh loaded.
 */
package app.events;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.InfoDialogBuilder;
import com.service.common.preferences.LanguagePreference;
import com.service.reports.R;
import com.service.reports.ReportHelper;
import com.service.reports.ReturnVisitEditFragment;
import files.FileUtils;
import support.BaseFragment;
import util.ErrorReporter;
import util.StringUtils;

public class EventDetailFragment extends BaseFragment
{
  private View notesContainer;
  private TextView notesView;
  private TextView remindView;
  private TextView hourNextView;
  private TextView titleNextView;
  private TextView hourView;
  private TextView titleView;
  private TextView descriptionNextView;
  private View nextSeparatorView;
  private TextView descriptionView;
  /**
   * Read once in onCreateView from the language preference; it decides how Hour and HourNext are
   * formatted.
   */
  private boolean use12HourFormat;

  /**
   * Builds a label/value summary from the bundle and hands it to share; the interested name is
   * looked up from the idInterested long.
   */
  public static void showEventInfoDialog(Context context, FileUtils.ShareMode shareMode, String title, Bundle bundle)
  {
    String interestedName = ReportHelper.loadInterestedName(bundle.getLong("idInterested"), context);
    InfoDialogBuilder infoBuilder = new InfoDialogBuilder(context);
    infoBuilder.setLabel(R.string.return_visit);
    infoBuilder.setValue(interestedName);
    String description = bundle.getString("Description");
    infoBuilder.setLabel(R.string.label_description);
    infoBuilder.setValue(description);
    infoBuilder.setBundle(bundle);
    infoBuilder.setHour(bundle.getString("Hour"));
    String descriptionNext = bundle.getString("DescriptionNext");
    DateUtils.DateValue dateNext = new DateUtils.DateValue(bundle, "Next");
    // The next-visit block is added when there is a next description or a next date; an HourNext
    // with neither of them is left out.
    if ((!StringUtils.isEmpty(descriptionNext)) || (!dateNext.isEmpty()))
    {
      infoBuilder.setLabel(R.string.label_next_visit);
      infoBuilder.setValue(descriptionNext);
      infoBuilder.setDate(dateNext);
      infoBuilder.setHour(bundle.getString("HourNext"));
    }
    infoBuilder.setNotes(bundle.getString("Notes"));
    infoBuilder.share(shareMode, title);
  }

  public static void exportToCalendar(Activity activity, FileUtils.ShareMode shareMode, Bundle bundle)
  {
    String interestedName = ReportHelper.loadInterestedName(bundle.getLong("idInterested"), activity);
    DateUtils.DateValue dateNext = new DateUtils.DateValue(bundle, "Next");
    // A calendar event needs a date, so without a Next date nothing is exported and an error
    // message is shown instead.
    if (!dateNext.isEmpty())
    {
      InfoDialogBuilder infoBuilder = new InfoDialogBuilder(activity);
      String description = bundle.getString("Description");
      String descriptionNext = bundle.getString("DescriptionNext");
      // Newlines become HTML line breaks because the text goes into an HTML description; the
      // next-visit text comes first, followed by the earlier description wrapped in its format
      // string.
      if (!StringUtils.isEmpty(descriptionNext))
        infoBuilder.appendText(descriptionNext.replace("\n", "<br></br>"));
      if (!StringUtils.isEmpty(description))
        infoBuilder.appendHtml(StringUtils.format(activity, R.string.format_previous_description, description.replace("\n", "<br></br>")));
      DateUtils.EventBuilder eventBuilder = new DateUtils.EventBuilder();
      eventBuilder.setEvent(bundle.getLong("_id"), 0, dateNext, bundle.getString("HourNext")).setTitle(bundle.getString("FullName")).setDescription(infoBuilder.toString());
      // The .ics file is shared under the interested name, with a request code derived from the
      // same _id used for the event.
      FileUtils.shareFile(shareMode, eventBuilder.createIcsFile(activity), activity, interestedName, activity.getString(R.string.ics_share_text), ReportHelper.requestCodeForPlacement(bundle.getLong("_id")), R.drawable.ic_event_share, null, "ics", ReportHelper.getServiceReportsTitle(activity));
    }
    else
    {
      ErrorReporter.showMessage(activity, R.string.error_no_next_date);
    }
  }

  @Override
  protected void refreshViews()
  {
    // A missing reminder yields an empty Bundle, so every lookup below returns null or 0 and each
    // section shows empty or hidden instead of failing.
    if ((this.arguments = ReportHelper.loadReminderBundle(this.itemId, this.context)) == null)
      this.arguments = new Bundle();
    DateUtils.DateValue date = new DateUtils.DateValue(this.arguments);
    if (date.isEmpty())
    {
      this.titleView.setText("");
    }
    else
    {
      this.titleView.setText(StringUtils.format(this.context, R.string.format_date, date.getDayName(this.context).concat("  ").concat(date.getDateText(this.context))));
    }
    String hour = this.arguments.getString("Hour");
    if (StringUtils.isEmpty(hour))
    {
      this.hourView.setText("");
      this.hourView.setVisibility(View.GONE);
    }
    else
    {
      this.hourView.setText(StringUtils.format(this.context, R.string.format_hour, DateUtils.formatHour(hour, this.use12HourFormat)));
      this.hourView.setVisibility(View.VISIBLE);
    }
    String description = this.arguments.getString("Description");
    if (StringUtils.isEmpty(description))
    {
      this.descriptionView.setVisibility(View.GONE);
    }
    else
    {
      this.descriptionView.setVisibility(View.VISIBLE);
      this.descriptionView.setText(description);
    }
    String descriptionNext = this.arguments.getString("DescriptionNext");
    // hasNext becomes true when any of the next description, next date or next hour is present,
    // and the separator at the end is shown only then.
    boolean hasNext;
    if (StringUtils.isEmpty(descriptionNext))
    {
      this.descriptionNextView.setVisibility(View.GONE);
      hasNext = false;
    }
    else
    {
      this.descriptionNextView.setVisibility(View.VISIBLE);
      this.descriptionNextView.setText(descriptionNext);
      hasNext = true;
    }
    DateUtils.DateValue dateNext = new DateUtils.DateValue(this.arguments, "Next");
    if (dateNext.isEmpty())
    {
      this.titleNextView.setVisibility(View.GONE);
    }
    else
    {
      this.titleNextView.setVisibility(View.VISIBLE);
      this.titleNextView.setText(StringUtils.format(this.context, R.string.format_date, dateNext.getDayName(this.context).concat("  ").concat(dateNext.getDateText(this.context))));
      hasNext = true;
    }
    String hourNext = this.arguments.getString("HourNext");
    if (StringUtils.isEmpty(hourNext))
    {
      this.hourNextView.setVisibility(View.GONE);
    }
    else
    {
      this.hourNextView.setVisibility(View.VISIBLE);
      this.hourNextView.setText(StringUtils.format(this.context, R.string.format_hour, DateUtils.formatHour(hourNext, this.use12HourFormat)));
      hasNext = true;
    }
    this.nextSeparatorView.setVisibility(hasNext ? View.VISIBLE : View.GONE);
    int remind = this.arguments.getInt("Remind");
    // Remind is a bit mask, and 0 means no reminder at all.
    if (remind == 0)
    {
      this.remindView.setText(R.string.reminder_none);
    }
    else
    {
      StringBuilder remindText = new StringBuilder();
      // each set bit of the remind mask adds one reminder line
      for (int bit = 0; bit < 8; bit++)
      {
        // OR-ing in 2^bit leaves the mask unchanged only when that bit is already set; for
        // example, remind 5 (binary 101) passes for bits 0 and 2, giving two lines.
        if (((int) Math.pow(2.0D, bit) | remind) == remind)
        {
          int dayHours = ReturnVisitEditFragment.getDayHours(bit);
          remindText.append("\n");
          remindText.append(ReturnVisitEditFragment.hoursLabelText(this.context, dayHours));
        }
      }
      // Each line was prefixed with a newline, so dropping the first character removes the leading
      // one.
      this.remindView.setText(remindText.substring(1));
    }
    // setTextOrHide reports whether notes were shown, and the surrounding container follows that
    // result.
    boolean hasNotes = CommonUtils.setTextOrHide(this.notesView, this.arguments.getString("Notes"));
    this.notesContainer.setVisibility(hasNotes ? View.VISIBLE : View.GONE);
  }

  public void shareEvent(FileUtils.ShareMode shareMode, String title)
  {
    showEventInfoDialog(this.context, shareMode, title, this.arguments);
  }

  public void exportEvent(Activity activity)
  {
    // This always uses Export mode, whereas shareEvent lets the caller pick the mode.
    exportToCalendar(activity, FileUtils.ShareMode.Export, this.arguments);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.event_detail_fragment, container, false);
    this.descriptionView = view.findViewById(R.id.event_description);
    this.titleView = view.findViewById(R.id.event_date);
    this.hourView = view.findViewById(R.id.event_hour);
    this.nextSeparatorView = view.findViewById(R.id.event_next_separator);
    this.descriptionNextView = view.findViewById(R.id.event_description_next);
    this.titleNextView = view.findViewById(R.id.event_date_next);
    this.hourNextView = view.findViewById(R.id.event_hour_next);
    this.remindView = view.findViewById(R.id.event_remind);
    this.notesContainer = view.findViewById(R.id.event_notes_container);
    this.notesView = view.findViewById(R.id.event_notes);
    // The views and the 12-hour flag must be set before refreshViews runs, since it writes to
    // every view and formats hours with the flag.
    this.use12HourFormat = LanguagePreference.UseFormat12H(this.context);
    refreshViews();
    return view;
  }
}
