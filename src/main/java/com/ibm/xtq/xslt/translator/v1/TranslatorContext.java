package com.ibm.xtq.xslt.translator.v1;

import java.util.Set;

/**
 * What a translation carries along: the constraints of the function
 * being made and the prefix of the local names it makes.
 */
public class TranslatorContext {
    protected Set m_constraints;
    protected String m_prefix;

    protected TranslatorContext(Set constraints, String prefix) {
      m_constraints = constraints;
      m_prefix = prefix;
    } // TranslatorContext

    public static RTFContext createInitialContext(Set constraints, String prefix) {
      return new RTFContext(constraints, prefix);
    } // createInitialContext

    public Set getConstraints() {
      return m_constraints;
    } // getConstraints

    public String getPrefix() {
      return m_prefix;
    } // getPrefix
} // class TranslatorContext
