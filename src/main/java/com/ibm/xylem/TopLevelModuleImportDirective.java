/*
 * Records a module import; Module keeps it, and Module.dump writes "import", then the local name,
 * then the module name.
 */
package com.ibm.xylem;

/** Imports a module under a local name. */
public class TopLevelModuleImportDirective {
    final String m_localName;
    final ModuleSignature m_signature;
    final String m_moduleName;

    public TopLevelModuleImportDirective(String localName, ModuleSignature signature, String moduleName) {
        m_localName = localName;
        m_signature = signature;
        m_moduleName = moduleName;
    }
}
