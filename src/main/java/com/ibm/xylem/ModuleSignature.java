package com.ibm.xylem;

import java.util.HashMap;
import java.util.Map;

/** The parameters of the functions of a module, by function name. */
public class ModuleSignature {
    private final String m_name;
    private final Map m_functions = new HashMap();

    public ModuleSignature(String name) {
        m_name = name;
    }

    /** Returns the parameters recorded for that function, or null. */
    public Binding[] getFunctionSignature(String functionName) {
        return (Binding[]) m_functions.get(functionName);
    }

    /** Records the parameters of a function; null forgets them. */
    public void addFunctionSignature(String functionName, Binding[] parameters) {
        m_functions.put(functionName, parameters);
    }
}
