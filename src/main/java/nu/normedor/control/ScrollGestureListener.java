/*
 * Turns a scroll gesture into a ScrollDirection and passes it to the subclass's onDirection, whose
 * result decides whether the scroll counts as handled. The direction is the angle from the
 * gesture's first touch to the current point, with screen y flipped, so 0 degrees is right and 90
 * is up.
 */
package nu.normedor.control;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import ui.ScrollDirection;

abstract class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

  abstract public boolean onDirection(final ScrollDirection direction);

  private double angle(float x1, float y1, float x2, float y2) {
      // The added pi and 180 degrees make a full turn, so the result is atan2 in degrees wrapped
      // into 0 to 360. For example, (100,200) to (100,100) gives pi/2, then 3pi/2, then 270 + 180
      // = 450, and 450 mod 360 = 90.
      double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
      // flip the y, because you know, the 0 is at the top
      return (rad * 180 / Math.PI + 180) % 360;
  }

  private ScrollDirection direction(float x1, float y1, float x2, float y2) {
      double angle = angle(x1,y1,x2,y2);
      return ScrollDirection.fromAngle(angle);
  }

    @Override
  public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
    if (e1 == null || e2 == null) {
      return false;
    }

    final float xStart = e1.getX();
    final float yStart = e1.getY();

    final float xEnd = e2.getX();
    final float yEnd = e2.getY();

    boolean result = false;
      Log.d("golf", "distance = " + distanceY);
      final ScrollDirection direction = direction(xStart, yStart, xEnd, yEnd);
      // distanceY is only the movement since the previous scroll event, so y steps of one pixel or
      // less are ignored, even though the direction spans the whole gesture.
      if (distanceY > 1 || distanceY < -1) {
        if (onDirection(direction)) {
          result = true;
        }
      }
    return result;
  }
}
