package com.ibm.xylem;

/** A whole Xylem program; only named so far. */
public class Program {
}
