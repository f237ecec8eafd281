package com.ibm.xylem;

/** The types of names in scope; only named so far. */
public class TypeEnvironment {
}
