package com.ibm.xylem;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named set of functions, kept in the order they were added, with the
 * modules it imports.
 */
public class Module {

    private final String m_name;
    private final Map m_functions = new LinkedHashMap();
    private final List m_imports = new ArrayList();

    /** The parameters of each function added. */
    public ModuleSignature m_signature;

    /** What finds the least upper bound of two types. */
    public Object m_lubResolver;

    public Module(String name, Program program, ModuleSignature signature) {
        m_name = name;
        m_signature = signature != null ? signature : new ModuleSignature(name);
    }

    public String getName() { return m_name; }

    /** Adds a function; throws IllegalArgumentException if its name is there. */
    public void addFunction(Function function) {
        addFunction(function, true);
    }

    /** Adds a function, replacing one of that name unless failIfExists. */
    public void addFunction(Function function, boolean failIfExists) {
        String name = function.getName();
        if (failIfExists && m_functions.containsKey(name)) {
            throw new IllegalArgumentException("function " + name + " already in module " + m_name);
        }
        m_functions.put(name, function);
        m_signature.addFunctionSignature(name, function.m_parameters);
    } // addFunction

    /**
     * Puts a function under a new name, replacing what stood there, and
     * takes it from its old name.
     */
    public void renameFunction(Function function, String newName) {
        String oldName = function.getName();
        if (m_functions.get(oldName) == function) {
            m_functions.remove(oldName);
            m_signature.addFunctionSignature(oldName, null);
        }
        function.m_name = newName;
        addFunction(function, false);
    } // renameFunction

    /** Returns the function of that name, or null. */
    public Function getFunction(String name) {
        return (Function) m_functions.get(name);
    }

    /** Marks a function to be generated even when unused. */
    public void forceFunctionGeneration(Function function) {
        function.m_forced = true;
    }

    public void addModuleImportDirective(TopLevelModuleImportDirective directive) {
        m_imports.add(directive);
    }

    /**
     * Writes the module: its name, its imports, then each function's header,
     * flags, comment and body.
     */
    public void dump(PrintWriter writer) {
        writer.print("module " + Instruction.word(m_name) + "\n");
        for (Iterator iter = m_imports.iterator(); iter.hasNext();) {
            TopLevelModuleImportDirective directive = (TopLevelModuleImportDirective) iter.next();
            writer.print("import " + directive.m_localName + " " + directive.m_moduleName + "\n");
        }
        for (Iterator iter = m_functions.values().iterator(); iter.hasNext();) {
            Function function = (Function) iter.next();
            StringBuffer out = new StringBuffer("\nfunction ");
            out.append(Instruction.word(function.getName())).append(" (");
            for (int i = 0; i < function.m_parameters.length; i++) {
                out.append(i > 0 ? ", " : "").append(function.m_parameters[i]);
            }
            out.append(')');
            if (function.m_memoizeResult) out.append(" memoized");
            if (function.m_inlineHint) out.append(" inline");
            if (function.m_forced) out.append(" forced");
            if (function.m_comment != null) out.append("\n; ").append(function.m_comment);
            function.m_body.dump(out.append("\n  "), 2);
            writer.print(out.append('\n'));
        }
        writer.flush();
    } // dump

} // class Module
