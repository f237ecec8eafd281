package com.ibm.xtq.xslt.translator;

import com.ibm.xylem.Module;

/**
 * The functions that compare operands whose types are known only at
 * run time.
 */
public class FunctionOperatorHelper {
    public static void generateFunctions(Module module) {
      throw new UnsupportedOperationException("FunctionOperatorHelper.generateFunctions");
    } // generateFunctions
} // class FunctionOperatorHelper
