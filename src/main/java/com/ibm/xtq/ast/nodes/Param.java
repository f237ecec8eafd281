package com.ibm.xtq.ast.nodes;

/**
 * An xsl:param.
 */
public class Param extends VariableBase {
} // class Param
