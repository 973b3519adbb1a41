package com.dravabex.sylvain.xhomebar.reciever;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin, with the force-lock policy, that lets the lock screen action lock the device.
 */
public class LockScreenAdmin extends DeviceAdminReceiver {
}
