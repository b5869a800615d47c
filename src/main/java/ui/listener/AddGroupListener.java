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

    /**
     * Adds a named group both to the displayed list and to the saved values.
     */
    public class NameDialogCallback implements InputDialog.InputCallback {
        @Override
        public final void onCancel() {
        }

        @Override
        public final void onInput(String name) {
            DmActivity dmActivity = AddGroupListener.this.activity;
            if (dmActivity.items != null) {
                DmFLGroup dmFLGroup = new DmFLGroup();
                dmFLGroup.name = name;
                // The id is the list size before the add. With three groups the new id is 3, so
                // ids follow list order.
                dmFLGroup.id = dmActivity.items.size();
                AddGroupListener.this.activity.items.add(dmFLGroup);
                DmActivity listOwner = AddGroupListener.this.activity;
                // The adapter takes the same list, and the dirty flag is set so it refreshes.
                listOwner.adapter.setGroups(listOwner.items);
                DmActivity adapterOwner = AddGroupListener.this.activity;
                adapterOwner.adapter.dirty = true;
                adapterOwner.adapter.groups = adapterOwner.items;
            }
            // The saved list gets its own group object, with an id taken from its own size. The
            // two ids match only while both lists have the same length.
            DmActivity storeOwner = AddGroupListener.this.activity;
            List<DmFLGroup> savedGroups = (List) storeOwner.savedValues.get(storeOwner.dataPrefix);
            // With no saved list under dataPrefix, nothing is stored, even when the displayed list
            // was updated.
            if (savedGroups == null) {
                return;
            }
            DmFLGroup savedGroup = new DmFLGroup();
            savedGroup.name = name;
            savedGroup.id = savedGroups.size();
            savedGroups.add(savedGroup);
            DmActivity saveOwner = AddGroupListener.this.activity;
            saveOwner.savedValues.put(saveOwner.dataPrefix, savedGroups);
            PreferenceFLUtil.saveAllDevices(AddGroupListener.this.activity.savedValues);
        }
    }

    @Override
    public final void onClick(View view) {
        DmActivity dmActivity = this.activity;
        dmActivity.getString(R.string.input_dialog_title);
        dmActivity.getString(R.string.input_dialog_hint);
        // The dialog opens with empty initial text.
        new InputDialog(dmActivity, "", new NameDialogCallback()).show();
    }
}
