package com.ibm.xtq.ast.nodes;

/**
 * An xsl:output.
 */
public class Output extends Expr {
} // class Output
