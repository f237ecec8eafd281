package com.ibm.xtq.ast.nodes;

/**
 * A function call; its QName is the function's name, its children the
 * arguments.
 */
public class FunctionCall extends Expr {
} // class FunctionCall
