/*
 * Checks imports, includes, import precedence and xsl:apply-imports. The compile tests write
 * several stylesheets into one Compile directory so their relative hrefs find each other. They
 * then look inside single functions, which the function helper cuts out of the module. The last
 * test only parses the stylesheets and compares the precedences in the tree of nested stylesheets.
 */
package com.ibm.xtq.xslt.drivers;

import static com.ibm.xtq.xslt.drivers.XSLTCompilerTest.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.xtq.ast.nodes.XTQProgram;
import com.ibm.xtq.xslt.parser.XSLTParser;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * Imports, includes, their precedence and xsl:apply-imports.
 */
public class ImportTest {
    @Test
    public void importsIncludesAndApplyImports() throws Exception {
      Compile c = new Compile();
      // base and main both define an item template, a named template t and a variable v, so each
      // assertion shows which definition wins.
      c.write("base.xsl", "<xsl:variable name='v' select='1'/><xsl:template match='item'><base/></xsl:template>"
              + "<xsl:template name='t'><base/></xsl:template>");
      // an included attribute set is compiled once the templates are known
      c.write("inc.xsl", "<xsl:template match='note'><inc/></xsl:template><xsl:attribute-set name='s'>"
              + "<xsl:attribute name='a'><xsl:call-template name='t'/><xsl:apply-templates/></xsl:attribute>"
              + "</xsl:attribute-set>");
      // main imports base and includes inc, so inc's note template and attribute set belong to
      // main's precedence.
      String module = c.run(c.write("main.xsl",
        "<xsl:import href='base.xsl'/><xsl:include href='inc.xsl'/><xsl:variable name='v' select='2'/>"
        + "<xsl:template match='item'><xsl:apply-imports/><xsl:call-template name='t'/></xsl:template>"
        + "<xsl:template name='t'><main/></xsl:template><xsl:template match='/'/>"
        + "<xsl:template match='note' mode='m'><xsl:apply-imports/><xsl:apply-templates mode='m2'/></xsl:template>"));
      // The message shows the captured stderr if compilation fails.
      assertEquals(c.m_err, 0, c.m_status);
      // main's item template is compiled first; base's gets the suffix $1
      assertHas(function(module, "$applyTemplates"), new String[] {
        "(function-call item$null$match-template-xsltc$\n", "(function-call note$null$match-template-xsltc$\n" });
      // apply-imports calls the numbered mode function $applyTemplates$2, while call-template
      // calls main's own t.
      assertHas(function(module, "item$null$match-template-xsltc$"), new String[] {
        "(function-call $applyTemplates$2\n", "(function-call t$template-xsltc$\n" });
      assertHas(function(module, "$applyTemplates$2"), new String[] { "(function-call item$null$match-template-xsltc$$1\n" });
      // apply-imports in mode m is not mode m2
      assertHas(module, new String[] { "\nfunction $applyTemplates$m$2 (", "\nfunction $applyTemplates$m2 (" });
      // base has no template for `/`: the root slots fall through to the built-in rule
      assertEquals(1, function(module, "$applyTemplates$2").split("item\\$null\\$match-template-xsltc\\$\\$1").length - 1);
      // main's definitions win over base's: t outputs main and v is 2.0. Base's item template
      // survives only under the $1 suffix.
      assertHas(function(module, "item$null$match-template-xsltc$$1"), new String[] { "\"base\"" });
      assertHas(function(module, "t$template-xsltc$"), new String[] { "\"main\"" });
      assertHas(function(module, "$var$v"), new String[] { "2.0" });
      File missing = c.write("missing.xsl", "\n<xsl:import href='nope.xsl'/>");
      assertNull(c.run(missing));
      assertTrue(c.m_err, c.m_err.startsWith(missing.getPath() + ":2: "));
    } // importsIncludesAndApplyImports

