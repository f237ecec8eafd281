/*
 * Checks how template bodies are translated: named templates and their params, with-param,
 * current(), attribute sets and other instructions. Each test compiles one stylesheet through
 * Compile and looks for fragments of the dumped module, written with its exact newlines and
 * indentation. Failure cases expect a null module, status 1 and an error that starts with the path
 * and line.
 */
package com.ibm.xtq.xslt.drivers;

import static com.ibm.xtq.xslt.drivers.XSLTCompilerTest.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Template bodies: named templates and their params, attribute sets, and
 * the other XSLT instructions.
 */
public class TemplateBodyTest {
    @Test
    public void namedTemplatesAndParams() throws Exception {
      Compile c = new Compile();
      // Template t declares x with no default, y with a select, z with whitespace-only content,
      // and w whose whitespace xml:space keeps. The root calls t, applies templates with a param
      // in the default mode and in mode m, and applies a plain mode m_x.
      String module = c.run(c.write("named.xsl",
        "<xsl:template name='t'><xsl:param name='x'/><xsl:param name='y' select=\"'dflt'\"/><xsl:param name='z'> </xsl:param>"
        + "<xsl:param name='w' xml:space='preserve'> </xsl:param>"
        + "<xsl:value-of select='$x + $y'/></xsl:template>"
        + "<xsl:template match='/'><xsl:call-template name='t'><xsl:with-param name='x' select='1'/>"
        + "</xsl:call-template><xsl:apply-templates select='*'><xsl:with-param name='x' select='2'/>"
        + "</xsl:apply-templates><xsl:variable name='y' select='3'/><xsl:call-template name='t'>"
        + "<xsl:with-param name='y' select='4'/><xsl:with-param name='x' select='$y'/></xsl:call-template>"
        + "<xsl:apply-templates mode='m'><xsl:with-param name='x' select='1'/></xsl:apply-templates>"
        + "<xsl:apply-templates mode='m_x'/></xsl:template>"));
      // The function for t takes the shared context arguments and then its params in declaration
      // order. Each with-param value is first bound to a numbered with-param temporary, then to
      // the param's name.
      assertHas(module, new String[] {
        "\nfunction t$template-xsltc$ (__current__ : cursor, __contextposition__ : int, __contextlast__ : int,"
        + " __root__ : cursor, __seenroot__ : boolean, __seenscript__ : boolean, __parentnodename__ : char*,"
        + " __currentTemplRule__ : int, __parameters__ : java.util.HashMap, x, y, z, w)\n",
        "(let with-param$0\n        1.0\n        (let x\n          with-param$0\n          (let x\n            x\n"
        + "            (let y\n              \"dflt\"\n"
        // a param of whitespace only defaults to the empty string, unless xml:space preserves it
        + "              (let z\n                \"\"\n                (let w\n                  (stream SAXEvent\n"
        + "                    (stream SAXEvent\n                      (constructor-instantiation addText\n"
        + "                        \" \")))\n                  (function-call t$template-xsltc$\n",
        // every with-param is computed in the caller's scope before any is bound: x is the caller's y
        "(let with-param$1\n            4.0\n            (let with-param$2\n              y\n"
        + "              (let y\n                with-param$1\n                (let x\n                  with-param$2\n",
        "\nfunction $applyTemplates$$x (", "(function-call $applyTemplates$$x\n",
        // mode m with the with-param x is not mode m_x
        "\nfunction $applyTemplates$m$$x (", "\nfunction $applyTemplates$m_x (" });
      // Calling the undefined template u fails compilation.
      assertNull(c.run(c.write("missing.xsl", "<xsl:template match='/'><xsl:call-template name='u'/></xsl:template>")));
      assertEquals(1, c.m_status);
    } // namedTemplatesAndParams

    @Test
    public void currentIsTheNodeOfTheInstruction() throws Exception {
      Compile c = new Compile();
      // current() is read inside the predicate of a path that starts from the root, where the
      // context node has moved.
      String module = c.run(c.write("current.xsl",
        "<xsl:template match='item'><xsl:value-of select='//ref[@id = current()/@ref]'/></xsl:template>"));
      // bound to the template's node before the path moves __current__, and read in the predicate
      assertHas(module, new String[] {
        "(let $current\n            __current__\n            (coerce char*\n",
        "(step-cursor 2 2 ref\n                                    $current))" });
    } // currentIsTheNodeOfTheInstruction

