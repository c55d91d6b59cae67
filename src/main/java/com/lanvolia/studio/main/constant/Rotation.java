/*
 * Degrees come from declaration order (ROTATION_180 is ordinal 2, giving 180), so keep the
 * constants in this order.
 */
package com.lanvolia.studio.main.constant;

/**
 * The four rotations of a camera frame, clockwise.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    /**
     * Gives the rotation in degrees: 0, 90, 180 or 270.
     */
    public int asInt() {
        return ordinal() * 90;
    }
}
