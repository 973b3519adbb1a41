/*
 * Keeps the connected instance in a static field, so other code, such as XHomeBarService, can run
 * global actions without binding to it. The field is set when the system connects the service and
 * cleared when it unbinds. The service ignores all accessibility events.
 */
package com.dravabex.sylvain.xhomebar.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Performs the bars' global actions (back, recent apps, notifications, quick settings, power menu,
 * screenshot) while the user has enabled it and the system keeps it connected.
 */
public class AccessibilityActionService extends AccessibilityService {

    private static AccessibilityActionService connectedService;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        connectedService = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        connectedService = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Does nothing while the service is not connected.
     */
    public static void performAction(int action) {
        if (connectedService != null) {
            // The boolean that reports whether the system ran the action is not used.
            connectedService.performGlobalAction(action);
        }
    }
}
