package com.ibm.xtq.xslt.translator;

import com.ibm.xylem.Instruction;

import java.util.Iterator;
import java.util.List;

/**
 * Utilities of the translators.
 */
public class TranslatorUtilities {
    /**
     * An xsltobject wrapping the value, of that Java class.
     */
    public static Instruction createXSLTObject(Instruction value, Class type) {
      throw new UnsupportedOperationException("TranslatorUtilities.createXSLTObject");
    } // createXSLTObject

    /**
     * The nodes that are instances of the class.
     */
    public static List getNodesOfType(Iterator nodes, Class type) {
      throw new UnsupportedOperationException("TranslatorUtilities.getNodesOfType");
    } // getNodesOfType
} // class TranslatorUtilities
