package ui;

/**
 * The direction of a swipe, from its angle in degrees: 0 is right, 90 up, 180 left, 270 down, each
 * taking the 90 degrees around it.
 */
public enum ScrollDirection {
    up,
    down,
    left,
    right;

    public static ScrollDirection fromAngle(double angle) {
        if (angle >= 45 && angle < 135) {
            return up;
        } else if (angle >= 135 && angle < 225) {
            return left;
        } else if (angle >= 225 && angle < 315) {
            return down;
        }
        return right;
    }
}
