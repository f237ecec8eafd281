package com.ibm.xtq.xslt.translator;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.nodes.Template;

import java.util.List;

/**
 * The templates of one mode and their test sequences, indexed by node
 * kind or expanded type.
 */
public class Mode {
    public void addTemplate(Template template) {
      throw new UnsupportedOperationException("Mode.addTemplate");
    } // addTemplate

    public List getTemplates() {
      throw new UnsupportedOperationException("Mode.getTemplates");
    } // getTemplates

    public TestSeq[] getTestSeq() {
      throw new UnsupportedOperationException("Mode.getTestSeq");
    } // getTestSeq

    public TestSeq getChildNodeTestSeq() {
      throw new UnsupportedOperationException("Mode.getChildNodeTestSeq");
    } // getChildNodeTestSeq

    public Expr getRootPattern() {
      throw new UnsupportedOperationException("Mode.getRootPattern");
    } // getRootPattern
} // class Mode