    @Test
    public void applyImportsOnTheRoot() throws Exception {
      Compile c = new Compile();
      // other is imported before base, so base has the higher precedence of the two. other's
      // node() rule has priority 1.
      c.write("other.xsl", "<xsl:template match='item'><other/></xsl:template>"
              + "<xsl:template match='node()' priority='1'><node/></xsl:template>");
      c.write("base.xsl", "<xsl:template match='item'><base-item><xsl:apply-imports/></base-item></xsl:template>"
              + "<xsl:template match='/'><base-root/></xsl:template>");
      // apply-imports in an included stylesheet uses what its includer imports
      c.write("inc.xsl", "<xsl:template match='/'><wrap><xsl:apply-imports/></wrap></xsl:template>");
      String module = c.run(c.write("main.xsl", "<xsl:import href='other.xsl'/><xsl:import href='base.xsl'/>"
        + "<xsl:include href='inc.xsl'/><xsl:template match='*'><star/></xsl:template>"));
      // Both literal matches in this mode function send the root to base's root template, which
      // inc's apply-imports reaches through main's imports.
      String mode = function(module, "$applyTemplates$3");
      assertHas(mode, new String[] { "(literal-match\n          0\n          (function-call /$null$match-template-xsltc$\n",
        "(literal-match\n          9\n          (function-call /$null$match-template-xsltc$\n" });
      assertHas(function(module, "/$null$match-template-xsltc$"), new String[] { "\"base-root\"" });
      // base's apply-imports does not reach other, which base does not import
      assertEquals(-1, function(module, "$applyTemplates$2").indexOf("match-template"));
      // main's * wins over the imported node() of a higher priority, for every element
      assertEquals(3, function(module, "$applyTemplates").split("\\(function-call \\*\\$null").length - 1);
    } // applyImportsOnTheRoot

    /**
     * The text of the named function in the module.
     */
    static String function(String module, String name) {
      // The header is matched with its trailing " (" so that $applyTemplates does not also match
      // $applyTemplates$2, and the text starts after the newline. If the name is absent, indexOf
      // gives -1, so the text starts at the module's beginning.
      String text = module.substring(module.indexOf("\nfunction " + name + " (") + 1);
      // The function ends before the next header, or at the end of the module for the last
      // function.
      return text.substring(0, text.indexOf("\nfunction ") < 0 ? text.length() : text.indexOf("\nfunction "));
    } // function

    @Test
    public void precedenceOfTwoImportsAndAnInclude() throws Exception {
      Compile c = new Compile();
      c.write("a.xsl", "");
      c.write("b.xsl", "<xsl:import href='a.xsl'/>");
      c.write("c.xsl", "");
      c.write("i.xsl", "<xsl:import href='c.xsl'/>");
      // Only parsing happens here. The nested stylesheets are loaded from the same directory as
      // top.
      XTQProgram top = new XSLTParser().parse(c.write("top.xsl",
        "<xsl:import href='b.xsl'/><xsl:import href='c.xsl'/><xsl:include href='i.xsl'/>"));
      // The list holds top's two imports and its include in document order, and each nested
      // program holds its own imports.
      List nested = top.getIncludedStylesheets();
      XTQProgram b = (XTQProgram)nested.get(0), c1 = (XTQProgram)nested.get(1), i = (XTQProgram)nested.get(2);
      XTQProgram a = (XTQProgram)b.getIncludedStylesheets().get(0);
      XTQProgram c2 = (XTQProgram)i.getIncludedStylesheets().get(0);
      // a < b < c (imported by top) < c (imported by the include) < top = i
      assertTrue(a.getImportPrecedence() < b.getImportPrecedence());
      assertTrue(b.getImportPrecedence() < c1.getImportPrecedence());
      assertTrue(c1.getImportPrecedence() < c2.getImportPrecedence());
      assertTrue(c2.getImportPrecedence() < top.getImportPrecedence());
      // An included stylesheet takes its includer's precedence and records the includer in
      // _includedFrom.
      assertEquals(top.getImportPrecedence(), i.getImportPrecedence());
      assertEquals(top, i._includedFrom);
    } // precedenceOfTwoImportsAndAnInclude
} // class ImportTest
