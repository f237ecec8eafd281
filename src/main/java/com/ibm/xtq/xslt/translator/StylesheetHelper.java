/*
 * Gathers a stylesheet's top-level declarations and manages its template modes for the translator.
 * compileTransform walks the top program and then, depth first, each included stylesheet. It
 * groups xsl:key elements by name so that every part of one key reaches translator.key together,
 * and passes decimal formats, collator declarations and whitespace rules straight to the
 * translator. Templates and attribute sets are routed only from included stylesheets. Modes are
 * stored as properties of the top-level program: getMode creates them on first request,
 * processModes makes sure the default mode exists and then builds each mode's pattern tests, and
 * compileModes reduces them.
 */
package com.ibm.xtq.xslt.translator;

import com.ibm.xtq.ast.nodes.AttributeSet;
import com.ibm.xtq.ast.nodes.DecimalFormatting;
import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.nodes.Key;
import com.ibm.xtq.ast.nodes.Template;
import com.ibm.xtq.ast.nodes.XTQProgram;
import com.ibm.xtq.common.utils.Util;
import com.ibm.xtq.xslt.parser.XSLTParser;
import com.ibm.xtq.xslt.translator.v1.XSLTTranslator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

/**
 * Walks the stylesheet's declarations, and finds, builds and reduces
 * its modes.
 */
public class StylesheetHelper {
    /**
     * Compiles the keys, decimal formats, whitespace rules and collator
     * declarations of the stylesheet and all it loads; adds the templates
     * of what it loads to their modes and its attribute sets to attSets.
     */
    public static void compileTransform(XSLTTranslator translator, XTQProgram program, List attSets) {
      // A LinkedHashMap keeps key names in the order they first appear across the top and included
      // stylesheets, so translator.key is called in that order; each value is the list of every
      // xsl:key element sharing that name.
      Map keys = new LinkedHashMap();
      compileDeclarations(translator, program, program, keys, attSets);
      for (Iterator iter = keys.keySet().iterator(); iter.hasNext();) {
        String name = (String)iter.next();
        List list = (List)keys.get(name);
        try {
          translator.key(name, list);
        }
        catch (StaticError e) {
          // The first xsl:key of the name becomes the error location, unless translator.key
          // already attached one, since setLocation never overwrites.
          throw e.setLocation((Expr)list.get(0));
        }
      }
      // Committed only after every program, included ones too, has passed its xsl:decimal-format
      // elements to decimalFormat.
      translator.commitDecimalFormats();
    } // compileTransform

    private static void compileDeclarations(XSLTTranslator translator, XTQProgram top,
                                            XTQProgram program, Map keys, List attSets) {
      // Only the direct children of this program are visited here; its included stylesheets follow
      // after the loop, so a program's declarations always come before those of what it includes.
      for (int i = 0; i < program.jjtGetNumChildren(); i++) {
        Expr child = (Expr)program.jjtGetChild(i);
        QName qname = child.getQName();
        try {
          if (child instanceof Key) {
            // Keys are grouped by the string form of their QName, so declarations of one name from
            // different stylesheets end up in one list.
            String name = Util.getStringRep(qname);
            if (!keys.containsKey(name)) keys.put(name, new ArrayList());
            ((List)keys.get(name)).add(child);
          }
          else if (child instanceof DecimalFormatting) {
            translator.decimalFormat(child);
          }
          else if (child instanceof Template) {
            // Templates of the top program are not added here; those of an included stylesheet are
            // added to the mode of that name held by the top program.
            if (program != top) getMode(top, ((Template)child).getModeName(), translator).addTemplate((Template)child);
          }
          else if (child instanceof AttributeSet) {
            // Likewise only attribute sets of included stylesheets are appended to the caller's
            // list.
            if (program != top) attSets.add(child);
          }
          else if (qname != null && XSLTParser.XSLT_URI.equals(qname.getNamespaceURI())
                   && qname.getLocalPart().equals("collator-decl")) {
            try {
              // An UnsupportedOperationException from the translator becomes a StaticError, which
              // the outer catch then locates at this child.
              translator.collatorDeclaration(child);
            }
            catch (UnsupportedOperationException e) {
              throw new StaticError("ERR_NOT_IMPLEMENTED", "xsl:collator-decl");
            }
          }
          else if (qname != null && XSLTParser.XSLT_URI.equals(qname.getNamespaceURI())
                   && (qname.getLocalPart().equals("strip-space")
                       || qname.getLocalPart().equals("preserve-space"))) {
            // The rules carry the import precedence of the stylesheet that declares them, not that
            // of the top program.
            translator.addWhitespaceRules(getWhitespaceRules(child, program.getImportPrecedence()));
          }
        }
        catch (StaticError e) {
          // Any StaticError raised while handling a declaration is located at that declaration,
          // unless a deeper call already set a location.
          throw e.setLocation(child);
        }
      }
      for (Iterator iter = program.getIncludedStylesheets().iterator(); iter.hasNext();) {
        // The same top program and the same keys map and attSets list are passed down, so every
        // included stylesheet feeds one shared set of groups.
        compileDeclarations(translator, top, (XTQProgram)iter.next(), keys, attSets);
      }
    } // compileDeclarations

