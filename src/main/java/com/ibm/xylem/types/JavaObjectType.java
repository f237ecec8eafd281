package com.ibm.xylem.types;

import com.ibm.xylem.Type;

/** The type of the Java objects of a class, named by that class. */
public class JavaObjectType extends Type {
    public static final JavaObjectType s_javaHashMapType = new JavaObjectType("java.util.HashMap");
    public static final JavaObjectType s_javaStringType = new JavaObjectType("java.lang.String");

    public JavaObjectType(String className) { super(className); }
}
