/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.evnevo.citylineapps;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evnevo.citylineapps.permission.C2D_MESSAGE";
    }
}
