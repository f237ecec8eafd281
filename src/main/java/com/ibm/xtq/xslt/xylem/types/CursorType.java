package com.ibm.xtq.xslt.xylem.types;

import com.ibm.xylem.Type;

/** The type <code>cursor</code>: a sequence of nodes with a current one. */
public class CursorType extends Type {
    public static final CursorType s_cursorType = new CursorType();

    private CursorType() { super("cursor"); }
}
