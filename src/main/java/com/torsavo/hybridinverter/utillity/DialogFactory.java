/*
 * Builds and shows modal text-input dialogs. The two named helpers fix the title, message and
 * confirm label from string resources and pass them to showDialog, which wraps a single EditText
 * in an AlertDialog. Only the positive button reports back, handing the typed text to
 * OnConfirmCallback; cancelling or dismissing calls nothing.
 */
package com.torsavo.hybridinverter.utillity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.torsavo.hybridinverterlib.R;

/**
 * Dialog Factory
 */

public class DialogFactory {
    public enum InputType{
        NORMAL,NUMBER
    }

    public interface OnConfirmCallback{
        public void onConfirm(String txt);
    }

    public static void showNameEditDialog(Context context, OnConfirmCallback callback) {
        showDialog(context, R.string.name_dialog_title, R.string.name_dialog_message, R.string.dialog_confirm, InputType.NORMAL, callback);
    }

    public static void showCodeEditDialog(Context context, OnConfirmCallback callback) {
        showDialog(context, R.string.code_dialog_title, R.string.code_dialog_message, R.string.dialog_confirm, InputType.NUMBER, callback);
    }

    public static void showDialog(Context context, int title, int message, int button,InputType inputType,final OnConfirmCallback callback) {
        final EditText editText = new EditText(context);
        editText.requestFocus();
        // Only NUMBER changes the input type, to digits; NORMAL keeps the EditText default.
        switch (inputType){
            case NUMBER:
                editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                break;
        }
        AlertDialog.Builder inputDialog =
                new AlertDialog.Builder(context);
        inputDialog.setTitle(title).setMessage(message)
        .setView(editText)
        .setCancelable(true)
        .setPositiveButton(button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String txt = editText.getText().toString();
                        // The text is passed on untrimmed and unchecked, so an empty string
                        // reaches the callback if nothing was typed.
                        callback.onConfirm(txt);
                    }
                }).setNegativeButton(R.string.dialog_cancel,null);
        inputDialog.show();
        // Focus is requested again after show(), once the EditText sits inside the displayed
        // dialog.
        editText.requestFocus();
    }

}
