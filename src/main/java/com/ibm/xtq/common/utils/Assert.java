package com.ibm.xtq.common.utils;

/**
 * Assertions.
 */
public class Assert {
    /**
     * Throws: what is asked for is not implemented.
     */
    public static void assertNotImplemented() {
      throw new UnsupportedOperationException("not implemented");
    } // assertNotImplemented
} // class Assert
