package com.ibm.xtq.common.utils;

import javax.xml.namespace.QName;

/**
 * Utilities.
 */
public class Util {
    /**
     * The local name, or {uri}local when the name has a namespace.
     */
    public static String getStringRep(QName qname) {
      String uri = qname.getNamespaceURI();
      return (uri == null || uri.length() == 0)
        ? qname.getLocalPart() : "{" + uri + "}" + qname.getLocalPart();
    } // getStringRep
} // class Util
