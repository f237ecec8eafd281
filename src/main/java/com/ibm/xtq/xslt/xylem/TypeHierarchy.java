package com.ibm.xtq.xslt.xylem;

import com.ibm.xylem.Module;

/** Resolves the least upper bound of the XSLT types of a module. */
public class TypeHierarchy {
    private final Module m_module;

    public TypeHierarchy(Module module) {
        m_module = module;
    }
}
