package com.prisalin;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Class: OnSwipeListener
 * <br/><br/>
 * This class is used to handle touch swipe gestures.
 */
public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Method called when a fling event occurs. Notifies listener of the
     * proper fling event.
     *
     * @param e1     the down event that started the fling
     * @param e2     the move event that triggered the fling
     * @param velocityX velocity along the X axis
     * @param velocityY velocity along the Y axis
     * @return boolean signifying whether or not the fling event was
     * handled appropriately
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // The velocities are ignored. Only the start and end points decide the direction.
        return onSwipe(getDirection(e1.getX(), e1.getY(), e2.getX(), e2.getY()));
    }

    /**
     * Method returns the direction of the gesture information.
     *
     * @param x1 start X coordinate
     * @param y1 start Y coordinate
     * @param x2 end X coordinate
     * @param y2 end Y coordinate
     * @return direction of the fling
     */
    public Direction getDirection(float x1, float y1, float x2, float y2) {
        double angle = getAngle(x1, y1, x2, y2);
        return Direction.get(angle);
    }

    /**
     * Method returns the angle of the gesture information.
     *
     * @param x1 start X coordinate
     * @param y1 start Y coordinate
     * @param x2 end X coordinate
     * @param y2 end Y coordinate
     * @return  angle of gesture movement
     */
    public double getAngle(float x1, float y1, float x2, float y2) {
        // y is subtracted the other way because screen y grows downward, so "up" gets a positive
        // angle. The extra π and then 180° add a full 360°, and the modulo folds the result into
        // [0, 360). Example: from (0,0) to (100,0) gives atan2 0, then π (180°), then 360 % 360 =
        // 0, which is right. From (0,0) to (0,-100) gives 90°, which is up.
        double rad = Math.atan2(y1 - y2, x2 - x1) + (Math.PI);
        return (rad * 180 / Math.PI + 180) % 360;
    }

    /**
     * Callback called when a swipe event is recognized,
     * Direction is enumerated.
     *
     * @param direction direction of the swipe
     * @return boolean relating to whether or not the
     * event was handled.
     */
    public boolean onSwipe(Direction direction) {
        // Subclasses override this. Returning false leaves the fling unconsumed.
        return false;
    }

    /**
     * Enumeration class used to signify coordinate values of particular fling
     * events
     *
     */
    public static enum Direction {
        up, down, left, right;

        /**
         * Method that determines which direction the fling event occured on.
         * Angle is determined from coordinates by the getAngle method.
         *
         * @param angle angle generated from coordinates
         * @return Direction corresponding to which direction the fling occured in
         */
        public static Direction get(double angle) {
            // Ranges are half-open, so 45 counts as up and 135 as left. 225 counts as down, and
            // 315 counts as right. 360 never arrives because getAngle reduces modulo 360.
            if (inRange(angle, 45, 135)) {
                return Direction.up;

            } else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                return Direction.right;

            } else if (inRange(angle, 225, 315)) {
                return Direction.down;

            } else {
                return Direction.left;
            }
        }

        /**
         * Method determines if the angle falls within two other defined angles.
         *
         * @param angle corresponds to angle to be tested, in this case corresponding
         *              to start/end coordinates
         * @param init  corresponds to initial angle that the range may fall within
         * @param end   corresponds to final angle that the range may fall within
         * @return boolean corresponding to result of check
         */
        private static boolean inRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }

}
