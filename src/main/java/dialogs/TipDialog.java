package dialogs;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The first-launch privacy tip: an AlertDialog whose title, message and two buttons the caller sets.
 */
public class TipDialog extends AlertDialog {
    public TipDialog(Context context) {
        super(context);
    }
}
