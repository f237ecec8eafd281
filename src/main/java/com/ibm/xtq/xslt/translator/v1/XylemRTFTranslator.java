package com.ibm.xtq.xslt.translator.v1;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;

/**
 * The RTFTranslator for stream-result compiling; with trace on, literal
 * result elements' events go through xslt1::trace-serialization.
 */
public class XylemRTFTranslator extends RTFTranslator {
    protected boolean m_trace;

    public XylemRTFTranslator(Module module, XSLTTranslator translator,
                              XPathTranslator xpathTranslator, boolean trace) {
      super(module, translator, xpathTranslator);
      m_trace = trace;
    } // XylemRTFTranslator

    protected Instruction wrapLiteralElement(Expr element, Instruction events) {
      return !m_trace ? events : xslt1("trace-serialization",
        events, lit(element.getSystemId() + ":" + element.getLineNumber()));
    } // wrapLiteralElement
} // class XylemRTFTranslator
