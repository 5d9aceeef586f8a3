/*
 * Hosts a single ReturnVisitEditFragment for creating or editing a return visit and supplies its
 * save and cancel menu. A launch intent without an _id extra is titled as a new visit. Saving,
 * from the menu or once permission 1928 is granted, is delegated to the fragment's onSaveClicked.
 * Back and cancel go through handleBackPressed, which asks before discarding changes the fragment
 * reports. Results from screens started with request codes 1 and 2 are passed to the fragment or
 * close this screen.
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.service.common.CommonUtils;

public class ReturnVisitDetailSave extends AppCompatActivity {
    private ReturnVisitEditFragment mRecord;

    @Override
    public void onCreate(Bundle bundle) {
        // Missing extras become an empty Bundle, so the _id check and the fragment arguments never
        // see null.
        final Bundle extras;
        Bundle arguments = getIntent().getExtras();

        if (arguments == null) {
            extras = new Bundle();
        } else {
            extras = arguments;
        }

        super.onCreate(bundle);
        CommonUtils.setGroupTitleRes(this, R.layout.activity_return_visit, R.string.return_visit, false);

        final View fabContainer = findViewById(R.id.fab);
        fabContainer.setVisibility(View.GONE);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();

        // After recreation the fragment manager already holds the restored fragment, so it is
        // reused instead of a second one being added.
        if (!fragmentManager.getFragments().isEmpty()) {
            mRecord = (ReturnVisitEditFragment) fragmentManager.getFragments().get(0);
        } else {
            mRecord = new ReturnVisitEditFragment();
            mRecord.setArguments(extras);
            ft.add(R.id.pager, mRecord);
        }

        // Committed even when nothing was added.
        ft.commit();

        if (!extras.containsKey("_id")) {
            getSupportActionBar().setTitle(R.string.return_visit_new);
        } else {
            getSupportActionBar().setTitle(getString(R.string.edit_item, ""));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.return_visit_save, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.save_button:
                saveRecord();
                return true;

            case R.id.cancel_edit:
                handleBackPressed();
                return true;
        }

        return false;
    }

    private void finishWithResult() {
        // The result is set to cancelled unless the fragment's resultCode is RESULT_OK; any result
        // set elsewhere is left as it is.
        if (mRecord == null || mRecord.resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    // Asks before discarding unsaved changes; returns false while the dialog is shown
    private boolean handleBackPressed() {
        if (mRecord != null && mRecord.hasChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle(getTitle())
                    .setIcon(CommonUtils.getDialogIcon(this))
                    .setMessage(R.string.discard_changes)
                    .setPositiveButton(R.string.dialog_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finishWithResult();
                                }
                            })
                    .setNegativeButton(R.string.dialog_no, null)
                    .show();

            return false;
        }

        finishWithResult();
        return true;
    }

    private void saveRecord() {
        if (mRecord != null) {
            mRecord.onSaveClicked();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back goes through the discard check, and its return value becomes whether the
                // key was handled.
                return handleBackPressed();
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK with codes 1 or 2, the data goes to the fragment, or the screen closes if
        // there is no data. On any other result, only code 2 closes the screen.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 1:
                    case 2:
                        if (data != null) {
                            if (mRecord != null) {
                                mRecord.handleActivityResult(data);
                            }
                        } else {
                            finishWithResult();
                        }
                        break;
                }
                break;

            default:
                if (requestCode == 2) {
                    finishWithResult();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1928 retries the save once granted; a denial does nothing here.
        if (CommonUtils.checkPermissionResult(this, requestCode, grantResults)) {
            switch (requestCode) {
                case 1928:
                    saveRecord();
                    break;
            }
        }
    }
}
