/*
 * Holds a single int state in a lazily created singleton, STATE_IDLE until something marks it
 * busy.
 */
package com.meltevel.flashblink.services;

/**
 * Whether the camera is free or held by a blink or the torch; FlashController sets the state.
 */
public class CameraManager {

    public static final int STATE_IDLE = 0;
    public static final int STATE_BUSY = 1;

    private static CameraManager instance;
    private int state = STATE_IDLE;

    public static CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public static boolean isFlashOn() {
        // True for any busy use, a blink as well as the torch, because only the idle state counts
        // as off.
        return getInstance().getState() != STATE_IDLE;
    }
}
