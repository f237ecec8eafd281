/*
 * Six singleton XPath 1.0 static types; the package-private constructors stop other packages from
 * making more.
 */
package com.ibm.xtq.xslt.typechecker.v1.types;

/** An XPath 1.0 static type; each is a singleton field here. */
public abstract class Type {
    /**
     * With equals not overridden, types compare by identity, so tests should use these fields.
     */
    public static final BooleanType Boolean = new BooleanType();
    public static final NumberType Number = new NumberType();
    public static final StringType String = new StringType();
    public static final NodeSetType NodeSet = new NodeSetType();
    public static final ResultTreeType ResultTree = new ResultTreeType();
    public static final ReferenceType Reference = new ReferenceType();

    private final java.lang.String m_name;

    Type(java.lang.String name) {
        m_name = name;
    }

    public java.lang.String toString() { return m_name; }
}
