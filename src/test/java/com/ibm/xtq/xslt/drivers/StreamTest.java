/*
 * Checks compilation for a stream result: with -stream, the test reads both the module and a
 * runtime library, xslt1.xylem, written next to it and specialized to the output settings. OUTPUT
 * finishes an xsl:output element and adds a root template, so each test opens the element with its
 * own method.
 */
package com.ibm.xtq.xslt.drivers;

import static com.ibm.xtq.xslt.drivers.ImportTest.function;
import static com.ibm.xtq.xslt.drivers.XSLTCompilerTest.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Compiling for a stream result: the specialized runtime library and the
 * output method.
 */
public class StreamTest {
    private static final String OUTPUT = "omit-xml-declaration='yes' doctype-public='-//W3C//DTD HTML 4.01//EN'"
      + " doctype-system='http://www.w3.org/TR/html4/strict.dtd'/><xsl:template match='/'><p>x</p></xsl:template>";

    @Test
    public void specializesTheRuntimeLibrary() throws Exception {
      Compile c = new Compile();
      // The library shows ISO-8859-1 in the HTML content type, an empty meta stream because
      // -nometa is given, and a doctype built from OUTPUT's public and system ids.
      String module = c.run(c.write("st.xsl", "<xsl:output method='html' " + OUTPUT),
                            "-stream", "-encoding", "ISO-8859-1", "-nometa");
      String library = c.read("xslt1.xylem");
      assertHas(library, new String[] { "function escape-above-character ()\n  '\\u00ff'\n",
        "function contentForHTML ()\n  \"text/html; charset=ISO-8859-1\"\n", "function metaForHTML ()\n  (stream char)\n",
        "(let 2\n    \"<!DOCTYPE \"\n    (let 3\n      \" PUBLIC \\\"-//W3C//DTD HTML 4.01//EN\\\" "
        + "\\\"http://www.w3.org/TR/html4/strict.dtd\\\">\"\n      (stream char\n        2\n        tag\n        3)))" });
      assertHas(module, new String[] { "function main (__parameters__ : java.util.HashMap, __current__ : cursor) forced\n",
        "(module-function-call xslt1 processSAXEvents-html\n", "(new-java-object com.ibm.xtq.xslt.runtime.NamespaceTracker)" });
      assertEquals("", c.m_err);
      // This stylesheet names no method, so -method text decides it. The return value is ignored
      // and st.xylem is read again, because this run overwrites it.
      c.run(c.write("st.xsl", "<xsl:output " + OUTPUT), "-stream", "-method", "text", "-trace");
      assertTrue(c.m_err, c.m_err.indexOf("'text'") > 0);
      module = c.read("st.xylem");
      // -trace adds trace-serialization calls that carry the source path and line.
      assertHas(module, new String[] { "(module-function-call xslt1 processSAXEvents-text\n",
        "(module-function-call xslt1 trace-serialization\n", "\"" + c.m_dir.getPath() + "/st.xsl:1\")" });
      assertTrue(function(module, "main").indexOf("NamespaceTracker") < 0);
    } // specializesTheRuntimeLibrary

    @Test
    public void choosesTheOutputMethod() throws Exception {
      // Each row gives the stylesheet's method, an extra flag and the expected processSAXEvents
      // suffix: -xhtml turns xml into xhtml, and the unknown method fo falls back to html.
      String[][] cases = { { "html", "", "html" }, { "xml", "", "xml" }, { "xml", "-xhtml", "xhtml" },
                           { "text", "", "text" }, { "fo", "", "html" } };
      Compile c = new Compile();
      for (int i = 0; i < cases.length; i++) {
        // An empty flag column passes -nometa instead, so no empty argument reaches the command
        // line; m.xsl is overwritten on each pass.
        String main = function(c.run(c.write("m.xsl", "<xsl:output method='" + cases[i][0] + "'/>"), "-stream",
                                     cases[i][1].length() == 0 ? "-nometa" : cases[i][1]), "main");
        assertHas(main, new String[] { "processSAXEvents-" + cases[i][2] + "\n" });
        // main keeps the NamespaceTracker for every method except text.
        assertTrue(main.indexOf("NamespaceTracker") >= 0 || cases[i][2].equals("text"));
      }
    } // choosesTheOutputMethod
} // class StreamTest
