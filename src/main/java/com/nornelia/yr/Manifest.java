/*
 * Holds the DEVICE_POWER permission name as a string constant.
 */
package com.nornelia.yr;

public final class Manifest {

    public static final class permission {

        public static final java.lang.String DEVICE_POWER = "android.permission.DEVICE_POWER";
    }

}
