package com.ibm.xtq.xslt.translator;

import com.ibm.xtq.ast.nodes.AttributeSet;
import com.ibm.xtq.ast.nodes.XTQProgram;

import java.util.Map;

/**
 * Decorations kept as properties on the tree: the modes of the top
 * program and the method names of attribute sets.
 */
public class ASTDecorator {
    /**
     * QName to Mode, the named modes of the program.
     */
    public static Map getStylesheetModes(XTQProgram program) {
      throw new UnsupportedOperationException("ASTDecorator.getStylesheetModes");
    } // getStylesheetModes

    public static Mode getStylesheetDefaultMode(XTQProgram program) {
      throw new UnsupportedOperationException("ASTDecorator.getStylesheetDefaultMode");
    } // getStylesheetDefaultMode

    /**
     * A name unique to this xsl:attribute-set element.
     */
    public static String getAttributeSetMethodName(AttributeSet set) {
      throw new UnsupportedOperationException("ASTDecorator.getAttributeSetMethodName");
    } // getAttributeSetMethodName
} // class ASTDecorator
