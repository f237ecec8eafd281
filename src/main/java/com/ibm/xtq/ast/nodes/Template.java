package com.ibm.xtq.ast.nodes;

import javax.xml.namespace.QName;

/**
 * An xsl:template; its QName is the value of its name attribute.
 */
public class Template extends Expr {
    protected QName m_modeName;
    protected boolean m_disabled = false;
    protected XTQProgram m_program;

    public boolean isNamed() {
      return m_qname != null;
    } // isNamed

    public boolean isDisabled() {
      return m_disabled;
    } // isDisabled

    /**
     * Disables the name of a template overridden by one of higher
     * import precedence.
     */
    public void setDisabled(boolean disabled) {
      m_disabled = disabled;
    } // setDisabled

    public boolean isSimpleNamedTemplate() {
      return isNamed() && !m_disabled;
    } // isSimpleNamedTemplate

    public QName getModeName() {
      return m_modeName;
    } // getModeName

    public void setModeName(QName modeName) {
      m_modeName = modeName;
    } // setModeName

    public Expr getPattern() {
      return getAttributeExpr("match");
    } // getPattern

    public XTQProgram getXTQProgram() {
      return m_program;
    } // getXTQProgram

    public void setXTQProgram(XTQProgram program) {
      m_program = program;
    } // setXTQProgram

    public int getImportPrecedence() {
      return m_program.getImportPrecedence();
    } // getImportPrecedence
} // class Template
