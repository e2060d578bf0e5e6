package com.melvivex.editor;

import android.view.MotionEvent;

/**
 * Turns touches on a canvas into moves, scales and turns of one object. A finger going down
 * selects the object, one finger drags it by its travel, and two fingers move it with their
 * midpoint, scale it by the change in their distance and turn it by the change in their angle.
 * Each step is measured from the point where the number of fingers last changed.
 */
public class MultiTouchController<T> {

    private MultiTouchObjectCanvas<T> objectCanvas;
    private T selectedObject = null;
    private PointInfo startPoint = new PointInfo();
    private PointInfo currPoint = new PointInfo();
    private PositionAndScale startPos = new PositionAndScale();
    private PositionAndScale currPos = new PositionAndScale();

    public interface MultiTouchObjectCanvas<T> {
        public T getDraggableObjectAtPoint(PointInfo touchPoint);
        public void selectObject(T obj, PointInfo touchPoint);
        public void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);
        public boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);
    }

    public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
        this.objectCanvas = objectCanvas;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A finger that is lifting no longer counts for the point that it leaves behind.
        currPoint.set(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                objectCanvas.selectObject(objectCanvas.getDraggableObjectAtPoint(currPoint), currPoint);
                selectedObject = objectCanvas.getDraggableObjectAtPoint(currPoint);
                anchor();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                anchor();
                break;
            case MotionEvent.ACTION_MOVE:
                if (selectedObject != null) {
                    float scale = startPos.scale;
                    float angle = startPos.angle;
                    if (currPoint.count > 1 && startPoint.count > 1 && startPoint.dist > 0) {
                        scale *= currPoint.dist / startPoint.dist;
                        angle += currPoint.angle - startPoint.angle;
                    }
                    currPos.set(startPos.xOff + currPoint.x - startPoint.x, startPos.yOff + currPoint.y - startPoint.y,
                            true, scale, false, scale, scale, true, angle);
                    objectCanvas.setPositionAndScale(selectedObject, currPos, currPoint);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                selectedObject = null;
                break;
        }
        return true;
    }

    private void anchor() {
        startPoint.x = currPoint.x;
        startPoint.y = currPoint.y;
        startPoint.dist = currPoint.dist;
        startPoint.angle = currPoint.angle;
        startPoint.count = currPoint.count;
        if (selectedObject != null)
            objectCanvas.getPositionAndScale(selectedObject, startPos);
    }

    /**
     * The touch: the midpoint of the first two fingers (or the one finger), their distance and
     * their angle in radians.
     */
    public static class PointInfo {
        private float x, y, dist, angle;
        private int count;

        private void set(MotionEvent event, int skip) {
            float[] xs = new float[2], ys = new float[2];
            count = 0;
            for (int i = 0; i < event.getPointerCount() && count < 2; i++) {
                if (i != skip) {
                    xs[count] = event.getX(i);
                    ys[count] = event.getY(i);
                    count++;
                }
            }
            x = (xs[0] + xs[count - 1]) / 2;
            y = (ys[0] + ys[count - 1]) / 2;
            dist = (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
            angle = (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

    /**
     * An object's centre, scale and angle in radians. A value that is not updated is 1 for the
     * scale and 0 for the angle.
     */
    public static class PositionAndScale {
        private float xOff, yOff, scale = 1, angle;

        public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
                        float scaleX, float scaleY, boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.scale = updateScale ? scale : 1;
            this.angle = updateAngle ? angle : 0;
        }

        public float getXOff() {
            return xOff;
        }

        public float getYOff() {
            return yOff;
        }

        public float getScale() {
            return scale;
        }

        public float getAngle() {
            return angle;
        }
    }
}
