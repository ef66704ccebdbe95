/*
 * Holds the C2D_MESSAGE permission name as a nested string constant.
 */
package com.tordeza.master.mobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="master.ips.com.remarismastermobile.permission.C2D_MESSAGE";
    }
}
