/*
 * Stand-in for the banner ad SDK's constants (not served here): the error codes a failed load
 * reports.
 */
package com.socdm.d.adgeneration;

public class ADGConsts {
    public enum ADGErrorCode {
        UNKNOWN,
        NETWORK_ERROR,
        SERVER_ERROR,
        NO_AD,
        LOCATION_ID_ERROR,
        EXCEEDED_LIMIT,
        INTERNAL_ERROR
    }
}
