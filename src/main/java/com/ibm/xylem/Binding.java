package com.ibm.xylem;

/** A name bound to a value, of a type if one is given. */
public class Binding {

    private final String m_name;
    private final Type m_type;

    public Binding(String name) { this(name, null); }

    public Binding(String name, Type type) {
        m_name = name;
        m_type = type;
    }

    public Binding(String name, Type type, TypeEnvironment environment) { this(name, type); }

    public String getName() { return m_name; }

    public Type getType() { return m_type; }

    /** Dumps as <code>name : type</code>, or the bare name when untyped. */
    public String toString() {
        String name = Instruction.word(m_name);
        return m_type == null ? name : name + " : " + m_type;
    }

} // class Binding
