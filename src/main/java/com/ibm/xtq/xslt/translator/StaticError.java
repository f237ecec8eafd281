package com.ibm.xtq.xslt.translator;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.xslt.res.ErrorMsg;

/**
 * An error in the stylesheet, found while compiling it.
 */
public class StaticError extends RuntimeException {
    protected Expr m_location;

    public StaticError(String key, Object... args) {
      super(new ErrorMsg(key, args).getFormattedMessage());
    } // StaticError

    /**
     * The node where the error is, or null.
     */
    public Expr getLocation() {
      return m_location;
    } // getLocation

    /**
     * Sets the node where the error is, unless one is already set.
     */
    public StaticError setLocation(Expr location) {
      if (m_location == null) m_location = location;
      return this;
    } // setLocation
} // class StaticError
