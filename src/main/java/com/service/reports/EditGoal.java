/*
 * A compound view, inflated from edit_goal, that pairs a checkbox with a numeric hours field. The
 * two stay linked both ways: typing any text checks the box, and unchecking the box clears the
 * text. Every text change, including that clearing, calls the optional change listener. Values are
 * read back as a 0/1 check flag and a float.
 */
package com.service.reports;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.service.common.CommonUtils;
import com.service.common.widgets.EditTextNumber;

import util.StringUtils;

public class EditGoal extends RelativeLayout {
    private CheckBox checkBox;
    private EditTextNumber hoursInput;
    /**
     * Optional; null means text changes notify no one.
     */
    private EditGoal.OnChangeListener changeListener = null;


    public EditGoal(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.edit_goal, this, true);
        this.checkBox = findViewById(R.id.checkBox);
        this.hoursInput = findViewById(R.id.txtHours);

        // The caption attribute supplies the checkbox label.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditGoal);
        String text = a.getString(R.styleable.EditGoal_caption);
        a.recycle();

        this.checkBox.setText(text);

        this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    // Clearing the text fires afterTextChanged, which calls the listener; the
                    // empty text does not re-check the box.
                    hoursInput.setText(null);
                }
            }
        });

        this.hoursInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text, even "0", checks the box.
                if (editable.length() > 0) {
                    checkBox.setChecked(true);
                    checkBox.clearFocus();
                }

                if (changeListener != null) {
                    changeListener.onChanged(EditGoal.this);
                }
            }
        });


    }

    public boolean hasHours() {
        // True when the hours field has text, whatever the checkbox state.
        return !StringUtils.isEmptyText(hoursInput);
    }

    public boolean isCheckBoxChecked() {
        return checkBox.isChecked();
    }

    public void setValues(int check, float hours) {
        // The box is set before the text, so setValues(0, 2f) unchecks and clears first, then
        // writing "2.0" checks the box again through the watcher.
        this.checkBox.setChecked(CommonUtils.isOne(check));
        // Zero hours leaves the field empty; other values are written with String.valueOf, for
        // example 1.5f gives "1.5".
        if (hours == 0) {
            this.hoursInput.setText(null);
        } else {
            this.hoursInput.setText(String.valueOf(hours));
        }
    }

    public int getChecked() {
        return CommonUtils.checkBoxToInt(checkBox);
    }

    public float getHours() {
        return CommonUtils.getFloatValue(hoursInput);
    }

    public void setChecked(boolean value) {
        this.checkBox.setChecked(value);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * Long clicks go to the checkbox, not to this layout.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        this.checkBox.setOnLongClickListener(l);
    }

    public interface OnChangeListener {
        void onChanged(EditGoal editGoal);
    }
}
