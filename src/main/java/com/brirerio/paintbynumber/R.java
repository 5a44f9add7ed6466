package com.brirerio.paintbynumber;

public final class R {
    public static final class xml {
        /**
         * Integer id of the cache_paths XML resource, resolved through the resource system.
         */
        public static final int cache_paths = 2132017153;

        private xml() {
        }
    }
}
