package com.ibm.xtq.ast.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * An xsl:stylesheet.  An imported or included stylesheet is a nested
 * XTQProgram, _includedFrom the one that loaded it.
 */
public class XTQProgram extends Expr {
    public XTQProgram _includedFrom;
    protected List m_includedStylesheets = new ArrayList();
    protected int m_importPrecedence;
    protected String m_className;
    protected Output m_lastOutput;

    public List getIncludedStylesheets() {
      return m_includedStylesheets;
    } // getIncludedStylesheets

    public int getImportPrecedence() {
      return m_importPrecedence;
    } // getImportPrecedence

    public void setImportPrecedence(int precedence) {
      m_importPrecedence = precedence;
    } // setImportPrecedence

    public void setClassName(String className) {
      m_className = className;
    } // setClassName

    public void setLastOutputElement(Output output) {
      m_lastOutput = output;
    } // setLastOutputElement

    public XTQProgram getTopLevelXTQProgram() {
      // Walks _includedFrom to the root, across both imports and includes.
      XTQProgram p = this;
      while (p._includedFrom != null) p = p._includedFrom;
      return p;
    } // getTopLevelXTQProgram

    /**
     * This stylesheet, or the one that includes it, up through includes
     * only: the stylesheet whose imports apply to its templates.
     */
    public XTQProgram getIncludingXTQProgram() {
      XTQProgram p = this;
      // Stops at the first parent whose precedence differs, that is, at an import boundary.
      while (p._includedFrom != null && p._includedFrom.getImportPrecedence() == p.getImportPrecedence()) {
        p = p._includedFrom;
      }
      return p;
    } // getIncludingXTQProgram

    /**
     * The templates of this stylesheet and of all it imports and includes,
     * less the named templates whose name is overridden and that have no
     * match pattern.
     */
    public List getAllValidTemplates() {
      List result = new ArrayList();
      for (int i = 0; i < jjtGetNumChildren(); i++) {
        Node child = jjtGetChild(i);
        if (child instanceof Template
            && !(((Template)child).isDisabled() && ((Template)child).getPattern() == null)) {
          result.add(child);
        }
      }
      // This stylesheet's own templates come first, then each loaded stylesheet's, depth-first in
      // load order.
      for (int i = 0; i < m_includedStylesheets.size(); i++) {
        result.addAll(((XTQProgram)m_includedStylesheets.get(i)).getAllValidTemplates());
      }
      return result;
    } // getAllValidTemplates

    /**
     * The xsl:output elements of this stylesheet and all it loads, or
     * null when there are none.
     */
    public EffectiveMergedOutputElements getMergedOutputElements() {
      List outputs = new ArrayList();
      collectOutputs(outputs);
      // Null, not an empty merge, so callers can tell there is no xsl:output at all.
      return outputs.isEmpty() ? null : new EffectiveMergedOutputElements(outputs);
    } // getMergedOutputElements

    private void collectOutputs(List outputs) {
      for (int i = 0; i < jjtGetNumChildren(); i++) {
        // Only direct children are collected here; loaded stylesheets add theirs through the
        // recursion below.
        if (jjtGetChild(i) instanceof Output) outputs.add(jjtGetChild(i));
      }
      for (int i = 0; i < m_includedStylesheets.size(); i++) {
        ((XTQProgram)m_includedStylesheets.get(i)).collectOutputs(outputs);
      }
    } // collectOutputs
} // class XTQProgram
