/*
 * Checks how top-level XSLT declarations are translated by looking for fragments in the dumped
 * module text. Most tests use Compile, which writes a stylesheet into a temporary directory and
 * runs the command-line compiler. It then reads back the .xylem module, or returns null with the
 * captured stderr and status if compilation fails. The parse and translate helpers skip the
 * command line and drive XSLTParser and XSLTTranslator directly, so a test can set options on the
 * compiler or translator first. Expected fragments carry the dump's exact newlines and
 * indentation, so any change in dump layout breaks them.
 */
package com.ibm.xtq.xslt.drivers;

import static com.ibm.xtq.xslt.drivers.XSLTCompilerTest.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.nodes.XTQProgram;
import com.ibm.xtq.xslt.parser.XSLTParser;
import com.ibm.xtq.xslt.translator.v1.XSLTTranslator;
import com.ibm.xylem.Binding;
import com.ibm.xylem.ModuleSignature;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Top-level declarations: keys, decimal formats, globals, output,
 * whitespace, flags.
 */
public class DeclarationsTest {
    /**
     * Shared by the three translations in globalVariablesAndParams: a param with a string default,
     * a variable whose result-tree value is a b element holding the param's text, and a root
     * template that copies the variable.
     */
    private static final String GLOBALS =
      "<xsl:param name='p' select=\"'x'\"/><xsl:variable name='v'><b><xsl:value-of select='$p'/></b></xsl:variable>"
      + "<xsl:template match='/'><xsl:copy-of select='$v'/></xsl:template><xsl:variable name='collator-decl'/>";

    @Test
    public void keysAndDecimalFormats() throws Exception {
      Compile c = new Compile();
      // Key k is declared twice with different match and use patterns, and the template calls
      // format-number both with the named format eu and with no format name.
      String module = c.run(c.write("keys.xsl",
        "<xsl:key name='k' match='item' use='@id'/><xsl:key name='k' match='note' use='@ref'/>"
        + "<xsl:decimal-format name='eu' decimal-separator=',' grouping-separator='.'/>"
        + "<xsl:variable name='g' select='//a'/><xsl:template match='/'><xsl:value-of select=\"key('k', $g)\"/>"
        + "<xsl:value-of select=\"format-number(1234.5, '#.##0,0', 'eu')\"/>"
        + "<xsl:value-of select=\"format-number(1, '#')\"/></xsl:template>"));
      // The format-number call that names eu looks the format up by that name, while the call with
      // no name goes to the default format.
      assertHas(module, new String[] {
        "\nfunction build_key$k (", "\nfunction get_cached_table$k (",
        "(deep-equality\n        keyName\n        \"k\")\n      (function-call get_cached_table$k\n",
        "(module-function-call xslt1 key\n              (function-call select_key_table\n                __current__\n"
        // a global's value is known only at run time: key() gets each of its nodes, not the first's string
        + "                \"k\")\n              (function-call $var$g\n",
        "(deep-equality\n          local\n          \"eu\"))\n      (constructor-instantiation decimalformat_t\n        ','\n        '.'",
        "(function-call $xsltc-decimal-format$get-for\n              \"\"\n              \"eu\")",
        "(function-call $xsltc-decimal-format$get-default)" });
      // Splitting on the header and subtracting one counts its occurrences: one header gives two
      // pieces, so the two k declarations must share one build function.
      assertEquals(1, module.split("\nfunction build_key\\$k ").length - 1);
      File twoChars = c.write("df.xsl", "\n<xsl:decimal-format grouping-separator=',,'/>");
      // A grouping-separator of two characters fails compilation, so no module is written and run
      // returns null.
      assertNull(c.run(twoChars));
      assertTrue(c.m_err, c.m_err.startsWith(twoChars.getPath() + ":2: ") && c.m_err.indexOf("@grouping-separator") > 0);
      // Two decimal formats with the same name and different minus-sign values conflict, so run
      // returns null, the status is 1 and the error names the attribute.
      assertNull(c.run(c.write("df2.xsl", "<xsl:decimal-format name='a' minus-sign='~'/>"
                                          + "<xsl:decimal-format name='a' minus-sign='-'/>")));
      assertTrue(c.m_err, c.m_err.indexOf("@minus-sign") > 0 && c.m_status == 1);
    } // keysAndDecimalFormats

