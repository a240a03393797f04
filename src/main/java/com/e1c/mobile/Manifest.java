/*
 * Defines the app's custom permission names as string constants, one for C2D messages and one for
 * maps.
 */
package com.e1c.mobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.e1c.mobile.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.e1c.mobile.permission.MAPS_RECEIVE";
    }
}
