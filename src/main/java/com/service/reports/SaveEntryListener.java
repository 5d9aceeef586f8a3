/*
 * Reopens the group edit dialog for the same id and list origin, filled from what the user had
 * typed, selected and checked, so leaving the confirmation this way keeps unsaved edits.
 */
package com.service.reports;

import android.content.DialogInterface;

import com.service.common.CommonUtils;

class SaveEntryListener implements DialogInterface.OnClickListener {
    private final EntryConfirmListener parent;

    SaveEntryListener(EntryConfirmListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String message = parent.nameText.getText().toString();
        int option = ReportEntryFragment.getSelectedOption(parent.fragment, parent.optionGroup.getCheckedRadioButtonId());
        ReportEntryFragment.showEntryDialogOf(parent.fragment, parent.id, message, option,
                CommonUtils.checkBoxToInt(parent.checkBox), parent.fromList);
    }
}
