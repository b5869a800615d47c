/*
 * Holds the layout's fixed size and one EquationSystem that every child shares. updateLayout
 * passes each child, cast to Widget, to MatchConstraintHelper along with this container and that
 * system, so every child must be a Widget or the cast throws.
 */
package widgets;

import solver.EquationSystem;

/**
 * The top container of a layout, with a fixed width and height.
 */
public class RootContainer extends WidgetContainer {
    public EquationSystem system = new EquationSystem();

    public RootContainer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void updateLayout() {
        for (int i = 0; i < children.size(); i++) {
            MatchConstraintHelper.applyMatchConstraints(this, system, (Widget) children.get(i));
        }
    }
}
