/*
 * Holds permission name strings as constants in a nested permission class, for lookup by code.
 */
package com.prisalin;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.wewe.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE = "com.prisalin.permission.C2D_MESSAGE";
    }
}
