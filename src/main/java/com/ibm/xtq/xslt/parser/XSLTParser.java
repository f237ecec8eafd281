/*
 * Builds one tree per stylesheet file from SAX events, then joins the files by XSLT import
 * precedence. parse calls parseFile, which runs a Handler over the file and then recursively
 * parses each top-level xsl:import or xsl:include it recorded, remembering the element-to-program
 * link in m_loaded and the imported programs in m_imports. setPrecedences and gather then use
 * those two maps to number every program and list its declarations in ascending precedence, which
 * parse walks so that later entries override earlier ones. m_precedence, m_loaded and m_imports
 * live on the parser instance and are never cleared, and the XPathParser shares its StaticContext.
 */
package com.ibm.xtq.xslt.parser;

import com.ibm.xtq.ast.nodes.AttributeSet;
import com.ibm.xtq.ast.nodes.DecimalFormatting;
import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.nodes.Key;
import com.ibm.xtq.ast.nodes.Output;
import com.ibm.xtq.ast.nodes.Param;
import com.ibm.xtq.ast.nodes.Template;
import com.ibm.xtq.ast.nodes.Text;
import com.ibm.xtq.ast.nodes.UseAttributeSets;
import com.ibm.xtq.ast.nodes.VariableBase;
import com.ibm.xtq.ast.nodes.WithParam;
import com.ibm.xtq.ast.nodes.XTQProgram;
import com.ibm.xtq.scontext.StaticContext;
import com.ibm.xtq.xslt.translator.StaticError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a stylesheet with the JDK's namespace-aware SAX parser and builds
 * its tree, with the stylesheets it imports and includes.
 */
public class XSLTParser {
    /**
     * startElement compares an element's namespace with this to decide whether it is an XSLT
     * instruction.
     */
    public static final String XSLT_URI = "http://www.w3.org/1999/XSL/Transform";

    /** Node classes of xsl: elements; any other element is a plain Expr. */
    private static final Map s_classes = new HashMap();

    /** XPath attributes and the xsl: elements that have them; from "match" on patterns. */
    private static final String[][] s_xpathAttributes = {
      {"select", " value-of apply-templates for-each copy-of variable param with-param sort "},
      {"test", " if when "}, {"use", " key "}, {"value", " number "},
      {"match", " template key "}, {"count", " number "}, {"from", " number "}};

    static {
      // Keys are local names only and are looked up only for XSLT-namespace elements; both root
      // names map to XTQProgram, which startElement requires of the document element.
      s_classes.put("stylesheet", XTQProgram.class);
      s_classes.put("transform", XTQProgram.class);
      s_classes.put("template", Template.class);
      s_classes.put("attribute-set", AttributeSet.class);
      s_classes.put("key", Key.class);
      s_classes.put("output", Output.class);
      s_classes.put("decimal-format", DecimalFormatting.class);
      s_classes.put("variable", VariableBase.class);
      s_classes.put("param", Param.class);
      s_classes.put("with-param", WithParam.class);
    }

    /**
     * Field initializers run in order, so this context exists before the XPathParser below is
     * given it, and both intern QNames in the same table.
     */
    protected StaticContext m_staticContext = new StaticContext();
    protected XPathParser m_xpathParser = new XPathParser(m_staticContext);
    /** The xsl:import and xsl:include elements, each to the program it loaded. */
    private Map m_loaded = new HashMap();
    /** The programs loaded by xsl:import. */
    private Set m_imports = new HashSet();
    /**
     * Raised once per setPrecedences call, so the first program numbered gets 1.
     */
    private int m_precedence = 0;

    public StaticContext getStaticContext() {
      return m_staticContext;
    } // getStaticContext

    public XPathParser getXPathParser() {
      return m_xpathParser;
    } // getXPathParser

    /**
     * Parses the stylesheet in the file and all it loads, sets the import
     * precedences and joins the declarations that precedence decides:
     * globals, overridden named templates, merged attribute sets.
     */
    public XTQProgram parse(File file) throws Exception {
      XTQProgram top = parseFile(file);
      List decls = new ArrayList();
      setPrecedences(top, decls);
      // decls ascends in precedence, so each put replaces a lower one; for attribute sets, Map.put
      // returns the previous set of that name, which becomes the new set's merge set, chaining
      // from highest to lowest.
      Map templates = new HashMap(), sets = new HashMap();
      for (int i = 0; i < decls.size(); i++) {
        Expr decl = (Expr)decls.get(i);
        QName name = decl.getQName();
        if (decl instanceof VariableBase) {
          // The last declaration of a name in decls wins; if A imports B and both declare $x,
          // decls holds B's x then A's, leaving A's.
          m_staticContext.getGlobals().put(name, decl);
        } else if (decl instanceof AttributeSet) {
          ((AttributeSet)decl).setMergeSet((AttributeSet)sets.put(name, decl));
        } else if (name != null) {
          // Match-only templates have a null QName and are skipped; an earlier template of the
          // same name is disabled.
          Template overridden = (Template)templates.put(name, decl);
          if (overridden != null) overridden.setDisabled(true);
        }
      }
      return top;
    } // parse

