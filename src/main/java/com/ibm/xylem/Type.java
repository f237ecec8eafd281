package com.ibm.xylem;

import com.ibm.xylem.types.StreamType;

/** A Xylem type. It dumps as its name; types with the same name are equal. */
public abstract class Type {

    private final String m_name;
    private StreamType m_streamType;

    protected Type(String name) {
        m_name = name;
    }

    /** Returns the type of streams of this type. */
    public StreamType getStreamType() {
        if (m_streamType == null) m_streamType = new StreamType(this);
        return m_streamType;
    }

    public String toString() { return m_name; }

    public boolean equals(Object other) {
        return other instanceof Type && m_name.equals(other.toString());
    }

    public int hashCode() { return m_name.hashCode(); }

} // class Type
