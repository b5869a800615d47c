/*
 * Numeric password prompt that shows the device name as its message. Both buttons use
 * PasswordClickListener, which sends the typed text to onPassword on OK and calls onCancel
 * otherwise; AlertDialog dismisses the dialog after either button.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks for a light's password; the device name is shown as the message.
 */
public class PasswordDialog extends AlertDialog {
    public final EditText input;
    public final PasswordDialogCallback callback;

    public PasswordDialog(Activity activity, String title, String deviceName, PasswordDialogCallback callback) {
        super(activity);
        this.callback = callback;
        input = new EditText(activity);
        // A number input type brings up a digit keyboard, but the entry is still passed on as a
        // String.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        setTitle(title);
        setMessage(deviceName);
        setView(input);
        // Each button gets its own listener instance, and the listener tells the buttons apart by
        // the which code.
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), new PasswordClickListener(this));
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new PasswordClickListener(this));
    }

    public interface PasswordDialogCallback {
        void onPassword(String pwd);

        void onCancel();
    }

    public static class PasswordClickListener implements DialogInterface.OnClickListener {
        public final PasswordDialog dialog;

        public PasswordClickListener(PasswordDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            // Unlike InputDialog, OK here passes an empty entry straight to onPassword.
            if (which == BUTTON_POSITIVE) {
                dialog.callback.onPassword(dialog.input.getText().toString());
            } else {
                dialog.callback.onCancel();
            }
        }
    }
}
