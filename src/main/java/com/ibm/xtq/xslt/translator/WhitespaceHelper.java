/*
 * Defines the action and rule-kind codes for xsl:strip-space and xsl:preserve-space, and
 * WhitespaceRule, a plain holder of one name test's action, namespace, element, strength and
 * priority.
 */
package com.ibm.xtq.xslt.translator;

/**
 * The rules of xsl:strip-space and xsl:preserve-space.
 */
public class WhitespaceHelper {
    public static final int STRIP_SPACE = 1;
    public static final int PRESERVE_SPACE = 2;
    /**
     * These kind codes reuse the values 1 and 2 of the action codes, so a bare int does not show
     * which of the two groups it belongs to.
     */
    public static final int RULE_ELEMENT = 1;
    public static final int RULE_NAMESPACE = 2;
    public static final int RULE_ALL = 3;

    /**
     * One name test of a strip-space or preserve-space element.
     */
    public static class WhitespaceRule {
      protected int m_action;
      protected String m_namespace;
      protected String m_element;
      protected int m_strength;
      protected int m_priority;

      /**
       * Stores the arguments as given, with no checks; the class has no setters.
       */
      public WhitespaceRule(int action, String namespace, String element, int strength, int priority) {
        m_action = action;
        m_namespace = namespace;
        m_element = element;
        m_strength = strength;
        m_priority = priority;
      } // WhitespaceRule

      public int getAction() {
        return m_action;
      } // getAction

      public String getNamespace() {
        return m_namespace;
      } // getNamespace

      public String getElement() {
        return m_element;
      } // getElement

      public int getStrength() {
        return m_strength;
      } // getStrength

      public int getPriority() {
        return m_priority;
      } // getPriority
    } // class WhitespaceRule
} // class WhitespaceHelper
