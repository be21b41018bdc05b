package com.fensaria.sd5naviapp;

public final class Manifest {
    public static final class permission {
        /**
         * The permission string uses the com.fensaria.i17gamelobby prefix, not this package's own name.
         */
        public static final String C2D_MESSAGE = "com.fensaria.i17gamelobby.permission.C2D_MESSAGE";
    }
}
