package com.ibm.xtq.ast.nodes;

/**
 * An xsl:with-param.
 */
public class WithParam extends VariableBase {
} // class WithParam
