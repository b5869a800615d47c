package widgets;

import solver.SolverVariable;

/**
 * One side (or the baseline) of a widget: its margin and the solver variable for its position.
 */
public class Anchor {
    public int margin;
    public SolverVariable solverVariable;
}
