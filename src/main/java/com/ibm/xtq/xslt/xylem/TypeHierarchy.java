package com.ibm.xtq.xslt.xylem;

import com.ibm.xylem.Module;

/** The module's least-upper-bound resolver (Module.m_lubResolver); it only holds the module. */
public class TypeHierarchy {
    private final Module m_module;

    /**
     * Only stores the module; nothing checks it, so a null module is kept as given.
     */
    public TypeHierarchy(Module module) {
        m_module = module;
    }
}
