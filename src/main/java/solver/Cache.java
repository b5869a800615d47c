package solver;

/**
 * Store handed to the widgets when their solver variables are reset.
 */
public class Cache {
}
