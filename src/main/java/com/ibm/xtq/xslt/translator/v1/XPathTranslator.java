package com.ibm.xtq.xslt.translator.v1;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.xslt.drivers.LinkerSettings;
import com.ibm.xtq.xslt.drivers.XSLTCompiler;
import com.ibm.xtq.xslt.translator.NamespaceHelper;
import com.ibm.xylem.Instruction;

/**
 * Translates XPath 1.0 expressions and patterns to Xylem.
 */
public class XPathTranslator extends Translator1Base implements TranslatorConstants {
    protected XSLTTranslator m_translator;
    protected LinkerSettings m_linkerSettings;
    protected NamespaceHelper m_namespaceHelper;

    public XPathTranslator(XSLTTranslator translator, XSLTCompiler compiler,
                           LinkerSettings linkerSettings, NamespaceHelper namespaceHelper) {
      super(compiler);
      m_translator = translator;
      m_linkerSettings = linkerSettings;
      m_namespaceHelper = namespaceHelper;
    } // XPathTranslator

    /**
     * An instruction of the expression's own type; prefix starts the local
     * names that the translation makes.
     */
    public Instruction compileNode(Expr expr, String prefix) {
      throw new UnsupportedOperationException("XPathTranslator.compileNode");
    } // compileNode
} // class XPathTranslator
