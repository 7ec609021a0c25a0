// Stand-in for the maker's common library (not served by any registry), written from its callers
// in this project.
package com.castify.common.util.clock;

/**
 * A source of the current time, so that code using it can be run on a set time.
 */
public interface Clock {

    long currentTimeMillis();

    class Default implements Clock {
        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }
    }
}
