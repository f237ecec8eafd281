package com.ibm.xtq.xslt.translator;

import com.ibm.xtq.xslt.drivers.XSLTLinker;
import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The namespace-prefix count and the static namespace tables: the
 * prefix/URI pairs declared by literal result elements.
 */
public class NamespaceHelper {
    static final String COUNT_FUNCTION = "get-ns-prefix-count";

    /** prefix, uri, prefix, uri, ... in registration order. */
    protected List m_pairs = new ArrayList();
    protected Set m_seen = new HashSet();

    /**
     * A function, of no parameters, returning the count of generated
     * namespace prefixes.
     */
    public Function generateGetNSPrefixCountFunction(int count) {
      return new Function(COUNT_FUNCTION, new Binding[0], LiteralInstruction.integerLiteral(count));
    } // generateGetNSPrefixCountFunction

    public Instruction callGetNSPrefixCountFunction() {
      return new FunctionCallInstruction(COUNT_FUNCTION, new Instruction[0]);
    } // callGetNSPrefixCountFunction

    /**
     * Registers a namespace declaration for the static tables.
     */
    public void addNamespace(String prefix, String uri) {
      if (m_seen.add(prefix + " " + uri)) {
        m_pairs.add(prefix);
        m_pairs.add(uri);
      }
    } // addNamespace

    /**
     * A function returning the registered pairs, flattened.
     */
    public Function generateGetStaticNamespaceTablesFunction() {
      return new Function("get-static-namespace-tables", new Binding[0],
                          XSLTLinker.makeStringArrayBody((String[])m_pairs.toArray(new String[0])));
    } // generateGetStaticNamespaceTablesFunction
} // class NamespaceHelper
