package com.ibm.xtq.xslt.translator;

import com.ibm.xtq.xslt.runtime.extensions.XSLTObjectType;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.CharStreamToJavaStringInstruction;
import com.ibm.xylem.instructions.NewJavaObjectInstruction;

import java.util.ArrayList;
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
      return new NewJavaObjectInstruction
        (new Instruction[] { value, CharStreamToJavaStringInstruction.literal(type.getName()) },
         XSLTObjectType.s_xsltObjectType);
    } // createXSLTObject

    /**
     * The nodes that are instances of the class.
     */
    public static List getNodesOfType(Iterator nodes, Class type) {
      List result = new ArrayList();
      while (nodes.hasNext()) {
        Object node = nodes.next();
        if (type.isInstance(node)) result.add(node);
      }
      return result;
    } // getNodesOfType
} // class TranslatorUtilities
