package com.ibm.xtq.ast.nodes;

/**
 * A text node of the stylesheet.
 */
public class Text extends Expr {
    protected String m_text;

    public Text(String text) {
      m_text = text;
    } // Text

    public String getText() {
      return m_text;
    } // getText
} // class Text
