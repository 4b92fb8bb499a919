/*
 * Dialog fragment configured through static fields that the create factories, setMode and
 * setRequestCode write before show, and that onCreateDialog reads when it builds the dialog.
 * Because the fields are static, every instance shares one setup at a time; dismiss resets them
 * all. Only the message travels in the fragment's arguments. onCreateDialog picks the layout in
 * this order: loader, edit text, one button when there is no negative label, otherwise two
 * buttons.
 */
package com.dorronia.support;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorronia.pro.R;

public class MessageDialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * The factories only ever set these flags and never clear them; only dismiss does, so a flag
     * set earlier carries into the next factory unless a dismiss came between.
     */
    private static boolean showLoader = false;
    /**
     * A null negativeText selects the single-button variants.
     */
    private static String positiveText = null;
    private static String negativeText = null;
    private static boolean showEditText = false;
    /**
     * In edit-text mode, replaces the hint with the NUM_OF_COINS_TO_SELL string and keeps the
     * layout's input type.
     */
    private static boolean sellCoins = false;
    /**
     * Read through getRequestCode; dismiss resets it to 0.
     */
    private static int requestCode = 0;
    /**
     * Only the value 5 changes the build, and only in edit-text mode.
     */
    private static int mode = 0;

    public static int getRequestCode() {
        return requestCode;
    }

    /**
     * Sets the positive label to OK and leaves negativeText alone; right after a dismiss it is
     * null, which gives the one-button layout.
     */
    public static MessageDialogFragment createMessage(String message) {
        MessageDialogFragment frag = new MessageDialogFragment();
        positiveText = "OK";
        Bundle args = new Bundle();
        args.putString("message", message);
        frag.setArguments(args);

        return frag;
    }

    public static MessageDialogFragment createLoader(String message, String positiveButtonText) {
        MessageDialogFragment frag = new MessageDialogFragment();
        positiveText = positiveButtonText;
        showLoader = true;
        Bundle args = new Bundle();
        args.putString("message", message);
        frag.setArguments(args);

        return frag;
    }

    /**
     * A null negativeButtonText falls through to the one-button layout, which is how
     * showAlertDialog's mode 1 gets a single button.
     */
    public static MessageDialogFragment createTwoButtons(String message, String positiveButtonText,
                                                         String negativeButtonText) {
        MessageDialogFragment frag = new MessageDialogFragment();
        positiveText = positiveButtonText;
        negativeText = negativeButtonText;
        Bundle args = new Bundle();
        args.putString("message", message);
        frag.setArguments(args);

        return frag;
    }

    /**
     * The text is stored as the message; it is used as the EditText hint, or shown as plain text
     * in mode 5.
     */
    public static MessageDialogFragment createEditText(boolean doSell, String hint,
                                                         String positiveButtonText,
                                                         String negativeButtonText) {
        MessageDialogFragment frag = new MessageDialogFragment();
        positiveText = positiveButtonText;
        negativeText = negativeButtonText;
        showEditText = true;
        sellCoins = doSell;
        Bundle args = new Bundle();
        args.putString("message", hint);
        frag.setArguments(args);

        return frag;
    }

    public static void setMode(int number) {
        mode = number;
    }

    public static void setRequestCode(int code) {
        requestCode = code;
    }

    @Override
    public void dismiss() {
        // Every static field is cleared before closing, so the next factory starts from the
        // defaults.
        requestCode = 0;
        positiveText = null;
        negativeText = null;
        showLoader = false;
        showEditText = false;
        sellCoins = false;
        mode = 0;
        super.dismiss();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = this.getArguments().getString("message");
        android.support.v4.app.FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);

        View view;
        TextView textMsg;
        Button buttonPos;
        Button buttonNeg;

        if (showLoader) {
            view = inflater.inflate(R.layout.alert_dialog_with_indicator, null);
            ImageView loader =
                    view.findViewById(R.id.alert_dialog_with_indicator_loader);
            loader.setBackgroundResource(R.drawable.loader_animation);
            AnimationDrawable indicatorAnim = (AnimationDrawable) loader.getBackground();

            textMsg = view.findViewById(R.id.alert_dialog_with_indicator_message);
            textMsg.setText(message);
            buttonPos =
                view.findViewById(R.id.alert_dialog_with_indicator_btn_pos);
            buttonPos.setText(positiveText);

            // Started only after the drawable is set as the background and the views are filled.
            indicatorAnim.start();
        } else if (showEditText) {
            view = inflater.inflate(R.layout.alert_dialog_edittext_layout, null);

            // Only buttons that have a label get text; with no negative label the negative button
            // is left as the layout defines it.
            if (negativeText == null) {
                buttonPos =
                        view.findViewById(R.id.alert_dialog_et_btn_pos);
                buttonPos.setText(positiveText);
            } else {
                buttonNeg =
                        view.findViewById(R.id.alert_dialog_et_btn_neg);
                buttonNeg.setText(negativeText);
                buttonPos =
                        view.findViewById(R.id.alert_dialog_et_btn_pos);
                buttonPos.setText(positiveText);
            }

            EditText editText = view.findViewById(R.id.alert_dialog_et_edittext);

            // Mode 5 hides the EditText and shows the message as text, with the TextInputLayout
            // made visible.
            if (mode == 5) {
                editText.setVisibility(View.GONE);
                textMsg = view.findViewById(R.id.alert_dialog_tv_msg);
                textMsg.setVisibility(View.VISIBLE);
                textMsg.setText(message);
                TextInputLayout editWrapper = view.findViewById(R.id.alert_dialog_til);
                editWrapper.setVisibility(View.VISIBLE);
            } else {
                editText.setHint(message);

                // With sellCoins the coins hint replaces the message hint and the layout's input
                // type stays; otherwise the input becomes plain text.
                if (sellCoins)
                    editText.setHint(this.getResources().getString(R.string.NUM_OF_COINS_TO_SELL));
                else
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        } else if (negativeText == null) {
            view = inflater.inflate(R.layout.alert_dialog_with_one_button, null);

            textMsg = view.findViewById(R.id.alert_dialog_message1);
            textMsg.setText(message);
            buttonPos = view.findViewById(R.id.positive_button1);
            buttonPos.setText(positiveText);
        } else {
            view = inflater.inflate(R.layout.alert_dialog_with_two_buttons, null);
            textMsg = view.findViewById(R.id.alert_dialog_message2);
            textMsg.setText(message);
            buttonNeg = view.findViewById(R.id.negative_button2);
            buttonNeg.setText(negativeText);
            buttonPos = view.findViewById(R.id.positive_button2);
            buttonPos.setText(positiveText);
        }

        // Only the custom view is set, with no builder buttons, so no click listeners are attached
        // here.
        builder.setView(view);
        return builder.create();
    }
}
