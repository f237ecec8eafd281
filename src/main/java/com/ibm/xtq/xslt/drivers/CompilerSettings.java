/*
 * Holds four compiler options as mutable fields, each with a getter and a setter that store or
 * return the value as given, with no checks on what is passed in; a new instance keeps the
 * defaults set on the fields until a setter is called.
 */
package com.ibm.xtq.xslt.drivers;

/**
 * The compiler's settings, set from the command line.
 */
public class CompilerSettings {
    protected boolean m_streamResultOnly = false;
    /**
     * Starts as "xml"; the setter accepts any string, null included.
     */
    protected String m_streamResultDefaultOutputMethod = "xml";
    /**
     * Starts null, so getForcedOutputEncoding returns null until setForcedOutputEncoding stores a
     * value.
     */
    protected String m_forcedOutputEncoding = null;
    protected boolean m_streamResultNoMeta = false;

    public boolean isStreamResultOnly() {
      return m_streamResultOnly;
    } // isStreamResultOnly

    public void setStreamResultOnly(boolean streamResultOnly) {
      m_streamResultOnly = streamResultOnly;
    } // setStreamResultOnly

    public String getStreamResultDefaultOutputMethod() {
      return m_streamResultDefaultOutputMethod;
    } // getStreamResultDefaultOutputMethod

    public void setStreamResultDefaultOutputMethod(String method) {
      m_streamResultDefaultOutputMethod = method;
    } // setStreamResultDefaultOutputMethod

    public String getForcedOutputEncoding() {
      return m_forcedOutputEncoding;
    } // getForcedOutputEncoding

    public void setForcedOutputEncoding(String encoding) {
      m_forcedOutputEncoding = encoding;
    } // setForcedOutputEncoding

    public boolean isStreamResultNoMeta() {
      return m_streamResultNoMeta;
    } // isStreamResultNoMeta

    public void setStreamResultNoMeta(boolean noMeta) {
      m_streamResultNoMeta = noMeta;
    } // setStreamResultNoMeta
} // class CompilerSettings
