package com.ibm.xtq.xslt.translator;

import com.ibm.xtq.ast.nodes.Template;

import java.util.List;

/**
 * The patterns of one kernel type in a mode, highest first.
 */
public class TestSeq {
    public List _origPatterns;
    protected int m_kernelType;
    protected Mode m_mode;

    public TestSeq(List patterns, int kernelType, Mode mode) {
      _origPatterns = patterns;
      m_kernelType = kernelType;
      m_mode = mode;
    } // TestSeq

    public List getPatterns() {
      throw new UnsupportedOperationException("TestSeq.getPatterns");
    } // getPatterns

    public int getKernelType() {
      return m_kernelType;
    } // getKernelType

    public Mode getMode() {
      return m_mode;
    } // getMode

    public Template getDefault() {
      throw new UnsupportedOperationException("TestSeq.getDefault");
    } // getDefault

    public double getPriority() {
      throw new UnsupportedOperationException("TestSeq.getPriority");
    } // getPriority

    public int getPosition() {
      throw new UnsupportedOperationException("TestSeq.getPosition");
    } // getPosition

    public void reduce() {
      throw new UnsupportedOperationException("TestSeq.reduce");
    } // reduce
} // class TestSeq
