package solver;

import widgets.Anchor;

public class EquationSystem {

    // An anchor keeps the variable it already has, so a new solve overwrites the same one.
    public SolverVariable createVariable(Anchor anchor) {
        if (anchor.solverVariable != null) {
            return anchor.solverVariable;
        }
        return new SolverVariable();
    }

    public void addEquality(SolverVariable variable, int value) {
        variable.value = value;
    }
}
