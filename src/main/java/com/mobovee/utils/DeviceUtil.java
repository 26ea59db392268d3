package com.mobovee.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public final class DeviceUtil {

    private DeviceUtil() {
    }

    /** True while the screen is interactive and the keyguard is not locked. */
    public static boolean isReady(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return powerManager.isInteractive() && !keyguardManager.isKeyguardLocked();
    }
}
