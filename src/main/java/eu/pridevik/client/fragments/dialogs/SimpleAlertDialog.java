/*
 * Keeps the title and message in the arguments Bundle, so they survive the framework recreating
 * the dialog, and builds the AlertDialog from them in onCreateDialog.
 */
package eu.pridevik.client.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A message with an OK button. OK dismisses it and answers the target fragment, if one is set,
 * through its onActivityResult with the target request code.
 */
public class SimpleAlertDialog extends DialogFragment {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";

    public static SimpleAlertDialog newInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_MESSAGE, message);
        SimpleAlertDialog dialog = new SimpleAlertDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built anew from the arguments whenever the dialog is created, so after recreation it
        // shows the same title and message.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(EXTRA_TITLE))
                .setMessage(getArguments().getString(EXTRA_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a target fragment the button only dismisses the dialog. The
                        // result carries no data Intent, so the target can check only the request
                        // code and RESULT_OK.
                        if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                        }
                    }
                })
                .create();
    }
}