    private XTQProgram parseFile(File file) throws Exception {
      Handler handler = new Handler(file.getPath());
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      // The whole file is parsed before any load is followed, so m_loads already lists every
      // top-level import and include.
      factory.newSAXParser().parse(file, handler);
      for (int i = 0; i < handler.m_loads.size(); i++) {
        Expr element = (Expr)handler.m_loads.get(i);
        String href = element.getAttribute("href");
        File loaded = new File(href);
        // A relative href is taken from the including file's directory: href "b.xsl" in
        // "a/main.xsl" gives "a/b.xsl".
        if (!loaded.isAbsolute()) loaded = new File(file.getParentFile(), href);
        if (!loaded.exists()) throw new StaticError("ERR_MISSING_IMPORT", href).setLocation(element);
        XTQProgram nested = parseFile(loaded);
        nested._includedFrom = handler.m_program;
        handler.m_program.getIncludedStylesheets().add(nested);
        m_loaded.put(element, nested);
        // Includes stay only in m_loaded; gather uses m_imports to tell the two kinds apart.
        if (element.getQName().getLocalPart().equals("import")) m_imports.add(nested);
      }
      return handler.m_program;
    } // parseFile

    /**
     * XSLT 1.0 2.6.2: numbers the imports of the program and of all it
     * includes first, in post-order, then the program with its includes;
     * adds their top-level declarations to decls in that order.
     */
    private void setPrecedences(XTQProgram program, List decls) {
      List same = new ArrayList(), imports = new ArrayList(), own = new ArrayList();
      // gather flattens includes, so a program and everything it includes share one precedence.
      gather(program, same, imports, own);
      // Imports are numbered first, recursively: if A imports B then C, and B imports D, then D=1,
      // B=2, C=3, A=4.
      for (int i = 0; i < imports.size(); i++) setPrecedences((XTQProgram)imports.get(i), decls);
      m_precedence++;
      for (int i = 0; i < same.size(); i++) ((XTQProgram)same.get(i)).setImportPrecedence(m_precedence);
      // Appended after the imports' declarations, keeping decls in ascending precedence.
      decls.addAll(own);
    } // setPrecedences

    /**
     * The program and what it includes into same, their imports into
     * imports, their variables, params, templates and attribute sets into
     * decls, in document order with includes expanded.
     */
    private void gather(XTQProgram program, List same, List imports, List decls) {
      same.add(program);
      for (int i = 0; i < program.jjtGetNumChildren(); i++) {
        // loaded is null for any child that is not an import or include element.
        Object child = program.jjtGetChild(i), loaded = m_loaded.get(child);
        // Tested before the include case; m_imports.contains(null) is false for ordinary children.
        if (m_imports.contains(loaded)) {
          imports.add(loaded);
        } else if (loaded != null) {
          // Included declarations are gathered in place, keeping their document position among the
          // program's own.
          gather((XTQProgram)loaded, same, imports, decls);
        } else if (child instanceof VariableBase || child instanceof Template
                   || child instanceof AttributeSet) {
          // Keys and all other top-level elements are not collected.
          decls.add(child);
        }
      }
    } // gather

    /**
     * The QName of a prefixed or unprefixed name in an attribute of the
     * element, or null for null.
     */
    protected QName resolveQName(String name, Expr element) {
      if (name == null) return null;
      name = name.trim();
      int colon = name.indexOf(':');
      String prefix = colon < 0 ? "" : name.substring(0, colon);
      // An unprefixed name gets no namespace; a prefixed one is resolved upward from the element,
      // e.g. "x:foo" with x bound to "urn:a" gives {urn:a}foo.
      String uri = colon < 0 ? "" : element.lookupNamespace(prefix);
      // An unbound prefix is a static error located at the element.
      if (uri == null) throw new StaticError("ERR_RESOLVE_NAMESPACE", prefix).setLocation(element);
      return m_staticContext.getQName(uri, name.substring(colon + 1));
    } // resolveQName

