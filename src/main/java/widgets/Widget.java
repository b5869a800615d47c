package widgets;

import solver.Cache;

/**
 * A widget of the layout solver: its anchors, how it sizes on each axis and the bounds it was given.
 */
public class Widget {

    public enum SizeBehaviour { FIXED, WRAP_CONTENT, MATCH_PARENT }

    public Widget parent;
    // A View visibility code: 0 visible, 8 gone.
    public int visibility;
    public Anchor left = new Anchor();
    public Anchor top = new Anchor();
    public Anchor right = new Anchor();
    public Anchor bottom = new Anchor();
    public Anchor baseline = new Anchor();
    public int baselineDistance;
    // Index 0 is the horizontal axis, 1 the vertical one.
    public SizeBehaviour[] sizeBehaviours = {SizeBehaviour.FIXED, SizeBehaviour.FIXED};
    public int horizontalResolution = -1;
    public int verticalResolution = -1;
    public int x;
    public int y;
    public int width;
    public int height;

    public Widget getParent() {
        return parent;
    }

    public void setParent(Widget parent) {
        this.parent = parent;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setHorizontalDimension(int left, int right) {
        x = left;
        width = right - left;
    }

    public void setVerticalDimension(int top, int bottom) {
        y = top;
        height = bottom - top;
    }

    public void reset() {
        parent = null;
        visibility = 0;
        for (Anchor anchor : new Anchor[] {left, top, right, bottom, baseline}) {
            anchor.margin = 0;
            anchor.solverVariable = null;
        }
        baselineDistance = 0;
        sizeBehaviours[0] = SizeBehaviour.FIXED;
        sizeBehaviours[1] = SizeBehaviour.FIXED;
        horizontalResolution = -1;
        verticalResolution = -1;
        x = 0;
        y = 0;
        width = 0;
        height = 0;
    }

    // Drops the anchors' variables, so the next solve creates fresh ones.
    public void resetSolverVariables(Cache cache) {
        left.solverVariable = null;
        top.solverVariable = null;
        right.solverVariable = null;
        bottom.solverVariable = null;
        baseline.solverVariable = null;
    }
}
