/*
 * Tests of a widget layout solver. A fixed-size root container holds a child that matches its
 * parent with 8-unit margins, updateLayout resolves each anchor's solver variable, and the
 * assertions read those values and each axis's resolution state. Further tests cover moving a
 * widget between containers and the flag-bit check.
 */
package widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SolverTest {

    private static Widget matchingChild(RootContainer root) {
        Widget child = new Widget();
        child.sizeBehaviours[0] = Widget.SizeBehaviour.MATCH_PARENT;
        child.sizeBehaviours[1] = Widget.SizeBehaviour.MATCH_PARENT;
        child.left.margin = 8;
        child.right.margin = 8;
        child.top.margin = 8;
        child.bottom.margin = 8;
        root.addChild(child);
        return child;
    }

    @Test
    public void matchParentChildIsPinnedInsideItsMargins() {
        RootContainer root = new RootContainer(100, 50);
        Widget child = matchingChild(root);
        // The root is 100 by 50, so left is 0+8=8, right 100-8=92, top 8, bottom 50-8=42, and the
        // baseline sits baselineDistance below the top, 8+12=20.
        child.baselineDistance = 12;
        root.updateLayout();
        assertEquals(8, child.left.solverVariable.value);
        assertEquals(92, child.right.solverVariable.value);
        assertEquals(8, child.top.solverVariable.value);
        assertEquals(42, child.bottom.solverVariable.value);
        assertEquals(20, child.baseline.solverVariable.value);
        assertEquals(2, child.horizontalResolution);
        assertEquals(2, child.verticalResolution);
    }

    @Test
    public void wrapContentRootPinsNothing() {
        RootContainer root = new RootContainer(100, 50);
        root.sizeBehaviours[0] = Widget.SizeBehaviour.WRAP_CONTENT;
        root.sizeBehaviours[1] = Widget.SizeBehaviour.WRAP_CONTENT;
        Widget child = matchingChild(root);
        root.updateLayout();
        // A wrap-content root leaves both axes at -1 and creates no solver variables for the
        // child's anchors.
        assertEquals(-1, child.horizontalResolution);
        assertEquals(-1, child.verticalResolution);
        assertNull(child.left.solverVariable);
        assertNull(child.top.solverVariable);
    }

    @Test
    public void addChildMovesWidgetFromItsOldContainer() {
        RootContainer first = new RootContainer(100, 50);
        RootContainer second = new RootContainer(100, 50);
        Widget child = matchingChild(first);
        // Adding the child to a second container takes it out of the first and makes the second
        // its parent.
        second.addChild(child);
        assertTrue(first.getChildren().isEmpty());
        assertTrue(second.getChildren().contains(child));
        assertSame(second, child.getParent());
    }

    @Test
    public void hasFlagsNeedsEveryFlagBit() {
        // hasFlags is true only when every bit of the second argument is set in the first: 0b0110
        // & 0b0100 keeps 0b0100, but 0b1100 also needs bit 3, which 0b0110 lacks.
        assertTrue(MatchConstraintHelper.hasFlags(0b0110, 0b0100));
        assertFalse(MatchConstraintHelper.hasFlags(0b0110, 0b1100));
    }
}
