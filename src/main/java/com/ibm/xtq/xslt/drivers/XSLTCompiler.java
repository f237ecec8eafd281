/*
 * Drives one compilation from the command line: run reads the options into the compiler's fields
 * and settings, parses the named stylesheet with XSLTParser, and hands the program tree to an
 * XSLTTranslator built around this compiler. The translator reads the settings and records names
 * back through this object's getters and register methods. The translated module, and with -stream
 * also the xslt1 runtime library, are written as .xylem files in the output directory, and their
 * paths are printed. Parse and static errors become one "file:line: message" line on standard
 * error and a result of 1.
 */
package com.ibm.xtq.xslt.drivers;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.nodes.XTQProgram;
import com.ibm.xtq.xslt.parser.XSLTParser;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.translator.v1.TranslatorConstants;
import com.ibm.xtq.xslt.translator.v1.XSLTTranslator;
import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.ModuleSignature;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.types.CharType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXParseException;

/**
 * The command-line XSLT compiler: parses a stylesheet, translates it to
 * a Xylem module and writes the module.
 */
public class XSLTCompiler {
    protected CompilerSettings m_compilerSettings = new CompilerSettings();
    protected LinkerSettings m_linkerSettings = new LinkerSettings();
    protected XSLTParser m_parser;
    protected String m_className;
    protected Module m_runtimeLibrary;
    /**
     * Names added by registerName, in first-seen order; a name's position here fixes its expanded
     * type, so entries must not be reordered or removed.
     */
    protected List m_namesIndex = new ArrayList();
    /**
     * Namespace URIs from registerNamespace, each kept once, in first-seen order.
     */
    protected List m_namespaceIndex = new ArrayList();
    protected boolean m_xhtmlCompatability = false;
    protected boolean m_serializationTrace = false;
    protected String m_functorParamLocalName;
    protected ModuleSignature m_functorParamSignature;

    private static final String USAGE = "usage: java -jar xtq.jar [-d DIR] [-stream] [-method M]"
      + " [-encoding E] [-nometa] [-xhtml] [-trace] style.xsl";

    public static void main(String[] args) {
      // Exits with status 1 only on failure; on success main returns without calling System.exit.
      if (run(args) == 1) System.exit(1);
    } // main

    /**
     * Compiles the stylesheet that the arguments name and writes its
     * module; returns 1 on an error, reported on standard error.
     */
    public static int run(String[] args) {
      XSLTCompiler compiler = new XSLTCompiler();
      CompilerSettings settings = compiler.m_compilerSettings;
      String dir = ".", path = null;
      for (int i = 0; i < args.length; i++) {
        String arg = args[i];
        // An option that takes a value counts only when a value follows, so a trailing "-d" falls
        // through to the else branch and the usage is printed.
        boolean hasValue = i + 1 < args.length;
        if (arg.equals("-stream")) settings.setStreamResultOnly(true);
        else if (arg.equals("-nometa")) settings.setStreamResultNoMeta(true);
        else if (arg.equals("-xhtml")) compiler.m_xhtmlCompatability = true;
        else if (arg.equals("-trace")) compiler.m_serializationTrace = true;
        else if (hasValue && arg.equals("-d")) dir = args[++i];
        else if (hasValue && arg.equals("-method")) settings.setStreamResultDefaultOutputMethod(args[++i]);
        else if (hasValue && arg.equals("-encoding")) settings.setForcedOutputEncoding(args[++i]);
        else if (path == null && !arg.startsWith("-")) path = arg;
        else {
          // An unknown option or a second stylesheet path clears the path, so the check below
          // prints the usage and returns 1.
          path = null;
          break;
        }
      }
      if (path == null) {
        System.err.println(USAGE);
        return 1;
      }
      File file = new File(path);
      try {
        compiler.m_parser = new XSLTParser();
        XTQProgram program = compiler.m_parser.parse(file);
        // The module name is the file name without its last extension, with every char outside
        // A-Z, a-z, 0-9 and _ turned into an underscore: "my-style.v2.xsl" becomes "my-style.v2",
        // then "my_style_v2".
        compiler.m_className = file.getName().replaceFirst("\\.[^.]*$", "").replaceAll("[^A-Za-z0-9_]", "_");
        XSLTTranslator translator = new XSLTTranslator(compiler);
        // The translator walks the whole program tree before getModule is asked for the result.
        translator.visitTree(program);
        // Creates the output directory and any missing parents before the dump writes into it.
        new File(dir).mkdirs();
        XSLTTranslator.dump(translator.getModule(), dir, compiler.m_className + ".xylem");
        System.out.println(new File(dir, compiler.m_className + ".xylem").getPath());
        // Only with -stream is the xslt1 runtime library written as well, beside the module.
        if (settings.isStreamResultOnly()) {
          XSLTTranslator.dump(compiler.getRuntimeLibrary(), dir, "xslt1.xylem");
          System.out.println(new File(dir, "xslt1.xylem").getPath());
        }
        return 0;
      }
      catch (SAXParseException e) {
        return error(e.getSystemId(), e.getLineNumber(), e.getMessage());
      }
      catch (StaticError e) {
        Expr at = e.getLocation();
        return at == null ? error(path, 0, e.getMessage())
          : error(at.getSystemId(), at.getLineNumber(), e.getMessage());
      }
      catch (RuntimeException e) {
        // Runtime exceptions that reach here propagate unreported instead of falling into the
        // generic handler below.
        throw e;
      }
      catch (Exception e) {
        return error(path, 0, e.toString());
      }
    } // run

