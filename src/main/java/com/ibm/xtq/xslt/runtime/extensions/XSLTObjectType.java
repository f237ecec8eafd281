package com.ibm.xtq.xslt.runtime.extensions;

import com.ibm.xylem.types.NamedType;

/** Holds the type of the objects that extension functions pass around. */
public class XSLTObjectType {
    public static final NamedType s_xsltObjectType = new NamedType("xsltobject");

    private XSLTObjectType() { }
}
