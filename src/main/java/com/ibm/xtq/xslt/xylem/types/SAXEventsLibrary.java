package com.ibm.xtq.xslt.xylem.types;

import com.ibm.xylem.Type;
import com.ibm.xylem.types.NamedType;

/** The types of SAX events. */
public class SAXEventsLibrary {
    private static final NamedType s_saxEvent = new NamedType("SAXEvent");

    private SAXEventsLibrary() { }

    /** The named type <code>SAXEvent</code>. */
    public static Type getSAXEvent() { return s_saxEvent; }

    /** The type of streams of SAX events. */
    public static Type getSAXEventStream() { return s_saxEvent.getStreamType(); }
}
