package com.ibm.xtq.xslt.res;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A message from ErrorMessages.properties, formatted with its arguments.
 */
public class ErrorMsg {
    private static final ResourceBundle s_messages =
      ResourceBundle.getBundle("com.ibm.xtq.xslt.res.ErrorMessages");

    protected String m_key;
    protected Object[] m_args;

    public ErrorMsg(String key, Object... args) {
      m_key = key;
      m_args = args;
    } // ErrorMsg

    public String getFormattedMessage() {
      return MessageFormat.format(s_messages.getString(m_key), m_args);
    } // getFormattedMessage
} // class ErrorMsg
