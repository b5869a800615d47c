/*
 * Keeps the child list and each child's parent link in step.
 */
package widgets;

import solver.Cache;

import java.util.ArrayList;

/**
 * Widget that holds a list of child widgets and passes solver resets on to them.
 */

public abstract class WidgetContainer extends Widget {
    public ArrayList children = new ArrayList<>();

    public void addChild(Widget widget) {
        children.add(widget);
        // A child that already has a parent is passed to that parent's removeChild, which also
        // resets the child.
        if (widget.getParent() != null) {
            WidgetContainer container = (WidgetContainer) widget.getParent();
            container.removeChild(widget);
        }
        widget.setParent(this);
    }

    @Override
    public void reset() {
        // Children are only dropped from the list, not reset one by one.
        children.clear();
        super.reset();
    }

    public ArrayList getChildren() {
        return children;
    }

    public void removeChild(Widget widget) {
        children.remove(widget);
        widget.reset();
    }

    public void clearChildren() {
        // Unlike removeChild, clearing leaves each child's parent and state untouched.
        children.clear();
    }

    @Override
    public void resetSolverVariables(Cache cache) {
        super.resetSolverVariables(cache);
        int count = children.size();
        // The count is read once, so children added during the loop are not visited.
        for (int i = 0; i < count; i++) {
            Widget widget = (Widget) children.get(i);
            widget.resetSolverVariables(cache);
        }
    }

    public abstract void updateLayout();
}
