package com.ibm.xylem;

/** The types of names in scope; it has no members and is only passed along. */
public class TypeEnvironment {
}
