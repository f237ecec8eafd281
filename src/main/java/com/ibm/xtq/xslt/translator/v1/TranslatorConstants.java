/*
 * Integer codes for XPath axes and node kinds, passed as plain ints to the step, axis and
 * node-type instructions.
 */
package com.ibm.xtq.xslt.translator.v1;

/**
 * Axis numbers and node kinds.
 */
public interface TranslatorConstants {
    /**
     * Axis codes overlap node-kind codes, such as NAMESPACE and DOCUMENT both being 9, so an int
     * means whatever the argument it fills takes it as.
     */
    public static final int ANCESTOR = 0;
    public static final int ANCESTOR_OR_SELF = 1;
    public static final int ATTRIBUTE = 2;
    public static final int CHILD = 3;
    public static final int DESCENDANT = 4;
    public static final int DESCENDANT_OR_SELF = 5;
    public static final int FOLLOWING = 6;
    public static final int FOLLOWING_SIBLING = 7;
    public static final int NAMESPACE = 9;
    public static final int PARENT = 10;
    public static final int PRECEDING = 11;
    public static final int PRECEDING_SIBLING = 12;
    public static final int SELF = 13;

    public static final int ROOT = 0;
    public static final int ELEMENT = 1;
    public static final int TEXT = 3;
    public static final int PROCESSING_INSTRUCTION = 7;
    public static final int COMMENT = 8;
    public static final int DOCUMENT = 9;
    /**
     * As the highest kind code, 13 stays below NTYPES, which is 14, so kinds and name-based
     * expanded types never collide.
     */
    public static final int NAMESPACE_NODE = 13;
    public static final int NODE = -1;

    /** The expanded type of the first name in the compiler's names index. */
    public static final int NTYPES = 14;
} // interface TranslatorConstants
