/*
 * Tests drive the stylesheet compiler end to end: each test writes a stylesheet body to a file
 * through the Compile helper, runs it, and checks the result. When compiling succeeds, the
 * returned module text is searched for fragments with assertHas. Because those fragments carry
 * their own newlines and indentation, they depend on the exact layout of the dumped module. When
 * compiling fails, the tests expect a null module, a status of 1, and an error message that starts
 * with the file path and a line number.
 */
package com.ibm.xtq.xslt.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Compiling a stylesheet of match templates into a module, and the errors
 * that stop it.
 */
public class XSLTCompilerTest {
    /**
     * Each fragment is matched with indexOf rather than by equality, so unrelated changes
     * elsewhere in the module do not matter, but a change in the indentation or line breaks inside
     * a fragment makes the test fail. The assertion message names the fragment that was not found.
     */
    static void assertHas(String module, String[] parts) {
      for (int i = 0; i < parts.length; i++) {
        assertTrue("missing " + parts[i], module.indexOf(parts[i]) >= 0);
      }
    } // assertHas

    @Test
    public void compilesMatchTemplatesAndModes() throws Exception {
      Compile c = new Compile();
      // The stylesheet has four templates, two in the default mode and two in mode m. The
      // fragments expect one function per pattern, named pattern$mode$..., with null as the mode
      // part for the default mode, and a separate $applyTemplates function for each mode.
      String module = c.run(c.write("list.xsl",
        "<xsl:template match='/'><html><xsl:apply-templates select='doc/item[@n &gt; 1]'/></html></xsl:template>"
        + "<xsl:template match='item'><li><xsl:value-of select=\"concat(@n, ': ', .)\"/></li></xsl:template>"
        + "<xsl:template match='note' mode='m'/><xsl:template match='@id[. = 1]' mode='m'/>"));
      // A status of 0 marks a compile that produced a module.
      assertEquals(0, c.m_status);
      assertHas(module, new String[] {
        "module list\n", "\nfunction /$null$match-template-xsltc$ (__current__ : cursor,",
        "\nfunction item$null$match-template-xsltc$ (", "\nfunction note$m$match-template-xsltc$ (",
        "\nfunction $applyTemplates (", "\nfunction $applyTemplates$m (", "\nfunction main (",
        "(expanded-type-id\n", "(get-node-type\n", "(literal-match\n              15\n",
        "(constructor-instantiation startElement\n            \"html\"",
        "(step-cursor 3 1 item\n", "(function-call $xsltc-compare$gt\n", "(module-function-call xslt1 concat\n",
        "function xdm-names () forced\n", "(char-stream-to-java-string\n      \"item\")",
        // an attribute that no pattern of its name matches gets the built-in rule: its value
        "__parameters__))\n                (coerce SAXEvent*\n                  __current__)))\n" });
    } // compilesMatchTemplatesAndModes

    @Test
    public void translatesXPathByItsRules() throws Exception {
      Compile c = new Compile();
      // Each value-of exercises one XPath 1.0 comparison or conversion rule. Comparing a string
      // with a number becomes a numeric comparison with the string coerced to double. Comparing a
      // boolean with a string coerces to boolean, and != becomes not over the equality. Two
      // strings use deep-equality. The predicate [2] becomes a position test against 2.0. The
      // fragment variable r goes through do-nodeset, and the top-level g is called as $var$g.
      String module = c.run(c.write("rules.xsl", "<xsl:variable name='g' select='1'/><xsl:template match='/'>"
        + "<xsl:variable name='r'><a/></xsl:variable><xsl:value-of select=\"'1' = 1\"/>"
        + "<xsl:value-of select=\"true() != 'x'\"/><xsl:value-of select=\"'a' = 'b'\"/><xsl:value-of select='item[2]'/>"
        + "<xsl:value-of select='count($r/a) + string-length($r) + $g'/><xsl:value-of select='*/b[1]'/>"
        + "</xsl:template>"));
      assertHas(module, new String[] {
        "(numerical-comparison =\n                  (coerce double\n                    \"1\")\n                  1.0)",
        "(not\n                  (primitive-equality\n                    true\n                    (coerce boolean\n",
        "(deep-equality\n                  \"a\"\n                  \"b\")",
        "(numerical-comparison =\n                                (coerce double\n                                  __contextposition__)\n"
        + "                                2.0)",
        "(step-cursor 3 1 a\n                        (function-call do-nodeset\n                          r))",
        "(module-function-call xslt1 string-length\n                      (function-call get-top-level-textNodes\n",
        "(function-call $var$g\n",
        // the b[1] of every context node together, in document order
        "(module-function-call xslt1 union\n                  (node-stream-cursor\n                    (for-each $n null cursor\n" });
    } // translatesXPathByItsRules

    @Test
    public void reportsErrorsAndWritesNothing() throws Exception {
      Compile c = new Compile();
      File bad = c.write("bad.xsl", "\n<xsl:template match='/'>\n<xsl:value-of select='doc/'/></xsl:template>");
      assertNull(c.run(bad));
      assertEquals(1, c.m_status);
      assertTrue(c.m_err, c.m_err.startsWith(bad.getPath() + ":3: ") && c.m_err.indexOf("doc/") > 0);
      File broken = c.write("broken.xsl", "\n<xsl:template match='/'>");
      assertNull(c.run(broken));
      assertTrue(c.m_err, c.m_err.startsWith(broken.getPath() + ":2: "));
      // Given only an option and no stylesheet, the static entry point is expected to return 1.
      assertEquals(1, XSLTCompiler.run(new String[] { "-stream" }));
    } // reportsErrorsAndWritesNothing
} // class XSLTCompilerTest
