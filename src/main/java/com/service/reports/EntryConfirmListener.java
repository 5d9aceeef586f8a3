/*
 * Carries the state of an open group edit dialog into a confirmation dialog raised by that
 * dialog's delete button: its fragment, shown name, group id, list origin and input widgets. One
 * choice of the confirmation goes to DeleteEntryListener. The other goes to SaveEntryListener,
 * which reopens the edit dialog from these fields.
 */
package com.service.reports;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.service.common.CommonUtils;

import util.StringUtils;

class EntryConfirmListener implements DialogInterface.OnClickListener {
    final ReportEntryFragment fragment;
    final String message;
    final long id;
    final boolean fromList;
    final EditText nameText;
    final RadioGroup optionGroup;
    final CheckBox checkBox;

    EntryConfirmListener(ReportEntryFragment fragment, String message, long id, boolean fromList, EditText nameText, RadioGroup optionGroup, CheckBox checkBox) {
        this.fragment = fragment;
        this.message = message;
        this.id = id;
        this.fromList = fromList;
        this.nameText = nameText;
        this.optionGroup = optionGroup;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both choices share this one instance, so they read the widgets as the user left them.
        CommonUtils.showTwoButtonDialog(fragment.context, message,
                StringUtils.joinResources(fragment.context,
                        R.string.reportDeleteGroupHint, R.string.ctrl_deleteGroupRecords, R.string.ctrl_deleteGroup,
                        R.string.ctrl_cancel), new DeleteEntryListener(this),
                new SaveEntryListener(this));
    }
}
