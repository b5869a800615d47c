/*
 * Shows a message with confirm and cancel buttons and passes a confirm click on to the Listener
 * stored in the dialog's listener field. ConfirmClickListener reaches that Listener through the
 * dialog it was built with.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Confirm dialog: the confirm button calls the listener, the cancel button only closes it.
 */
public class SettingsDialog extends AlertDialog {
    public final Listener listener;

    public SettingsDialog(Activity activity, String message, String confirmText, String cancelText, Listener listener) {
        super(activity);
        this.listener = listener;
        setMessage(message);
        setButton(BUTTON_POSITIVE, confirmText, new ConfirmClickListener(this));
        // With a null click listener the cancel button runs no code of its own, though AlertDialog
        // still dismisses on the click.
        setButton(BUTTON_NEGATIVE, cancelText, (DialogInterface.OnClickListener) null);
    }

    public interface Listener {
        void onConfirm();
    }

    public static class ConfirmClickListener implements DialogInterface.OnClickListener {
        public final SettingsDialog dialog;

        public ConfirmClickListener(SettingsDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            // which is ignored because this listener is attached only to the positive button.
            dialog.listener.onConfirm();
        }
    }
}
