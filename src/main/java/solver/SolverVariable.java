package solver;

/**
 * An unknown of the equation system; an equality fixes its value.
 */
public class SolverVariable {
    public int value;
}
