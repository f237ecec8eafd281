package com.ibm.xylem;

/** A map that compares its keys by identity. */
public class IdentityHashMap extends java.util.IdentityHashMap {
}
