/*
 * Defines the custom permission name used for receiving C2DM messages.
 */
package com.norrolor.android.bca;

public final class Manifest {
    
    public static final class permission {
        public static final String C2D_MESSAGE="com.norrolor.android.bca.permission.C2D_MESSAGE";
    }
}
