package com.ibm.xylem.types;

import com.ibm.xylem.Type;

/** The type of streams of an element type; dumps as <code>ELEMENT*</code>. */
public class StreamType extends Type {
    public StreamType(Type elementType) { super(elementType + "*"); }
}
