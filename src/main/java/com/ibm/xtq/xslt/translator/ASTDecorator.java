package com.ibm.xtq.xslt.translator;

import com.ibm.xtq.ast.nodes.AttributeSet;
import com.ibm.xtq.ast.nodes.XTQProgram;
import com.ibm.xtq.common.utils.Util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decorations kept as properties on the tree: the modes of the top
 * program and the method names of attribute sets.
 */
public class ASTDecorator {
    private static final String MODES = "modes";
    static final String DEFAULT_MODE = "defaultMode";
    private static final String METHOD_NAME = "methodName";
    private static final String SET_COUNT = "attributeSetCount";

    /**
     * QName to Mode, the named modes of the program.
     */
    public static Map getStylesheetModes(XTQProgram program) {
      Map modes = (Map)program.getProperty(MODES);
      if (modes == null) program.addProperty(MODES, modes = new LinkedHashMap());
      return modes;
    } // getStylesheetModes

    public static Mode getStylesheetDefaultMode(XTQProgram program) {
      return (Mode)program.getProperty(DEFAULT_MODE);
    } // getStylesheetDefaultMode

    /**
     * A name unique to this xsl:attribute-set element: its name and a
     * count kept on the top program.
     */
    public static String getAttributeSetMethodName(AttributeSet set) {
      String name = (String)set.getProperty(METHOD_NAME);
      if (name == null) {
        XTQProgram top = set.getXTQProgram().getTopLevelXTQProgram();
        Integer count = (Integer)top.getProperty(SET_COUNT);
        int n = count == null ? 0 : count.intValue();
        top.addProperty(SET_COUNT, new Integer(n + 1));
        set.addProperty(METHOD_NAME, name = Util.getStringRep(set.getQName()) + "$" + n);
      }
      return name;
    } // getAttributeSetMethodName
} // class ASTDecorator
