package com.ibm.xtq.xslt.translator.v1;

import com.ibm.xtq.scontext.StaticContext;
import com.ibm.xtq.xslt.drivers.XSLTCompiler;

/**
 * The base of the v1 translators: the compiler and its static context.
 */
public class Translator1Base {
    protected XSLTCompiler m_compiler;
    protected StaticContext _staticContext;

    public Translator1Base(XSLTCompiler compiler) {
      m_compiler = compiler;
      _staticContext = compiler.getParser().getStaticContext();
    } // Translator1Base

    public XSLTCompiler getCompiler() {
      return m_compiler;
    } // getCompiler
} // class Translator1Base
