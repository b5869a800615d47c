/*
 * Item-click listener whose handler does nothing, so clicks on list items have no effect.
 */
package ui.listener;

import android.view.View;
import android.widget.AdapterView;

public final class EmptyItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
    }
}