    /**
     * One rule per name test of an xsl:strip-space or xsl:preserve-space.
     */
    private static List getWhitespaceRules(Expr element, int precedence) {
      // For example, elements="p:* *" gives a rule for p's namespace with local "*" and strength
      // RULE_NAMESPACE, then one with namespace "" and strength RULE_ALL.
      int action = element.getQName().getLocalPart().equals("strip-space")
        ? WhitespaceHelper.STRIP_SPACE : WhitespaceHelper.PRESERVE_SPACE;
      String elements = element.getAttribute("elements");
      // A missing elements attribute yields no rules.
      StringTokenizer tokens = new StringTokenizer(elements == null ? "" : elements);
      List rules = new ArrayList();
      while (tokens.hasMoreTokens()) {
        String token = tokens.nextToken();
        int colon = token.indexOf(':');
        // An unprefixed name test always gets the empty namespace URI, not a default namespace.
        String uri = colon < 0 ? "" : element.lookupNamespace(token.substring(0, colon));
        // A prefix with no binding in scope on the element fails the whole declaration.
        if (uri == null) throw new StaticError("ERR_RESOLVE_NAMESPACE", token.substring(0, colon));
        // With no colon, colon is -1, so the whole token is the local name.
        String local = token.substring(colon + 1);
        int strength = !local.equals("*") ? WhitespaceHelper.RULE_ELEMENT
          : colon < 0 ? WhitespaceHelper.RULE_ALL : WhitespaceHelper.RULE_NAMESPACE;
        rules.add(new WhitespaceHelper.WhitespaceRule(action, uri, local, strength, precedence));
      }
      return rules;
    } // getWhitespaceRules

    /**
     * The Mode of that name (null for the default mode) of the program's
     * top program, made when new.
     */
    public static Mode getMode(XTQProgram program, QName modeName, XSLTTranslator translator) {
      // Modes are always kept on the top-level program, so every included stylesheet shares the
      // same Mode objects.
      program = program.getTopLevelXTQProgram();
      Mode mode;
      if (modeName == null) {
        mode = ASTDecorator.getStylesheetDefaultMode(program);
        // The new default mode is stored as a program property so later calls find it.
        if (mode == null) program.addProperty(ASTDecorator.DEFAULT_MODE, mode = new Mode(translator.getXSLTC()));
      }
      else {
        Map modes = ASTDecorator.getStylesheetModes(program);
        mode = (Mode)modes.get(modeName);
        // A named mode is put into the program's mode map the first time it is asked for.
        if (mode == null) modes.put(modeName, mode = new Mode(translator.getXSLTC()));
      }
      return mode;
    } // getMode

    /**
     * Builds the test sequences of every mode, the default mode made if
     * it has no templates.
     */
    public static void processModes(XTQProgram program, XSLTTranslator translator) {
      // Creates the default mode when no template asked for it, so getModes does not append a null
      // default mode.
      getMode(program, null, translator);
      for (Iterator iter = getModes(program).iterator(); iter.hasNext();) {
        ((Mode)iter.next()).processPatterns();
      }
    } // processModes

    /**
     * compileModes calls reduce on the default mode too, so it expects processModes to have run
     * first and created it.
     */
    public static void compileModes(XTQProgram program) {
      for (Iterator iter = getModes(program).iterator(); iter.hasNext();) {
        ((Mode)iter.next()).reduce();
      }
    } // compileModes

    private static List getModes(XTQProgram program) {
      program = program.getTopLevelXTQProgram();
      // A copy of the named modes, with the default mode appended last, so callers always process
      // it after every named mode.
      List modes = new ArrayList(ASTDecorator.getStylesheetModes(program).values());
      modes.add(ASTDecorator.getStylesheetDefaultMode(program));
      return modes;
    } // getModes
} // class StylesheetHelper
