/*
 * Deletes the service group held by its EntryConfirmListener when that delete choice is picked,
 * using its own short-lived ReportDao that is closed in finally; a group dialog opened from the
 * list reopens the list afterwards, even when the delete failed.
 */
package com.service.reports;

import android.content.DialogInterface;

import util.ErrorReporter;

class DeleteEntryListener implements DialogInterface.OnClickListener {
    private final EntryConfirmListener parent;

    DeleteEntryListener(EntryConfirmListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        ReportDao dbAdapter = new ReportDao(ReportEntryFragment.getHostActivity(parent.fragment), false);
        try {
            dbAdapter.open();
            dbAdapter.deleteServiceGroup(parent.id);

        } catch (Exception e) {
            ErrorReporter.showError(e, ReportEntryFragment.getHostActivity(parent.fragment));
        } finally {
            dbAdapter.closeHelper();

            if (parent.fromList) ReportEntryFragment.showEntryListDialogOf(parent.fragment);
        }
    }
}
