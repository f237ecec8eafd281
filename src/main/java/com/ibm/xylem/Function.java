package com.ibm.xylem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A named function of a module: its parameters and its body. */
public class Function {

    String m_name;
    public Binding[] m_parameters;
    Instruction m_body;
    boolean m_memoizeResult;
    boolean m_inlineHint;
    boolean m_forced;
    String m_comment;
    private Set m_constraints;

    public Function(String name, Binding[] parameters, Instruction body) {
        m_name = name;
        m_parameters = parameters;
        m_body = body;
    }

    public String getName() { return m_name; }

    public Instruction getBody() { return m_body; }

    public void setBody(Instruction body) { m_body = body; }

    public void setMemoizeResult(boolean memoize) { m_memoizeResult = memoize; }

    public void setInlineHint(boolean inline) { m_inlineHint = inline; }

    public void setComment(String comment) { m_comment = comment; }

    public void setConstraints(Set constraints) { m_constraints = constraints; }

    /**
     * Checks that every identifier of the body is bound by a parameter or
     * an enclosing binder; throws naming the first one that is not.
     */
    public void typeCheckReduced(Module module, List errors) throws TypeCheckException {
        Set bound = new HashSet();
        for (int i = 0; i < m_parameters.length; i++) {
            bound.add(m_parameters[i].getName());
        }
        m_body.checkScope(bound);
    } // typeCheckReduced

} // class Function
