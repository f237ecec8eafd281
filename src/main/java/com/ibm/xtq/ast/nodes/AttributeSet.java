package com.ibm.xtq.ast.nodes;

/**
 * An xsl:attribute-set; its QName is the value of its name attribute.
 */
public class AttributeSet extends Expr {
    protected AttributeSet m_mergeSet;
    protected XTQProgram m_program;

    /**
     * The set of the same name and lower import precedence that this one
     * extends, or null.
     */
    public AttributeSet getMergeSet() {
      return m_mergeSet;
    } // getMergeSet

    public void setMergeSet(AttributeSet mergeSet) {
      m_mergeSet = mergeSet;
    } // setMergeSet

    public UseAttributeSets getUseSets() {
      return (UseAttributeSets)getAttributeExpr("use-attribute-sets");
    } // getUseSets

    public XTQProgram getXTQProgram() {
      return m_program;
    } // getXTQProgram

    public void setXTQProgram(XTQProgram program) {
      m_program = program;
    } // setXTQProgram

    public int getImportPrecedence() {
      return m_program.getImportPrecedence();
    } // getImportPrecedence
} // class AttributeSet
