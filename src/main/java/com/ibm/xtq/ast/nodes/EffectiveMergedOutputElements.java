package com.ibm.xtq.ast.nodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;

/**
 * The merge of all xsl:output elements: where two give the same
 * attribute, the one of higher import precedence wins, and of equal
 * precedence the later one; cdata-section-elements is the union of all.
 */
public class EffectiveMergedOutputElements {
    protected List m_outputs;

    public EffectiveMergedOutputElements(List outputs) {
      m_outputs = new ArrayList(outputs);
      // Sorting ascending by import precedence lets the loop below overwrite with the higher one.
      // Collections.sort is stable, so outputs of equal precedence keep their list order and the
      // later one still wins.
      Collections.sort(m_outputs, new Comparator() {
        public int compare(Object a, Object b) {
          return precedence(a) - precedence(b);
        } // compare
      });
    } // EffectiveMergedOutputElements

    private static int precedence(Object output) {
      return ((XTQProgram)((Output)output).jjtGetParent()).getImportPrecedence();
    } // precedence

    /**
     * The attributes given in the namespace uri, as a new Properties.
     */
    public Properties getEffectiveMergedXslOutputProperties(String uri) {
      Properties properties = new Properties();
      for (int i = 0; i < m_outputs.size(); i++) {
        Attributes attrs = ((Output)m_outputs.get(i)).getAttributes();
        // A null Attributes counts as no attributes.
        for (int a = 0; attrs != null && a < attrs.getLength(); a++) {
          if (!uri.equals(attrs.getURI(a))) continue;
          String name = attrs.getLocalName(a), value = attrs.getValue(a);
          // cdata-section-elements is joined with a space instead of replaced, so it becomes the
          // union of all. Duplicate names are kept.
          if (name.equals("cdata-section-elements") && properties.getProperty(name) != null) {
            value = properties.getProperty(name) + " " + value;
          }
          properties.setProperty(name, value);
        }
      }
      return properties;
    } // getEffectiveMergedXslOutputProperties
} // class EffectiveMergedOutputElements
