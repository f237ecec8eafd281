package com.ibm.xtq.xslt.drivers;

/**
 * The linker's settings.
 */
public class LinkerSettings {
    protected boolean m_testInputSpecialization = false;

    public boolean isTestInputSpecialization() {
      return m_testInputSpecialization;
    } // isTestInputSpecialization
} // class LinkerSettings
