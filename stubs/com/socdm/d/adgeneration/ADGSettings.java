/*
 * Stand-in for the banner ad SDK's global settings (not served here).
 */
package com.socdm.d.adgeneration;

public class ADGSettings {
    public static boolean isSSL = false;

    public static void setIsSSL(boolean isSSL) {
        ADGSettings.isSSL = isSSL;
    }
}
