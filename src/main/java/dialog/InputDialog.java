/*
 * A single-line name prompt on AlertDialog. In show(), OkClickListener replaces the OK button's
 * handler, so empty input keeps the dialog open and non-empty input dismisses it and calls
 * onInput. The Cancel button reports through CancelClickListener, and AlertDialog's own button
 * handling then dismisses the dialog.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a name. OK with an empty name does nothing and the dialog stays open.
 */
public class InputDialog extends AlertDialog {
    public final EditText input;
    public final InputCallback callback;

    public InputDialog(Activity activity, String initialText, InputCallback callback) {
        super(activity);
        this.callback = callback;
        input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(initialText);
        setView(input);
        // A null listener still creates the button; its real handler is attached in show().
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new CancelClickListener(this));
    }

    @Override
    public void show() {
        // getButton returns the button only after the dialog has been created, which super.show()
        // does, so this call must come first.
        super.show();
        // Replaces the button's own handler, which would always dismiss.
        getButton(BUTTON_POSITIVE).setOnClickListener(new OkClickListener(this));
    }

    public interface InputCallback {
        void onInput(String text);

        void onCancel();
    }

    public static class OkClickListener implements View.OnClickListener {
        public final InputDialog dialog;

        public OkClickListener(InputDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Only emptiness is checked, so a name made only of spaces passes as typed.
            String text = dialog.input.getText().toString();
            if (TextUtils.isEmpty(text)) {
                return;
            }
            // The dialog closes before the callback runs, and the callback gets the text exactly
            // as entered.
            dialog.dismiss();
            dialog.callback.onInput(text);
        }
    }

    public static class CancelClickListener implements DialogInterface.OnClickListener {
        public final InputDialog dialog;

        public CancelClickListener(InputDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            // AlertDialog dismisses the dialog after this button handler returns, so the callback
            // need not close it.
            dialog.callback.onCancel();
        }
    }
}
