package dev.garririo.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.TouchBridge;

/**
 * The on-screen gamepad over the game screen. registerGamepad() adds it to SDL as a joystick
 * through TouchBridge; touches then become that joystick's button and axis events, and the pad is
 * removed when the view leaves its window.
 */
final class TouchControlsView extends View {

    /** Fixed device id of the on-screen pad, well above the ids Android gives real devices. */
    private static final int DEVICE_ID = 9000;
    /** A, B, X, Y, LB, RB, Back, Start and the D-pad's four directions. */
    private static final int BUTTONS = 12;
    /** Left stick X and Y (0, 1), right stick X and Y (2, 3), LT (4) and RT (5). */
    private static final int AXES = 6;

    /**
     * One round control. Its centre is a fraction of the view's width and height plus an offset
     * in short edges, and its radius is a fraction of the short edge, so the layout follows the
     * view's size on any landscape screen.
     */
    private static final class Control {
        final String label;
        final float fx, fy, ox, oy, fr;
        /** Android gamepad key code of a button; 0 for a stick or a trigger. */
        final int keyCode;
        /** A stick's X axis (its Y axis follows), or a trigger's axis; unused for a button. */
        final int axis;
        final boolean stick;
        float x, y, r;
        /** A stick's deflection, each in [-1, 1] and together inside the unit circle. */
        float dx, dy;
        boolean pressed;

        Control(String label, float fx, float fy, float ox, float oy, float fr, int keyCode,
                int axis, boolean stick) {
            this.label = label;
            this.fx = fx;
            this.fy = fy;
            this.ox = ox;
            this.oy = oy;
            this.fr = fr;
            this.keyCode = keyCode;
            this.axis = axis;
            this.stick = stick;
        }
    }

    private final List<Control> controls = new ArrayList<>();
    /** The control each pointer went down on, by pointer id, until that pointer lifts. */
    private final SparseArray<Control> held = new SparseArray<>();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean registered;