    @Test
    public void attributeSets() throws Exception {
      Compile c = new Compile();
      // The two sets share the name s. The first calls template t, declared after it, and the
      // second adds attribute b.
      String module = c.run(c.write("sets.xsl",
        "<xsl:attribute-set name='s'><xsl:attribute name='a'><xsl:call-template name='t'/></xsl:attribute>"
        + "</xsl:attribute-set><xsl:template name='t'>1</xsl:template>"
        + "<xsl:attribute-set name='s'><xsl:attribute name='b'>2</xsl:attribute></xsl:attribute-set>"
        + "<xsl:template match='/'><p xsl:use-attribute-sets='s'/><xsl:element name='q' use-attribute-sets='s'/>"
        + "</xsl:template>"));
      // Each definition of s becomes its own function, numbered in document order as s$0 and s$1.
      // The literal element passes its context on to the later one.
      assertHas(module, new String[] {
        // position() and last() are bound in a set, as the call-template in it passes them on
        "\nfunction s$0$attribset-xsltc$ (__current__ : cursor, __contextposition__ : int, __contextlast__ : int,",
        "\nfunction s$1$attribset-xsltc$ (", "; From line 1 of the XSLT source\n  (stream SAXEvent\n"
        + "    (function-call s$0$attribset-xsltc$\n      __current__\n      __contextposition__\n",
        "(function-call s$1$attribset-xsltc$\n        __current__\n        __contextposition__\n",
        // named templates are known before the attribute sets are compiled
        "\"a\"\n        \"\"\n        (function-call get-top-level-textNodes\n"
        + "          (stream SAXEvent\n            (function-call t$template-xsltc$\n" });
      // the literal element and xsl:element call the later set, which calls the earlier
      assertEquals(2, module.split("\\(function-call s\\$1\\$attribset").length - 1);
      assertEquals(1, module.split("\\(function-call s\\$0\\$attribset").length - 1);
    } // attributeSets

    @Test
    public void otherInstructions() throws Exception {
      Compile c = new Compile();
      // Covers for-each with a numeric sort, choose, number, comment and if with copy. It also
      // covers xsl:element with a namespace, and xsl:element with a computed name under default
      // and prefixed namespace declarations. The template ends with a terminating message that
      // reads a local variable.
      String module = c.run(c.write("body.xsl",
        "<xsl:template match='/'><xsl:for-each select='//item'><xsl:sort select='@n' data-type='number'/>"
        + "<xsl:choose><xsl:when test='@n = 1'>one</xsl:when><xsl:otherwise><xsl:number/></xsl:otherwise>"
        + "</xsl:choose></xsl:for-each><xsl:comment>c</xsl:comment>"
        + "<xsl:element name='e' namespace='urn:x'/><xsl:if test='true()'><xsl:copy/></xsl:if>"
        + "<xsl:element name='{name()}' xmlns='urn:d' xmlns:p='urn:p'/>"
        + "<xsl:variable name='v' select='2'/><xsl:message terminate='yes'><xsl:value-of select='$v'/></xsl:message>"
        + "</xsl:template>"));
      // Sorting goes through the runtime's sort-nodes. xsl:number gets a node counter field listed
      // by xdm-node-counter-fields, the namespaced element gets the generated prefix ns0 with a
      // prefix count of 1, and terminate='yes' yields a terminate instruction.
      assertHas(module, new String[] {
        "(module-function-call xslt1 sort-nodes\n", "(for-each __current__ __contextposition__ cursor\n",
        "(module-function-call xslt1 number\n", "\"__nodecounter$0\"",
        "function xdm-node-counter-fields () forced\n  (stream java.lang.String\n    (char-stream-to-java-string\n"
        + "      \"__nodecounter$0\"))",
        "(constructor-instantiation comment\n          (function-call validate-comment-content\n",
        "(constructor-instantiation startElement\n          \"ns0:e\"\n          \"urn:x\")",
        "function get-ns-prefix-count () forced\n  1\n",
        // a computed name: the namespace of its prefix in scope, else the default namespace
        "\"xml\")\n                  \"http://www.w3.org/XML/1998/namespace\")\n",
        "(module-function-call xslt1 substring-before\n                        $qname\n                        \":\")\n"
        + "                      \"p\")\n                    \"urn:p\")\n                  \"urn:d\"))))",  "(terminate SAXEvent*\n", "(let v\n        2.0\n" });
    } // otherInstructions

    @Test
    public void unknownInstructionIsAnError() throws Exception {
      Compile c = new Compile();
      File file = c.write("frob.xsl", "<xsl:template match='/'>\n<xsl:frob/></xsl:template>");
      assertNull(c.run(file));
      assertEquals(1, c.m_status);
      assertTrue(c.m_err, c.m_err.startsWith(file.getPath() + ":2: ") && c.m_err.indexOf("xsl:frob") > 0);
    } // unknownInstructionIsAnError
} // class TemplateBodyTest
