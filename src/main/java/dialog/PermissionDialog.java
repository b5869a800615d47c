/*
 * Builds a two-button AlertDialog that hands the user's answer to a Callback. The constructor sets
 * the title, message and buttons and gives each button its own AnswerClickListener. On a click,
 * that listener checks which button was pressed and calls onPositive or onNegative on the dialog's
 * callback field.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.fl.light.R;

/**
 * Explains a permission request before it is made. An empty positive text gets the "Allow" word, so
 * the button still shows.
 */
public class PermissionDialog extends AlertDialog {
    public final Callback callback;

    public PermissionDialog(Activity activity, String title, String message, String positiveText, String negativeText, Callback callback) {
        super(activity);
        this.callback = callback;
        setTitle(title);
        setMessage(message);
        // TextUtils.isEmpty is true for null as well as "", so either one falls back to the string
        // resource; the negative text gets no such default.
        if (TextUtils.isEmpty(positiveText)) {
            positiveText = activity.getString(R.string.textAllow);
        }
        setButton(BUTTON_POSITIVE, positiveText, new AnswerClickListener(this));
        setButton(BUTTON_NEGATIVE, negativeText, new AnswerClickListener(this));
    }

    public interface Callback {
        void onPositive();

        void onNegative();
    }

    public static class AnswerClickListener implements DialogInterface.OnClickListener {
        public final PermissionDialog dialog;

        public AnswerClickListener(PermissionDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            // Every other code goes to onNegative, and the only other button set is the negative
            // one.
            if (which == BUTTON_POSITIVE) {
                dialog.callback.onPositive();
            } else {
                dialog.callback.onNegative();
            }
        }
    }
}
