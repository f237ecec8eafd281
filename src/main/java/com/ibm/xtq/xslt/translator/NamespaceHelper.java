package com.ibm.xtq.xslt.translator;

import com.ibm.xylem.Function;
import com.ibm.xylem.Instruction;

/**
 * The namespace-prefix count and the static namespace tables.
 */
public class NamespaceHelper {
    public Function generateGetNSPrefixCountFunction(int count) {
      throw new UnsupportedOperationException("NamespaceHelper.generateGetNSPrefixCountFunction");
    } // generateGetNSPrefixCountFunction

    public Instruction callGetNSPrefixCountFunction() {
      throw new UnsupportedOperationException("NamespaceHelper.callGetNSPrefixCountFunction");
    } // callGetNSPrefixCountFunction

    public Function generateGetStaticNamespaceTablesFunction() {
      throw new UnsupportedOperationException("NamespaceHelper.generateGetStaticNamespaceTablesFunction");
    } // generateGetStaticNamespaceTablesFunction
} // class NamespaceHelper
