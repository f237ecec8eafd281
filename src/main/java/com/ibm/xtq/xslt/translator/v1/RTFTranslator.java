package com.ibm.xtq.xslt.translator.v1;

import com.ibm.xtq.ast.nodes.UseAttributeSets;
import com.ibm.xylem.Module;

import java.util.Iterator;
import java.util.List;

/**
 * Translates template bodies to the SAX events that they write.
 */
public class RTFTranslator implements TranslatorConstants {
    protected Module m_module;
    protected XSLTTranslator m_translator;
    protected XPathTranslator m_xpathTranslator;

    public RTFTranslator(Module module, XSLTTranslator translator, XPathTranslator xpathTranslator) {
      m_module = module;
      m_translator = translator;
      m_xpathTranslator = xpathTranslator;
    } // RTFTranslator

    public void compileNodes(Iterator nodes, RTFContext context) {
      compileNodes(nodes, context, null);
    } // compileNodes

    /**
     * Adds the events of the nodes to the context; with a params list,
     * xsl:param nodes go into it instead.
     */
    public void compileNodes(Iterator nodes, RTFContext context, List params) {
      throw new UnsupportedOperationException("RTFTranslator.compileNodes");
    } // compileNodes

    public void compileUseAttributeSets(UseAttributeSets useSets, RTFContext context) {
      throw new UnsupportedOperationException("RTFTranslator.compileUseAttributeSets");
    } // compileUseAttributeSets

    /**
     * True when the nodes are only whitespace text.
     */
    public static boolean isJustIgnorableWhitespace(Iterator nodes) {
      throw new UnsupportedOperationException("RTFTranslator.isJustIgnorableWhitespace");
    } // isJustIgnorableWhitespace
} // class RTFTranslator
