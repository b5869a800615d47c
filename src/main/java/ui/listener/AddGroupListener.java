/*
 * Opens a name dialog on click and, when a name is entered, appends a new group to the activity's
 * in-memory list and to the saved map, then persists that map. The two lists get separate group
 * objects and separate ids.
 */
package ui.listener;

import android.view.View;

import com.fl.light.R;
import com.fl.light.bean.DmFLGroup;
import com.fl.light.ui.activity.DmActivity;
import com.fl.light.utils.PreferenceFLUtil;
import dialog.InputDialog;

import java.util.List;

public final class AddGroupListener implements View.OnClickListener {
    public final DmActivity activity;

    public AddGroupListener(DmActivity dmActivity) {
        this.activity = dmActivity;
    }

    public class NameDialogCallback implements InputDialog.InputCallback {
        @Override
        public final void onCancel() {
        }

        @Override
        public final void onInput(String name) {
            // A null in-memory list skips only the display update, and the saved copy below is
            // still written.
            if (activity.items != null) {
                DmFLGroup dmFLGroup = new DmFLGroup();
                dmFLGroup.name = name;
                // The id is the list size before adding, so with three groups present the new one
                // gets id 3.
                dmFLGroup.id = activity.items.size();
                activity.items.add(dmFLGroup);
                activity.adapter.setGroups(activity.items);
                activity.adapter.dirty = true;
                activity.adapter.groups = activity.items;
            }
            // Saved groups are looked up under the activity's data prefix, and if none exist
            // nothing is persisted.
            List<DmFLGroup> savedGroups = (List) activity.savedValues.get(activity.dataPrefix);
            if (savedGroups == null) {
                return;
            }
            DmFLGroup savedGroup = new DmFLGroup();
            savedGroup.name = name;
            savedGroup.id = savedGroups.size();
            savedGroups.add(savedGroup);
            activity.savedValues.put(activity.dataPrefix, savedGroups);
            // Writes the whole saved map back, not just this group.
            PreferenceFLUtil.saveAllDevices(activity.savedValues);
        }
    }

    @Override
    public final void onClick(View view) {
        activity.getString(R.string.input_dialog_title);
        activity.getString(R.string.input_dialog_hint);
        // The dialog starts with empty text and a cancel does nothing.
        new InputDialog(activity, "", new NameDialogCallback()).show();
    }
}
