/*
 * Fixes the solver bounds of widgets that match their parent's size. An axis is pinned when the
 * parent does not wrap its content and the widget matches the parent. For that axis it creates
 * solver variables for both edges, sets them equal to the margin-adjusted parent edges, marks the
 * axis and copies the bounds onto the widget.
 */
package widgets;

import solver.EquationSystem;

public abstract class MatchConstraintHelper {

    static boolean[] flagCache = new boolean[3];

    // Pins the bounds of a widget that matches its parent, unless the parent wraps its content.
    static void applyMatchConstraints(RootContainer constraintWidgetContainer, EquationSystem system, Widget widget) {
        // Both resolutions start at -1, so an axis skipped below holds -1 rather than an earlier
        // value.
        widget.horizontalResolution = -1;
        widget.verticalResolution = -1;
        if ((constraintWidgetContainer.sizeBehaviours[0] != Widget.SizeBehaviour.WRAP_CONTENT)
                && (widget.sizeBehaviours[0] == Widget.SizeBehaviour.MATCH_PARENT)) {
            int l = widget.left.margin;
            // The far edge is the parent size less the far margin, so width 300 with margins 10
            // and 20 gives bounds 10 to 280.
            int r = constraintWidgetContainer.getWidth() - widget.right.margin;
            widget.left.solverVariable = system.createVariable(widget.left);
            widget.right.solverVariable = system.createVariable(widget.right);
            system.addEquality(widget.left.solverVariable, l);
            system.addEquality(widget.right.solverVariable, r);
            widget.horizontalResolution = 2;
            widget.setHorizontalDimension(l, r);
        }
        if ((constraintWidgetContainer.sizeBehaviours[1] != Widget.SizeBehaviour.WRAP_CONTENT)
                && (widget.sizeBehaviours[1] == Widget.SizeBehaviour.MATCH_PARENT)) {
            int t = widget.top.margin;
            int b = constraintWidgetContainer.getHeight() - widget.bottom.margin;
            widget.top.solverVariable = system.createVariable(widget.top);
            widget.bottom.solverVariable = system.createVariable(widget.bottom);
            system.addEquality(widget.top.solverVariable, t);
            system.addEquality(widget.bottom.solverVariable, b);
            // The baseline is pinned to top plus its distance only for a positive baseline
            // distance or a visibility of 8.
            if (widget.baselineDistance > 0 || widget.getVisibility() == 8) {
                widget.baseline.solverVariable = system.createVariable(widget.baseline);
                system.addEquality(widget.baseline.solverVariable, t + widget.baselineDistance);
            }
            // The value 2 marks this axis as set by this method.
            widget.verticalResolution = 2;
            widget.setVerticalDimension(t, b);
        }
    }

    /**
     * True only when every bit of flags is set in value, so 0b110 has flags 0b100 but not 0b101,
     * and zero flags always match.
     */
    public static final boolean hasFlags(int value, int flags) {
        return (value & flags) == flags;
    }


}
