/*
 * Creates or edits an interested person's record. The form is filled from saved instance state,
 * from the argument bundle for an existing record, or left mostly blank for a new one. A
 * background loader reads every interested group into the group spinner, and onGroupsLoaded
 * selects the row whose id equals groupId. hasChanges compares the fields against the arguments,
 * save inserts or updates through a ReportDao opened on first use, and returnResult sends the id,
 * full name and favorite flag back to the host activity and finishes it. The host activity must
 * implement InterestedDetailSave, because onAttach casts it to that type.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import ui.DetailFragment;

import com.service.common.CommonUtils;
import com.service.common.widgets.ButtonContact;
import com.service.placepicker.EditTextPlace;

import util.ErrorReporter;
import util.StringUtils;

public class InterestedEditFragment extends DetailFragment implements LoaderManager.LoaderCallbacks
{

    /**
     * Produces the cursor of all interested groups on a background thread; the bundle passed to
     * the constructor is not stored.
     */
    public static final class GroupCursorLoader extends AsyncTaskLoader<Cursor>
    {

        private ReportDao groups;

        @Override
        public Cursor loadInBackground()
        {
            Cursor cursor = groups.getInterestedGroupsAll();
            if (cursor != null)
            {
                // Reads the row count on the background thread, so the cursor's query runs here
                // before the cursor is handed to the main thread.
                cursor.getCount();
            }
            return cursor;
        }

        public GroupCursorLoader(Context context, ReportDao groups, Bundle bundle)
        {
            super(context);
            this.groups = groups;
        }

        @Override
        protected void onStartLoading()
        {
            // Starts a fresh load each time the loader starts, because no earlier result is cached
            // and delivered instead.
            forceLoad();
        }
    }

    /**
     * Id of the group to select once the groups cursor arrives; 0 means no group, and
     * onGroupsLoaded then clears the selection.
     */
    private long groupId;
    private CheckBox disabledCheck;
    private CheckBox studentCheck;
    private SimpleCursorAdapter groupAdapter;
    private EditText firstNameField;
    private EditText lastNameField;
    private ButtonContact contactButton;
    private EditText phoneMobileField;
    private EditText phoneHomeField;
    private EditText phoneWorkField;
    private EditText emailField;
    private EditTextPlace addressField;
    private EditText notesField;
    private Spinner groupSpinner;
    /**
     * Owning activity, set in onAttach and cleared in onDetach; save and returnResult also read
     * its favorite flag.
     */
    private InterestedDetailSave host;
    /**
     * Opened on first use by getContactsRepo and closed and cleared in onDestroyView.
     */
    private ReportDao contactsRepo;


    public InterestedEditFragment()
    {
        groupId = 0L;
    }

    public void clearContact()
    {
        contactButton.setEmpty();
    }

    /**
     * Clears the selection so the add-group entry does not stay chosen; once the dialog creates a
     * group, createGroup selects it.
     */
    private void addGroup()
    {
        CommonUtils.showNewGroupDialog(host);
        groupSpinner.setSelection(-1);
    }

    public void setupGroupSpinner()
    {
        try
        {
            groupAdapter = CommonUtils.createNameSpinnerAdapter(context, null);
            groupSpinner.setAdapter(groupAdapter);
            groupSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView adapterview, View view, int pos, long spinnerItemId)
                {
                    // -2 is the entry for adding a new group
                    if (spinnerItemId == -2L)
                    {
                        addGroup();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView adapterview)
                {
                }
            });
            // The fragment receives its own loader callbacks, and createGroup reuses this
            // reference to reload loader id 0.
            loaderCallbacks = this;
            host.getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
        } catch (Exception exception)
        {
            // Setup errors are reported instead of thrown, so onCreateView still returns its view.
            ErrorReporter.report(exception, context);
        }
    }

    private String getFullName()
    {
        return CommonUtils.buildFullName(context, firstNameField, lastNameField);
    }

    public boolean hasChanges()
    {
        // Each check compares a widget with the value stored under its key in args, and the chain
        // stops at the first difference.
        return CommonUtils.isEditTextChanged(firstNameField, "FirstName", args)
                || CommonUtils.isEditTextChanged(lastNameField, "LastName", args)
                || contactButton.isChanged(args)
                || CommonUtils.checkboxChanged(disabledCheck, "Disabled", args)
                || CommonUtils.isSpinnerChanged(groupSpinner, "idGroup", args)
                || CommonUtils.checkboxChanged(studentCheck, "Student", args)
                || CommonUtils.isEditTextChanged(phoneMobileField, "PhoneMobile", args)
                || CommonUtils.isEditTextChanged(phoneHomeField, "PhoneHome", args)
                || CommonUtils.isEditTextChanged(phoneWorkField, "PhoneWork", args)
                || CommonUtils.isEditTextChanged(emailField, "Email", args)
                || addressField.isChanged(args)
                || CommonUtils.isEditTextChanged(notesField, "Notes", args);
    }

    @Override
    protected void refreshData()
    {
    }

    public void pickContact()
    {
        contactButton.pick();
    }

    public void onContactPicked(int resultCode, Intent intent)
    {
        contactButton.onActivityResult(resultCode, intent);
    }

    public void onAddressResult(int resultCode, Intent intent)
    {
        addressField.onActivityResult(resultCode, intent);
    }

    /**
     * Returns false when the first name is empty, when an insert returns -1, or when any exception
     * is reported. For a new record the inserted id is stored in recordId, which returnResult
     * later sends back.
     */
    public boolean save()
    {
        long newId;
        try
        {
            if (validateFirstName())
            {
                if (isNewRecord())
                {
                    newId = getContactsRepo().insertInterested(
                            firstNameField.getText().toString(),
                            lastNameField.getText().toString(),
                            contactButton.getContactUri(),
                            contactButton.getThumbnailUri(),
                            Long.valueOf(CommonUtils.getSpinnerSelectedId(groupSpinner)),
                            Integer.valueOf(CommonUtils.booleanToInt(studentCheck.isChecked())),
                            Integer.valueOf(CommonUtils.booleanToInt(host.favorite)),
                            Integer.valueOf(CommonUtils.booleanToInt(disabledCheck.isChecked())),
                            phoneMobileField.getText().toString(),
                            phoneHomeField.getText().toString(),
                            phoneWorkField.getText().toString(),
                            emailField.getText().toString(),
                            addressField,
                            notesField.getText().toString());
                    recordId = newId;

                    // The insert signals failure with -1, so any other id counts as success.
                    return newId != -1L;
                }
                
                else
                {
                    return getContactsRepo().updateInterested(
                            recordId,
                            firstNameField.getText().toString(),
                            lastNameField.getText().toString(),
                            contactButton.getContactUri(),
                            contactButton.getThumbnailUri(),
                            CommonUtils.getSpinnerSelectedId(groupSpinner),
                            CommonUtils.checkBoxToInt(studentCheck),
                            CommonUtils.booleanToInt(host.favorite),
                            CommonUtils.checkBoxToInt(disabledCheck),
                            phoneMobileField.getText().toString(),
                            phoneHomeField.getText().toString(),
                            phoneWorkField.getText().toString(),
                            emailField.getText().toString(),
                            addressField,
                            notesField.getText().toString());
                }
            }
        } catch (Exception e)
        {
            ErrorReporter.report(e, context);
        }    
        return false;
    }

    public boolean validateFirstName()
    {
        return CommonUtils.validateRequiredFocus(firstNameField, context, true);
    }

    /**
     * Finds the id of a group that was just created, using its name. The groups are then reloaded
     * on loader 0, so onGroupsLoaded can select that id in the refreshed list.
     */
    public long createGroup(String name)
    {
        groupId = getContactsRepo().findInterestedGroupId(name);
        CommonUtils.startActivityLoaderWithLoad(host, 0, null, loaderCallbacks, false);
        return groupId;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement InterestedDetailSave.
        host = (InterestedDetailSave) activity;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        onGroupsLoaded(loader, (Cursor) data);
    }

    public void onGroupsLoaded(Loader loader, Cursor cursor)
    {
    	 // Only loader 0 supplies the group spinner.
    	 if (loader.getId() != 0)
             return;
    	 groupAdapter.swapCursor(cursor);
    	 // Compares each row's _id with groupId. For example, with groupId 7 and rows 3, 7, 9 the
    	 // loop stops at position 1 and selects it. If no row matches, no selection call is made.
    	 if (groupId != 0L && cursor != null && cursor.moveToFirst())
         {
             do
             {
                 if (groupId == cursor.getLong(cursor.getColumnIndexOrThrow("_id")))
                 {
                     groupSpinner.setSelection(cursor.getPosition());
                     break;
                 }
             } while (cursor.moveToNext());
         } else
         {
             // Reached when no group was requested or the cursor has no rows.
             groupSpinner.setSelection(-1);
         }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle)
    {
        return new GroupCursorLoader(context, getContactsRepo(), bundle);
    }

    /**
     * Reports recordId, so it is meant to run after save has set or kept the record id.
     */
    public void returnResult()
    {
    	 Intent intent = host.getResultIntent();
         intent.putExtra("_id", recordId);
         intent.putExtra("FullName", getFullName());
         intent.putExtra("Favorite", CommonUtils.booleanToInt(host.favorite));
         host.setResult(Activity.RESULT_OK, intent);
         host.finish();
    }

    private ReportDao getContactsRepo()
    {
        // Needs context and publisherArgs, which onCreate sets, so it cannot run before onCreate.
        if (contactsRepo == null)
        {
            contactsRepo = new ReportDao(context, false, publisherArgs);
            contactsRepo.open();
        }
        return contactsRepo;
    }

    private LoaderManager.LoaderCallbacks loaderCallbacks;
    private ReportHelper.PublisherArgs publisherArgs;
    private Bundle args;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // context is inherited from DetailFragment. It, args and publisherArgs must be set here,
        // because onCreateView and getContactsRepo read them.
        context = getActivity();
        args = getArguments();
        publisherArgs = new ReportHelper.PublisherArgs(args);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_interested_edit, container, false);
        firstNameField = view.findViewById(R.id.interested_first_name);
        lastNameField = view.findViewById(R.id.interested_last_name);
        contactButton = view.findViewById(R.id.interested_contact);
        groupSpinner = view.findViewById(R.id.interested_group);
        disabledCheck = view.findViewById(R.id.interested_disabled);
        studentCheck = view.findViewById(R.id.interested_student);
        phoneMobileField = view.findViewById(R.id.interested_phone_mobile);
        phoneHomeField = view.findViewById(R.id.interested_phone_home);
        phoneWorkField = view.findViewById(R.id.interested_phone_work);
        emailField = view.findViewById(R.id.interested_email);
        addressField = view.findViewById(R.id.interested_place);
        notesField = view.findViewById(R.id.interested_notes);
        // When the chosen contact changes, names are copied. For each phone and email, a value in
        // before overwrites the field. If before has no value, any non-empty typed text is copied
        // into after instead, so the field keeps it.
        contactButton.setup(host, new ButtonContact.OnContactChangedListener() {

            @Override
            public void onContactChanged(ButtonContact.ContactInfo before, ButtonContact.ContactInfo after)
            {
                ButtonContact.copyNames(before, after, firstNameField, lastNameField);
                if (before.phoneMobile != null)
                    phoneMobileField.setText(before.phoneMobile);
                else
                if (!StringUtils.isEmpty(phoneMobileField))
                    after.phoneMobile = phoneMobileField.getText().toString();
                if (before.phoneHome != null)
                    phoneHomeField.setText(before.phoneHome);
                else
                if (!StringUtils.isEmpty(phoneHomeField))
                    after.phoneHome = phoneHomeField.getText().toString();
                if (before.phoneWork != null)
                    phoneWorkField.setText(before.phoneWork);
                else
                if (!StringUtils.isEmpty(phoneWorkField))
                    after.phoneWork = phoneWorkField.getText().toString();
                if (before.email != null)
                    emailField.setText(before.email);
                else
                if (!StringUtils.isEmpty(emailField))
                    after.email = emailField.getText().toString();

                addressField.applyContact(before, after);
            }
        });
        studentCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The action bar title follows the student checkbox.
                host.getSupportActionBar().setTitle(isChecked ? R.string.title_student_edit : R.string.title_interested_edit);
            }

        });
        // After recreation only the group id, address and contact are restored here, and the other
        // views are left to their own saved state. Arguments with an _id fill an existing record.
        // Otherwise a new record starts empty, with an optional group, student flag and first
        // name.
        if (savedInstanceState != null)
        {
            restoreGroupId(savedInstanceState);
            addressField.restoreState(savedInstanceState);
            
            contactButton.restoreState(savedInstanceState);
        } else
        if (args.containsKey("_id"))
        {
            restoreGroupId(args);
            contactButton.setContact(args.getString("IdContact"), args.getString("thumbnailUri"));
            firstNameField.setText(args.getString("FirstName"));
            lastNameField.setText(args.getString("LastName"));
            disabledCheck.setChecked(CommonUtils.isOne(args.getInt("Disabled")));
            studentCheck.setChecked(CommonUtils.isOne(args.getInt("Student")));
            groupId = args.getLong("idGroup");
            phoneMobileField.setText(args.getString("PhoneMobile"));
            phoneHomeField.setText(args.getString("PhoneHome"));
            phoneWorkField.setText(args.getString("PhoneWork"));
            emailField.setText(args.getString("Email"));
            addressField.setText(args);
            notesField.setText(args.getString("Notes"));
            CommonUtils.setSoftInputAdjustResize(host);
        } else
        {
            contactButton.setEmpty();
            groupId = args.getLong("idGroup");
            // Any Student key makes a new record a favorite, whatever its value; without that key
            // favorite is false.
            if (args.containsKey("Student"))
            {
                studentCheck.setChecked(CommonUtils.isOne(args.getInt("Student")));
                host.favorite = true;
            } else
            {
            	host.favorite = false;
            }
            if (args.containsKey("FirstName"))
            	firstNameField.setText(args.getString("FirstName"));
        }
        
        // Runs after groupId is set, so the first load can select that group.
        setupGroupSpinner();
        
        // A new record cannot be marked disabled, and its student checkbox is hidden.
        if (isNewRecord())
        {
            disabledCheck.setEnabled(false);
            studentCheck.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Closes the DAO and drops loader 0 together with the view, so a recreated view opens a
        // new DAO and starts a new load.
        if (contactsRepo != null) {
            contactsRepo.closeHelper();
            contactsRepo = null;
        }
        host.getSupportLoaderManager().destroyLoader(0);
        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // Detaches the reset cursor from the adapter so the spinner no longer reads it.
        groupAdapter.swapCursor(null);
    }

    private void restoreGroupId(Bundle state) {
        groupId = state.getLong("idGroup");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        host = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the spinner's current selection instead of groupId, so a group the user picked is
        // restored after recreation.
        outState.putLong("idGroup", CommonUtils.getSpinnerSelectedId(groupSpinner));
        addressField.saveState(outState);
        contactButton.saveState(outState);
    }

}