    @Test
    public void globalVariablesAndParams() throws Exception {
      Compile c = new Compile();
      String module = c.run(c.write("globals.xsl", GLOBALS));
      // Under default settings the param reads its value through a get invocation, and the text
      // node in v coerces the result of calling $var$p.
      assertHas(module, new String[] {
        "\nfunction $var$p (__root__ : cursor,", "(java-method-invocation get java.lang.Object\n",
        "\nfunction $var$v (", "(constructor-instantiation addText\n                      (coerce char*\n"
        + "                        (function-call $var$p\n",
        "(module-function-call xslt1 copy-of\n        (function-call $var$v\n" });
      // compiled with set parameters disabled, a param is a plain variable
      module = translate(c.write("plain.xsl", GLOBALS), new XSLTCompiler(), true);
      assertTrue(module.indexOf("(java-method-invocation get") < 0);
      // a global that the functor parameter's signature holds is called in that module
      XSLTCompiler compiler = new XSLTCompiler();
      // The signature names the module params and lists $var$p with no bindings; it is registered
      // on the compiler that the translator is later built on.
      ModuleSignature signature = new ModuleSignature("params");
      signature.addFunctionSignature("$var$p", new Binding[0]);
      compiler.setFunctorParam("params", signature);
      module = translate(c.write("functor.xsl", GLOBALS), compiler, false);
      assertHas(module, new String[] { "(module-function-call params $var$p\n", "(function-call $var$v\n" });
    } // globalVariablesAndParams

    @Test
    public void outputAndWhitespace() throws Exception {
      Compile c = new Compile();
      // The second xsl:output overrides indent, while the cdata-section-elements of both are
      // joined. The -encoding flag wins over the stylesheet's UTF-16.
      String module = c.run(c.write("out.xsl",
        "<xsl:output method='html' indent='yes' cdata-section-elements='a'/>"
        + "<xsl:output indent='no' encoding='UTF-16' cdata-section-elements='b'/>"
        + "<xsl:strip-space elements='*'/><xsl:preserve-space elements='pre'/>"), "-encoding", "ISO-8859-1");
      // strip-space and preserve-space each yield a WhitespaceRule holding an empty string and the
      // element name.
      assertHas(module, new String[] { "\"method\")\n        (char-stream-to-java-string\n          \"html\")",
        "\"indent\")\n        (char-stream-to-java-string\n          \"no\")",
        "\"encoding\")\n        (char-stream-to-java-string\n          \"ISO-8859-1\")",
        "\"cdata-section-elements\")\n        (char-stream-to-java-string\n          \"a b\")",
        "WhitespaceRule\n      1\n      (char-stream-to-java-string\n        \"\")\n      (char-stream-to-java-string\n"
        + "        \"*\")\n      3\n",
        "WhitespaceRule\n      2\n      (char-stream-to-java-string\n        \"\")\n      (char-stream-to-java-string\n"
        + "        \"pre\")\n      1\n" });
      assertEquals(2, module.split("new-java-object com.ibm.xtq.xslt.translator.WhitespaceHelper").length - 1);
    } // outputAndWhitespace

    @Test
    public void flagsAndCollators() throws Exception {
      Compile c = new Compile();
      // The inline flag is set, in the flags namespace, on the xsl:template element itself.
      File file = c.write("flags.xsl", "<xsl:template match='/' xmlns:f='" + XSLTTranslator.XYLEM_XSLT_FLAGS
                          + "' f:inline='yes'><p><xsl:value-of select='1'/></p></xsl:template>");
      XSLTCompiler compiler = new XSLTCompiler();
      XTQProgram program = parse(file, compiler);
      new XSLTTranslator(compiler).visitTree(program);
      // Child 0 of the program is the template; the template's first child is the literal p
      // element, whose first child is the value-of.
      Expr template = (Expr)program.jjtGetChild(0);
      Expr valueOf = (Expr)template.jjtGetChild(0).jjtGetChild(0);
      // The flag is found for an expression nested in the template, but not for the program above
      // the template.
      assertEquals("yes", XSLTTranslator.getFlag(valueOf.getAttributeExpr("select"), "inline"));
      assertNull(XSLTTranslator.getFlag(program, "inline"));
      File collator = c.write("coll.xsl", "\n<xsl:collator-decl name='c'/>");
      assertNull(c.run(collator));
      assertTrue(c.m_err, c.m_err.startsWith(collator.getPath() + ":2: "));
    } // flagsAndCollators

    /**
     * Parsing directly bypasses run, so the compiler's parser and class name fields are filled
     * here before an XSLTTranslator is built on that compiler.
     */
    private static XTQProgram parse(File file, XSLTCompiler compiler) throws Exception {
      compiler.m_parser = new XSLTParser();
      compiler.m_className = "m";
      return compiler.m_parser.parse(file);
    } // parse

    /**
     * The set-parameter option is applied before visitTree. The module is dumped to a string so it
     * can be searched like the text that run reads from disk.
     */
    private static String translate(File file, XSLTCompiler compiler, boolean disableSetParameter)
      throws Exception {
      XTQProgram program = parse(file, compiler);
      XSLTTranslator translator = new XSLTTranslator(compiler);
      translator.setDisableSetParameter(disableSetParameter);
      translator.visitTree(program);
      StringWriter out = new StringWriter();
      translator.getModule().dump(new PrintWriter(out));
      return out.toString();
    } // translate
} // class DeclarationsTest
