package com.ibm.xtq.xml.xdm;

/** The runtime's node cursor; only named by the translator. */
public interface XDMCursor {
}