    private static int error(String file, int line, String message) {
      System.err.println(file + ":" + line + ": " + message);
      return 1;
    } // error

    public XSLTParser getParser() {
      return m_parser;
    } // getParser

    public String getClassName() {
      return m_className;
    } // getClassName

    public CompilerSettings getCompilerSettings() {
      return m_compilerSettings;
    } // getCompilerSettings

    public LinkerSettings getLinkerSettings() {
      return m_linkerSettings;
    } // getLinkerSettings

    public boolean isStreamResultOnly() {
      return m_compilerSettings.isStreamResultOnly();
    } // isStreamResultOnly

    public boolean isInterpreted() {
      return false;
    } // isInterpreted

    public boolean isXHTMLCompatability() {
      return m_xhtmlCompatability;
    } // isXHTMLCompatability

    public boolean isSerializationTraceEnabled() {
      return m_serializationTrace;
    } // isSerializationTraceEnabled

    public Module getStylesheetModule() {
      return null;
    } // getStylesheetModule

    public ModuleSignature getModuleSignature() {
      return null;
    } // getModuleSignature

    public String getFunctorParamLocalName() {
      return m_functorParamLocalName;
    } // getFunctorParamLocalName

    public ModuleSignature getFunctorParamSignature() {
      return m_functorParamSignature;
    } // getFunctorParamSignature

    /**
     * Compiles against a parameter module: global variables that its
     * signature holds are called in the module of that local name.
     */
    public void setFunctorParam(String localName, ModuleSignature signature) {
      m_functorParamLocalName = localName;
      m_functorParamSignature = signature;
    } // setFunctorParam

    /**
     * The runtime library module xslt1, made once per compiler.
     */
    public Module getRuntimeLibrary() {
      // Built lazily and cached, so every call on one compiler returns the same Module object.
      if (m_runtimeLibrary == null) {
        Module module = new Module("xslt1", null, new ModuleSignature("xslt1"));
        module.addFunction(new Function("escape-above-character", new Binding[0],
                                        LiteralInstruction.charLiteral('\uFFFF')));
        module.addFunction(new Function("contentForHTML", new Binding[0],
                                        new StreamInstruction("text/html; charset=UTF-8")));
        // metaForHTML streams a META tag whose content attribute is the result of calling
        // contentForHTML, so both functions must stay in the module.
        module.addFunction(new Function("metaForHTML", new Binding[0], new StreamInstruction
          (CharType.s_charType, new Instruction[] {
            new StreamInstruction("<META http-equiv=\"Content-Type\" content=\""),
            new FunctionCallInstruction("contentForHTML", new Instruction[0]),
            new StreamInstruction("\">") })));
        module.addFunction(new Function("doctypeForXML",
                                        new Binding[] { new Binding("tag", CharType.s_charType.getStreamType()) },
                                        new StreamInstruction(CharType.s_charType)));
        m_runtimeLibrary = module;
      }
      return m_runtimeLibrary;
    } // getRuntimeLibrary

    /**
     * The names that patterns test: uri:local, uri:@local, local, @local.
     */
    public List getNamesIndex() {
      return m_namesIndex;
    } // getNamesIndex

    /**
     * The namespace URIs of prefix:* tests.
     */
    public List getNamespaceIndex() {
      return m_namespaceIndex;
    } // getNamespaceIndex

    /**
     * The expanded type of a name ("uri:local", "uri:@local", "local",
     * "@local"), added to the names index when new.
     */
    public int registerName(String name) {
      // The first new name gets NTYPES, the next NTYPES + 1, and a repeated name returns its
      // earlier number, so the numbers start at NTYPES and one name always maps to one number.
      if (!m_namesIndex.contains(name)) m_namesIndex.add(name);
      return TranslatorConstants.NTYPES + m_namesIndex.indexOf(name);
    } // registerName

    /**
     * Adds the namespace URI of a prefix:* test to the namespace index.
     */
    public void registerNamespace(String uri) {
      // Duplicates are ignored, keeping each URI once in first-seen order.
      if (!m_namespaceIndex.contains(uri)) m_namespaceIndex.add(uri);
    } // registerNamespace
} // class XSLTCompiler
