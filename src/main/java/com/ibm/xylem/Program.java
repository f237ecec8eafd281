package com.ibm.xylem;

/** A whole Xylem program; it has no members and is only passed along. */
public class Program {
}
