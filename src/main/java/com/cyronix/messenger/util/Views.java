package com.cyronix.messenger.util;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.util.function.Consumer;

/** Small view helpers shared by the screens. */
public final class Views {
    private Views() {
    }

    /** Density-independent pixels to pixels, rounded. */
    public static int dp(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** Keeps the text on one line, shrinking it (down to 10 sp) when it does not fit. */
    public static void fitOneLine(TextView view) {
        view.setMaxLines(1);
        float sp = view.getTextSize() / view.getResources().getDisplayMetrics().scaledDensity;
        int max = Math.max(11, Math.round(sp));
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view, 10, max, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    /** An editable field, or one that reads like plain text: no focus, no cursor, no underline. */
    public static void setEditable(EditText edit, boolean editable) {
        edit.setFocusable(editable);
        edit.setFocusableInTouchMode(editable);
        edit.setCursorVisible(editable);
        edit.setLongClickable(editable);
        edit.setClickable(editable);
        if (editable) {
            if (edit.getInputType() == InputType.TYPE_NULL) edit.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            edit.setBackground(null);
            edit.setKeyListener(null);
        }
    }

    /** A TextWatcher that hands over the whole text after each change. */
    public static TextWatcher watcher(Consumer<String> changed) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override public void afterTextChanged(Editable s) {
                changed.accept(s.toString());
            }
        };
    }

    /** Opens the keyboard for a field that has (or is about to get) focus. */
    public static void showKeyboard(View field) {
        field.requestFocus();
        InputMethodManager imm = field.getContext().getSystemService(InputMethodManager.class);
        if (imm != null) imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }
}
