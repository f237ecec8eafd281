package com.ibm.xtq.ast.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * The QNames of a use-attribute-sets attribute.
 */
public class UseAttributeSets extends Expr {
    protected List m_qnames = new ArrayList();

    public List getQNames() {
      return m_qnames;
    } // getQNames
} // class UseAttributeSets