    TouchControlsView(Context context) {
        super(context);
        text.setColor(0xFFFFFFFF);
        text.setTextAlign(Paint.Align.CENTER);
        stick("LS", 0.14f, 0.55f, 0.16f, 0);
        stick("RS", 0.68f, 0.80f, 0.13f, 2);
        controls.add(new Control("LT", 0.07f, 0.12f, 0, 0, 0.07f, 0, 4, false));
        controls.add(new Control("RT", 0.93f, 0.12f, 0, 0, 0.07f, 0, 5, false));
        button("LB", 0.19f, 0.12f, 0, 0, 0.07f, KeyEvent.KEYCODE_BUTTON_L1);
        button("RB", 0.81f, 0.12f, 0, 0, 0.07f, KeyEvent.KEYCODE_BUTTON_R1);
        button("Back", 0.43f, 0.10f, 0, 0, 0.06f, KeyEvent.KEYCODE_BUTTON_SELECT);
        button("Start", 0.57f, 0.10f, 0, 0, 0.06f, KeyEvent.KEYCODE_BUTTON_START);
        // Face buttons in a diamond around one centre, D-pad directions around another.
        button("A", 0.87f, 0.55f, 0, 0.13f, 0.065f, KeyEvent.KEYCODE_BUTTON_A);
        button("B", 0.87f, 0.55f, 0.13f, 0, 0.065f, KeyEvent.KEYCODE_BUTTON_B);
        button("X", 0.87f, 0.55f, -0.13f, 0, 0.065f, KeyEvent.KEYCODE_BUTTON_X);
        button("Y", 0.87f, 0.55f, 0, -0.13f, 0.065f, KeyEvent.KEYCODE_BUTTON_Y);
        button("▲", 0.31f, 0.80f, 0, -0.11f, 0.055f, KeyEvent.KEYCODE_DPAD_UP);
        button("▼", 0.31f, 0.80f, 0, 0.11f, 0.055f, KeyEvent.KEYCODE_DPAD_DOWN);
        button("◀", 0.31f, 0.80f, -0.11f, 0, 0.055f, KeyEvent.KEYCODE_DPAD_LEFT);
        button("▶", 0.31f, 0.80f, 0.11f, 0, 0.055f, KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    private void stick(String label, float fx, float fy, float fr, int axis) {
        controls.add(new Control(label, fx, fy, 0, 0, fr, 0, axis, true));
    }

    private void button(String label, float fx, float fy, float ox, float oy, float fr, int key) {
        controls.add(new Control(label, fx, fy, ox, oy, fr, key, -1, false));
    }

    /**
     * Adds the pad to SDL as a joystick. A game screen that closed before the delayed call ran is
     * no longer attached, and registers nothing that would never be removed.
     */
    void registerGamepad() {
        if (!isAttachedToWindow()) return;
        TouchBridge.addJoystick(DEVICE_ID, "Touch controls", "On-screen gamepad", 0, 0,
                BUTTONS, AXES, 0);
        registered = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (registered) {
            TouchBridge.removeJoystick(DEVICE_ID);
            registered = false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float unit = Math.min(w, h);
        for (Control c : controls) {
            c.x = c.fx * w + c.ox * unit;
            c.y = c.fy * h + c.oy * unit;
            c.r = c.fr * unit;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Control c : controls) {
            // Grey at rest, orange while held; white labels stay readable on both.
            fill.setColor(c.pressed ? 0x99FF9800 : 0x55808080);
            canvas.drawCircle(c.x, c.y, c.r, fill);
            float cx = c.x, cy = c.y;
            if (c.stick) {
                // The knob follows the deflection, staying inside the stick's circle.
                cx += c.dx * c.r * 0.55f;
                cy += c.dy * c.r * 0.55f;
                fill.setColor(0x88FFFFFF);
                canvas.drawCircle(cx, cy, c.r * 0.45f, fill);
                fill.setColor(0xAA000000);
                canvas.drawCircle(cx, cy, c.r * 0.35f, fill);
            }
            text.setTextSize(c.r * 0.55f);
            canvas.drawText(c.label, cx, cy + text.getTextSize() / 3, text);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                Control control = controlAt(event.getX(index), event.getY(index));
                // A first touch on no control is left to the views below.
                if (control == null) return event.getActionMasked() != MotionEvent.ACTION_DOWN;
                held.put(id, control);
                press(control, event.getX(index), event.getY(index));
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    Control control = held.get(event.getPointerId(i));
                    if (control != null && control.stick) move(control, event.getX(i), event.getY(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                Control control = held.get(id);
                held.remove(id);
                if (control != null) release(control);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < held.size(); i++) release(held.valueAt(i));
                held.clear();
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    private Control controlAt(float x, float y) {
        for (Control c : controls) {
            if (Math.hypot(x - c.x, y - c.y) <= c.r) return c;
        }
        return null;
    }

    private void press(Control c, float x, float y) {
        c.pressed = true;
        if (c.stick) {
            move(c, x, y);
        } else if (c.keyCode != 0) {
            TouchBridge.buttonDown(DEVICE_ID, c.keyCode);
        } else {
            TouchBridge.axis(DEVICE_ID, c.axis, 1f);
        }
    }

    /** Sends a stick's X and Y for a finger at (x, y), held inside the stick's circle. */
    private void move(Control c, float x, float y) {
        float dx = (x - c.x) / c.r;
        float dy = (y - c.y) / c.r;
        float length = (float) Math.hypot(dx, dy);
        if (length > 1) {
            dx /= length;
            dy /= length;
        }
        c.dx = dx;
        c.dy = dy;
        TouchBridge.axis(DEVICE_ID, c.axis, dx);
        TouchBridge.axis(DEVICE_ID, c.axis + 1, dy);
    }

    private void release(Control c) {
        c.pressed = false;
        if (c.stick) {
            c.dx = 0;
            c.dy = 0;
            TouchBridge.axis(DEVICE_ID, c.axis, 0f);
            TouchBridge.axis(DEVICE_ID, c.axis + 1, 0f);
        } else if (c.keyCode != 0) {
            TouchBridge.buttonUp(DEVICE_ID, c.keyCode);
        } else {
            TouchBridge.axis(DEVICE_ID, c.axis, 0f);
        }
    }
}
