package com.ibm.xtq.scontext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * What the parser learns of a stylesheet as a whole: its global
 * variables and params, the count of generated namespace prefixes, and
 * one table of QNames, so that equal names are one object.
 */
public class StaticContext {
    protected Map m_globals = new LinkedHashMap();
    protected Map m_qnames = new HashMap();
    protected int m_nsPrefixCounter = 0;

    /**
     * The one QName object for this namespace URI and local name.
     */
    public QName getQName(String uri, String local) {
      QName qname = new QName(uri == null ? "" : uri, local);
      QName known = (QName)m_qnames.get(qname);
      if (known != null) return known;
      m_qnames.put(qname, qname);
      return qname;
    } // getQName

    public boolean hasGlobals() {
      return !m_globals.isEmpty();
    } // hasGlobals

    /**
     * QName to VariableBase, the highest import precedence winning.
     */
    public Map getGlobals() {
      return m_globals;
    } // getGlobals

    public int getNSPrefixCounter() {
      return m_nsPrefixCounter;
    } // getNSPrefixCounter

    /**
     * Counts a generated namespace prefix and returns its number.
     */
    public int nextNSPrefix() {
      return m_nsPrefixCounter++;
    } // nextNSPrefix
} // class StaticContext
