package com.ibm.xtq.ast.nodes;

/**
 * An xsl:decimal-format.
 */
public class DecimalFormatting extends Expr {
} // class DecimalFormatting
