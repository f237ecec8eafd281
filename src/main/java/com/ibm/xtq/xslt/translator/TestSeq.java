package com.ibm.xtq.xslt.translator;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.nodes.Template;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The patterns of one kernel type in a mode, highest first (after
 * XSLTC's TestSeq).
 */
public class TestSeq {
    public List _origPatterns;
    protected List m_patterns;
    protected Template m_default;
    protected int m_kernelType;
    protected Mode m_mode;

    /**
     * The patterns must be ordered highest first.
     */
    public TestSeq(List patterns, int kernelType, Mode mode) {
      // Both fields start as the same sorted list. reduce replaces m_patterns but leaves
      // _origPatterns whole.
      _origPatterns = patterns;
      m_patterns = patterns;
      m_kernelType = kernelType;
      m_mode = mode;
    } // TestSeq

    /**
     * The patterns to test, the default's excluded once reduced.
     */
    public List getPatterns() {
      return m_patterns;
    } // getPatterns

    public int getKernelType() {
      return m_kernelType;
    } // getKernelType

    public Mode getMode() {
      return m_mode;
    } // getMode

    /**
     * The template of the first pattern that the kernel type decides, or
     * null.
     */
    public Template getDefault() {
      return m_default;
    } // getDefault

    public double getPriority() {
      // Ranks by the first, highest pattern. Groups are only made to be added to, so the list is
      // never empty.
      return Mode.getPriority((Expr)_origPatterns.get(0));
    } // getPriority

    public int getPosition() {
      return m_mode.getPosition((Expr)_origPatterns.get(0));
    } // getPosition

    public int getImportPrecedence() {
      return XSLTCHelper.getTemplateForPattern((Expr)_origPatterns.get(0)).getImportPrecedence();
    } // getImportPrecedence

    /**
     * Keeps the patterns before the first that the kernel type decides,
     * whose template becomes the default.
     */
    public void reduce() {
      // Each call starts again from _origPatterns, so repeating reduce gives the same result.
      m_patterns = new ArrayList();
      m_default = null;
      for (Iterator iter = _origPatterns.iterator(); iter.hasNext();) {
        Expr pattern = (Expr)iter.next();
        if (Mode.isWildcard(pattern)) {
          m_default = XSLTCHelper.getTemplateForPattern(pattern);
          // Patterns after the first wildcard are dropped. That wildcard matches every node of
          // this kernel type and ranks higher, so the later patterns could never be chosen.
          break;
        }
        m_patterns.add(pattern);
      }
    } // reduce
} // class TestSeq
