package com.ibm.xtq.xslt.translator;

import com.ibm.xtq.ast.nodes.XTQProgram;
import com.ibm.xtq.xslt.translator.v1.XSLTTranslator;

import javax.xml.namespace.QName;

/**
 * Walks the stylesheet's declarations, and finds, builds and reduces
 * its modes.
 */
public class StylesheetHelper {
    public static void compileTransform(XSLTTranslator translator, XTQProgram program) {
      throw new UnsupportedOperationException("StylesheetHelper.compileTransform");
    } // compileTransform

    /**
     * The program's Mode of that name (null for the default mode), made
     * when new.
     */
    public static Mode getMode(XTQProgram program, QName modeName, XSLTTranslator translator) {
      throw new UnsupportedOperationException("StylesheetHelper.getMode");
    } // getMode

    public static void processModes(XTQProgram program, XSLTTranslator translator) {
      throw new UnsupportedOperationException("StylesheetHelper.processModes");
    } // processModes

    public static void compileModes(XTQProgram program) {
      throw new UnsupportedOperationException("StylesheetHelper.compileModes");
    } // compileModes
} // class StylesheetHelper
