/*
 * Stand-in for Fabric's SDK (a crash-report service that can't be had here): only the member
 * LoginActivity calls. It sets nothing up and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
