/*
 * Pairs each action with the numeric id that swipe settings store and the string resource for its
 * label. Changing an id changes the meaning of values users have already saved. The declaration
 * order sets the order of the dialog's rows, which the tests pick by ordinal.
 */
package com.dravabex.sylvain.xhomebar.util;

import com.dravabex.sylvain.xhomebar.R;

/**
 * The actions a swipe can run, in the order the action dialog lists them. The id is what the
 * settings store.
 */
public enum Action {
    NONE(0, R.string.action_none),
    HOME(1, R.string.action_home),
    BACK(2, R.string.action_back),
    RECENT_APPS(3, R.string.action_recent_apps),
    PULL_DOWN_NOTIF(4, R.string.action_pull_down_notif),
    LAUNCH_APP(5, R.string.action_launch_app),
    LOCK_SCREEN(6, R.string.action_lock_screen),
    QUICK_SETTINGS(7, R.string.action_quick_settings),
    POWER_DIALOG(8, R.string.action_power_dialog),
    SCREENSHOT(9, R.string.action_screenshot);

    private int id;
    private int nameResId;

    Action(int id, int nameResId) {
        this.id = id;
        this.nameResId = nameResId;
    }

    public int getId() {
        return id;
    }

    public int getNameResId() {
        return nameResId;
    }

    /**
     * An unknown id gives NONE.
     */
    public static Action fromId(int id) {
        // A linear scan over the ten values, run once per swipe. For example, fromId(6) gives
        // LOCK_SCREEN and fromId(42) gives NONE.
        for (Action action : values()) {
            if (action.id == id) {
                return action;
            }
        }
        return NONE;
    }
}
