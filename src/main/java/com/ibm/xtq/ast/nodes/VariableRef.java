package com.ibm.xtq.ast.nodes;

/**
 * A variable reference; its QName is the variable's name.
 */
public class VariableRef extends Expr {
} // class VariableRef