    /**
     * Rethrows reflection failures unchecked, because startElement declares no checked exceptions.
     */
    private static Object newInstance(Class c) {
      try {
        return c.newInstance();
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
    } // newInstance

    /** Builds the tree of one file. */
    private class Handler extends DefaultHandler {
      String m_systemId;
      Locator m_locator;
      XTQProgram m_program;
      /**
       * Top-level import and include elements, in document order, read by parseFile after the SAX
       * parse returns.
       */
      List m_loads = new ArrayList();
      Expr m_current;
      /**
       * SAX reports prefix mappings before their element's startElement, so they are held here and
       * given to the next element.
       */
      List m_prefixMappings = new ArrayList();
      /**
       * Collects text across characters calls, which may split one run of text.
       */
      StringBuffer m_text = new StringBuffer();

      Handler(String systemId) {
        m_systemId = systemId;
      } // Handler

      public void setDocumentLocator(Locator locator) {
        m_locator = locator;
      } // setDocumentLocator

      public void startPrefixMapping(String prefix, String uri) {
        m_prefixMappings.add(new String[] {prefix, uri});
      } // startPrefixMapping

      public void characters(char[] ch, int start, int length) {
        m_text.append(ch, start, length);
      } // characters

      /**
       * Called at each start and end tag, so every run of text between tags, whitespace-only
       * included, becomes one Text child of the current element.
       */
      private void flushText() {
        if (m_text.length() == 0) return;
        m_current.jjtAddChild(new Text(m_text.toString()));
        m_text.setLength(0);
      } // flushText

      public void startElement(String uri, String local, String qName, Attributes atts) {
        // Text before this element must join the parent before this element does, to keep document
        // order.
        flushText();
        boolean xsl = XSLT_URI.equals(uri);
        Class c = xsl ? (Class)s_classes.get(local) : null;
        Expr node = c == null ? new Expr() : (Expr)newInstance(c);
        int colon = qName.indexOf(':');
        // XSLT and unprefixed names are interned; a prefixed literal element gets its own QName so
        // its prefix survives.
        node.setQName(xsl || colon < 0 ? m_staticContext.getQName(uri, local)
                      : new QName(uri, local, qName.substring(0, colon))); // keep a literal's prefix
        // Copied because SAX parsers may reuse the Attributes object after this call returns.
        node.setAttributes(new AttributesImpl(atts));
        for (int i = 0; i < m_prefixMappings.size(); i++) {
          String[] mapping = (String[])m_prefixMappings.get(i);
          node.declareNamespace(mapping[0], mapping[1]);
        }
        // Cleared so the mappings belong to this element only.
        m_prefixMappings.clear();
        node.setLocation(m_systemId, m_locator.getLineNumber());
        if (m_current == null) {
          // The document element must be xsl:stylesheet or xsl:transform.
          if (!(node instanceof XTQProgram)) throw new StaticError("ERR_NOT_STYLESHEET").setLocation(node);
          m_program = (XTQProgram)node;
        } else {
          m_current.jjtAddChild(node);
        }
        m_current = node;
        if (node instanceof Template || node instanceof AttributeSet || node instanceof Key
            || node instanceof VariableBase) { // named by their name attribute
          // Replaces the element's QName with its name attribute, or null when absent; the node's
          // own namespace declarations, added above, take part in resolving it.
          node.setQName(resolveQName(node.getAttribute("name"), node));
        }
        if (node instanceof Template) {
          ((Template)node).setModeName(resolveQName(node.getAttribute("mode"), node));
          ((Template)node).setXTQProgram(m_program);
        } else if (node instanceof AttributeSet) {
          ((AttributeSet)node).setXTQProgram(m_program);
        }
        // Only direct children of the root are loaded; an import or include nested deeper is kept
        // as an ordinary node.
        if (xsl && node.jjtGetParent() == m_program && (local.equals("import") || local.equals("include"))) {
          m_loads.add(node);
        }
        // Runs only for XSLT elements; rows 0 to 3 (select, test, use, value) parse as expressions
        // and the rest (match, count, from) as patterns.
        for (int i = 0; xsl && i < s_xpathAttributes.length; i++) {
          String text = node.getAttribute(s_xpathAttributes[i][0]);
          // The spaces around local stop partial matches, so "param" matches its own entry and not
          // inside "with-param".
          if (text == null || s_xpathAttributes[i][1].indexOf(' ' + local + ' ') < 0) continue;
          try {
            node.setAttributeExpr(s_xpathAttributes[i][0], i < 4
                                  ? m_xpathParser.parseExpression(text, node)
                                  : m_xpathParser.parsePattern(text, node));
          } catch (StaticError e) {
            // Gives XPath errors the location of the element that holds the expression.
            throw e.setLocation(node);
          }
        }
        // Literal elements carry xsl:use-attribute-sets in the XSLT namespace; only xsl:element,
        // xsl:copy and xsl:attribute-set read the unqualified attribute, other XSLT elements none.
        String sets = !xsl ? atts.getValue(XSLT_URI, "use-attribute-sets")
          : " element copy attribute-set ".indexOf(' ' + local + ' ') >= 0
          ? node.getAttribute("use-attribute-sets") : null;
        if (sets != null) {
          UseAttributeSets useSets = new UseAttributeSets();
          // Names are split on whitespace; a blank value yields an empty list.
          for (StringTokenizer names = new StringTokenizer(sets); names.hasMoreTokens();) {
            useSets.getQNames().add(resolveQName(names.nextToken(), node));
          }
          node.setAttributeExpr("use-attribute-sets", useSets);
        }
      } // startElement

      public void endElement(String uri, String local, String qName) {
        flushText();
        // After the document element ends, its parent is null, leaving m_current null.
        m_current = (Expr)m_current.jjtGetParent();
      } // endElement

      /** Reports the file's path as given, not its URI. */
      public void fatalError(SAXParseException e) throws SAXParseException {
        // Rethrows with the file path as system ID and no public ID, keeping the reported line and
        // column.
        throw new SAXParseException(e.getMessage(), null, m_systemId,
                                    e.getLineNumber(), e.getColumnNumber());
      } // fatalError
    } // class Handler
} // class XSLTParser
