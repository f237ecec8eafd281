/*
 * Translates a parsed XSLT 1.0 stylesheet tree into a Xylem module of functions. visitTree is the
 * entry point. It creates the module and a few helper functions, builds the XPath and result-tree
 * translators, sorts templates into modes, builds the output-setup and whitespace functions, and
 * compiles attribute sets. It then calls compileStylesheet, which emits template functions, mode
 * dispatch functions, key lookups, main, global variables and XDM name tables. Callbacks such as
 * key, decimalFormat and addWhitespaceRules fill shared lists and maps, so they must run before
 * the step that reads them: setupOutput reads the whitespace rules, compileStylesheet reads the
 * key names, and commitDecimalFormats empties the format map once it has emitted it. The compile
 * methods set m_currentFunctionName to the function being built and restore the previous value
 * once that function is built.
 */
package com.ibm.xtq.xslt.translator.v1;

import com.ibm.xtq.ast.nodes.AttributeSet;
import com.ibm.xtq.ast.nodes.DecimalFormatting;
import com.ibm.xtq.ast.nodes.EffectiveMergedOutputElements;
import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.nodes.FunctionCall;
import com.ibm.xtq.ast.nodes.Key;
import com.ibm.xtq.ast.nodes.Node;
import com.ibm.xtq.ast.nodes.Output;
import com.ibm.xtq.ast.nodes.Param;
import com.ibm.xtq.ast.nodes.PathExpr;
import com.ibm.xtq.ast.nodes.SimpleNode;
import com.ibm.xtq.ast.nodes.Template;
import com.ibm.xtq.ast.nodes.UseAttributeSets;
import com.ibm.xtq.ast.nodes.VariableBase;
import com.ibm.xtq.ast.nodes.WithParam;
import com.ibm.xtq.ast.nodes.XTQProgram;
import com.ibm.xtq.common.utils.Assert;
import com.ibm.xtq.common.utils.Util;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.VisitorBase;
import com.ibm.xtq.xslt.drivers.XSLTCompiler;
import com.ibm.xtq.xslt.drivers.XSLTLinker;
import com.ibm.xtq.xslt.res.ErrorMsg;
import com.ibm.xtq.xslt.runtime.extensions.XSLTObjectType;
import com.ibm.xtq.xslt.translator.ASTDecorator;
import com.ibm.xtq.xslt.translator.ASTDecorator1;
import com.ibm.xtq.xslt.translator.FunctionOperatorHelper;
import com.ibm.xtq.xslt.translator.Mode;
import com.ibm.xtq.xslt.translator.NamespaceHelper;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.translator.StylesheetHelper;
import com.ibm.xtq.xslt.translator.TestSeq;
import com.ibm.xtq.xslt.translator.TranslatorUtilities;
import com.ibm.xtq.xslt.translator.WhitespaceHelper;
import com.ibm.xtq.xslt.translator.XSLTCHelper;
import com.ibm.xtq.xslt.typechecker.v1.types.NodeSetType;
import com.ibm.xtq.xslt.typechecker.v1.types.NumberType;
import com.ibm.xtq.xslt.typechecker.v1.types.ReferenceType;
import com.ibm.xtq.xslt.typechecker.v1.types.ResultTreeType;
import com.ibm.xtq.xslt.typechecker.v1.types.StringType;
import com.ibm.xtq.xslt.typechecker.v1.types.Type;
import com.ibm.xtq.xslt.xylem.TypeHierarchy;
import com.ibm.xtq.xslt.xylem.instructions.AbsoluteCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.CoerceInstruction;
import com.ibm.xtq.xslt.xylem.instructions.ExpandedTypeIDInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetAxisCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetDocNumberInsruction;
import com.ibm.xtq.xslt.xylem.instructions.GetDocumentRootInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetNodeNameInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetNodeTypeInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetStringValueInstruction;
import com.ibm.xtq.xslt.xylem.instructions.NodeSetInstruction;
import com.ibm.xtq.xslt.xylem.instructions.NodeStreamCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.SingleNodeInstruction;
import com.ibm.xtq.xslt.xylem.instructions.StepCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.TerminateInstruction;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xtq.xslt.xylem.types.SAXEventsLibrary;
import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.IdentityHashMap;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Logger;
import com.ibm.xylem.Module;
import com.ibm.xylem.ModuleSignature;
import com.ibm.xylem.NavigationUtilities;
import com.ibm.xylem.Program;
import com.ibm.xylem.TopLevelModuleImportDirective;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.instructions.AndInstruction;
import com.ibm.xylem.instructions.ApplyInstruction;
import com.ibm.xylem.instructions.BeginInstruction;
import com.ibm.xylem.instructions.CharStreamToJavaStringInstruction;
import com.ibm.xylem.instructions.ChooseInstruction;
import com.ibm.xylem.instructions.ConstructorInstantiationInstruction;
import com.ibm.xylem.instructions.DeepEqualityInstruction;
import com.ibm.xylem.instructions.ForEachInstruction;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.JavaDowncastInstruction;
import com.ibm.xylem.instructions.JavaMethodInvocationInstruction;
import com.ibm.xylem.instructions.LengthInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.LocalizeMessageInstruction;
import com.ibm.xylem.instructions.LoopInstruction;
import com.ibm.xylem.instructions.MatchInstruction;
import com.ibm.xylem.instructions.ModuleFunctionCallInstruction;
import com.ibm.xylem.instructions.NewJavaObjectInstruction;
import com.ibm.xylem.instructions.NotInstruction;
import com.ibm.xylem.instructions.NumericalComparisonInstruction;
import com.ibm.xylem.instructions.PrimitiveArithmeticInstruction;
import com.ibm.xylem.instructions.PrimitiveEqualityInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.instructions.TestStreamInstruction;
import com.ibm.xylem.instructions.TypeMatchInstruction;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.UnitType;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;

import org.apache.xml.serializer.Encodings;
import org.xml.sax.Attributes;

/**
 * Node-kind and axis constants used unqualified below, such as ELEMENT, TEXT, ROOT, CHILD and
 * PARENT, come from the superclass or the implemented interface, as do _staticContext and
 * getCompiler.
 */
public class XSLTTranslator 
    extends Translator1Base 
    implements TranslatorConstants
{
    // Static
    static final Logger s_logger = Logger.getInstance(XSLTTranslator.class);
    /**
     * Namespace URI for per-expression compiler flags. propagateFlags copies any attribute in this
     * namespace onto the subtree under its element as a property keyed "URI#localName", and
     * getFlag reads it back.
     */
    public static final String XYLEM_XSLT_FLAGS = "http://xsltc.xylem.ibm.com/flags";

    /**
     * When true, top-level xsl:param elements compile like plain variables: they are not looked up
     * in the runtime __parameters__ map and are not wrapped as XSLT objects. generateGlobal reads
     * it, so it must be set through setDisableSetParameter before compileStylesheet runs.
     */
    private boolean m_disableSetParameter = false;

    // Member variables
    protected NamespaceHelper m_namespaceHelper;

    /**
     * Element type of the event streams built by the built-in text rule in both compileMode
     * variants. An empty stream of this type stands for "emit nothing".
     */
    private static final NamedType s_saxEventType = new NamedType("SAXEvent");

    private final Function m_ftdCoerceFunction =
      new Function("FTDCoerce",
                   new Binding[] { new Binding("ftdInput", new NamedType("FTD"), (TypeEnvironment) null) },
                   LiteralInstruction.integerLiteral(3));

    /**
     * Created in visitTree and filled by every compile step. compileStylesheet returns this same
     * object, so the reassignment in visitTree keeps the reference unchanged.
     */
    protected Module m_module;
    protected Program m_program;

    /**
     * Compiler driver that supplies the class name, module signature, runtime library, compiler
     * and linker settings, and the names and namespace indexes used for XDM tables.
     */
    protected XSLTCompiler m_xsltc;
    protected PrintWriter m_writer;

    /**
     * Instructions that build the key tables.
     */
    protected ArrayList m_keysBuilders = new ArrayList();

    /**
     * List of indexed keys.
     */
    protected ArrayList m_keyBuilders = new ArrayList();

    /**
     * A set of whitespace stripping rules from xsl:strip-space and
     * xsl:preserve-space.
     */
    protected List m_whitespaceRules = new ArrayList();


    /**
     * Whether to use processSAXEvents-html or processSAXEvents-xml
     * default is to use html.
     */
    protected String m_processSAXEventsToUse = "processSAXEvents-html";

    /**
     * Set only by analyzeOutputMethod, which runs only in stream-result mode. It is true for the
     * html method and for any method that method does not recognise.
     */
    public boolean m_isHtml = false;

    /**
     * Created in visitTree before any template, pattern, key or global is compiled. Every XPath
     * expression and match pattern in this class is compiled through it with an empty mode string.
     */
    protected XPathTranslator m_xpathTranslator;
    /**
     * A XylemRTFTranslator in stream-result-only mode and an RTFTranslator otherwise. It compiles
     * template bodies, variable content and attribute sets into SAX event instructions.
     */
    protected RTFTranslator m_rtfTranslator;

    /**
     * Filled in visitTree with each simple named template from the top-level program, keyed by its
     * QName.
     */
    protected IdentityHashMap m_namedTemplates = new IdentityHashMap();
    /**
     * Caches the function name given to each match template, so that later calls for the same
     * template return the same name instead of taking a fresh suffix.
     */
    protected IdentityHashMap m_matchTemplateNames = new IdentityHashMap();
    /**
     * Every name handed out to a match template. generateTemplateFunctionName checks it to add a
     * numeric suffix when two templates would otherwise get the same name.
     */
    protected HashSet m_usedTemplateNames = new HashSet();

    /**
     * Name of the function currently being compiled. Each compile method saves the old value, sets
     * its own, and puts the old one back, so nested compilations see the innermost name.
     * compileMode(3) also uses it as the target of its parameterless fall-through call.
     */
    public String m_currentFunctionName;

    /**
     * Java method called on the generated OutputProperties object once for each output property.
     */
    private static final String SET_PROP_METHOD = "setOutputProperty";

    /**
     * Reset to an empty list in each visitTree call and passed to
     * generateXDMInitializationFunctions, which emits it as the xdm-node-counter-fields string
     * array.
     */
    public ArrayList m_nodeCounterFields;

    // map from qnames to maps, where the map maps decimal format
    // fields (e.g. "decimal-separator") to values.

    protected Map m_decimalFormats = new HashMap ();

    /**
     * Keys of each per-format map in m_decimalFormats. They double as the xsl:decimal-format
     * attribute names read in decimalFormat.
     */
    private static final String DF_DECIMAL = "decimal-separator";
    private static final String DF_GROUPING = "grouping-separator";
    private static final String DF_INFINITY = "infinity";
    private static final String DF_MINUS = "minus-sign";
    private static final String DF_NAN = "NaN";
    private static final String DF_PERCENT = "percent";
    private static final String DF_PERMILLE = "per-mille";
    private static final String DF_ZERO = "zero-digit";
    private static final String DF_DIGIT = "digit";
    private static final String DF_PATTERN = "pattern-separator";

    /**
     * Sizes the initializer array in makeDecimalFormat, whose ten slots follow the decimalformat_t
     * constructor order, so it must match the number of DF_ keys.
     */
    private static final int DF_SIZE = 10; // total number of DF_*'s above.

    /**
     * True when the compiler has a stylesheet module set, that is, when only a module is being
     * generated.
     */
    public boolean onlyGeneratingModule () {
      return (m_xsltc.getStylesheetModule() != null);
    } // onlyGeneratingModule

    public Module getModule () {
      return m_module;
    } // getModule

    public Program getProgram () {
      return m_program;
    } // getProgram

    /**
     * Used both to name the attribute-set function and, in compileAttributeSet, to call the set it
     * merges with, so both sides must derive the name the same way. The suffix keeps these names
     * apart from the template and mode names built below.
     */
    public static String generateAttributeSetFunctionName(AttributeSet attSet)
    {
        return ASTDecorator.getAttributeSetMethodName(attSet) + "$attribset-xsltc$";
    } // generateAttributeSetFunctionName

    protected NamespaceHelper getNamespaceHelper() {
      return m_namespaceHelper;
    } // getNamespaceHelper

    /**
     * Match templates get a name derived from their match and mode attributes. These are unnamed
     * templates, disabled named templates, and names starting "template$dot$". For example, two
     * templates with match "a" and mode "m" become "a$m$match-template-xsltc$" and
     * "a$m$match-template-xsltc$$1". Enabled named templates use their QName plus a fixed suffix.
     * compileTemplate, compileStylesheet and makeFunctionCall all call this, so the define and
     * call sides agree.
     */
    public String generateTemplateFunctionName(Template template) {
        QName templateQName = template.getQName();

        if ((template.isNamed() && template.isDisabled()) || !template.isNamed() ||
                Util.getStringRep(templateQName).startsWith("template$dot$")) {
            // Match templates get a unique name derived from match and mode
            String functionName = (String)m_matchTemplateNames.get(template);
            // A second request for the same template returns the cached name, which keeps the
            // suffix stable across calls.
            if (functionName != null) return functionName;

            // The pattern and mode attribute strings are concatenated as they stand, with no
            // escaping, so different templates can produce the same base name and fall through to
            // the suffix loop.
            String pattern = template.getAttribute("match");
            String newFunctionName = pattern + "$" + template.getAttribute("mode") +
                    "$match-template-xsltc$";
            functionName = newFunctionName;
            // The counter is pre-incremented, so the first collision gets "$1", the next "$2", and
            // so on until an unused name is found.
            for (int i = 0; m_usedTemplateNames.contains(functionName);) {
                functionName = newFunctionName + "$" + ++i;
            }
            // Records the chosen name, both globally and for this template, so later templates
            // avoid it and this template reuses it.
            m_usedTemplateNames.add(functionName);
            m_matchTemplateNames.put(template, functionName);
            return functionName;
        }
        else if (templateQName != null) {
            // Named templates are not checked against m_usedTemplateNames. The same QName always
            // yields the same name, e.g. "t$template-xsltc$" for a template whose QName string is
            // "t".
            return Util.getStringRep(templateQName) + "$template-xsltc$";
        }
        else
            return System.identityHashCode(template) + "$xsltc-anonymous-template$";
    }// generateTemplateFunctionName
    
    /**
     * An empty or null mode name maps to the default mode function "$applyTemplates". Mode "m"
     * maps to "$applyTemplates$m".
     */
    public static String generateModeFunctionName(String modeName) {
        if (modeName != null && modeName.length() > 0)
            return ("$applyTemplates$" + modeName);
        return "$applyTemplates";
    } // generateModeFunctionName

    /**
     * Does nothing.
     */
    public void visitExpression (Expr expr) { }

    /**
     * Does nothing.
     */
    public void visitFunction(FunctionCall call) { }

    /**
     * Writes the module's textual dump to the file dir/name. Any failure is printed to standard
     * error and then rethrown as a bare RuntimeException, which stops the caller.
     */
    public static void dump (Module module, String dir, String name) {
      try {
        File file = new File(dir, name);
        FileWriter out = new FileWriter(file);
        PrintWriter writer = new PrintWriter(out);
        module.dump(writer);
        writer.close(); writer = null;
        out.close(); out = null;
      }
      catch (Exception ex) {
        System.err.println("XylemXSLTC.dump: EXCEPTION: "+ex);
        ex.printStackTrace(System.err);
        throw new RuntimeException();
      }
    } // dump

    /**
     * The outer visitor walks the whole tree. For each flag-namespace attribute found on a node,
     * it starts an inner visitor that stores the flag as a property on that node and on every node
     * beneath it.
     */
    public static void propagateFlags (Expr expr) {
      new VisitorBase () {
        public boolean visitNode (Expr expr, int index) {
          if (expr instanceof Expr) {
            Attributes attrs = expr.getAttributes();
            if (attrs != null) {
              for (int i = 0;i < attrs.getLength(); ++i) {
                if (XYLEM_XSLT_FLAGS.equals(attrs.getURI(i))) {
                  final String key = XYLEM_XSLT_FLAGS+"#"+attrs.getLocalName(i);
                  final String value = attrs.getValue(i);
                  new VisitorBase () {
                    public boolean visitNode (Expr expr, int index_) {
                      expr.addProperty(key , value);
                      return true;
                    } // visitNode
                  }.visitTree(expr);
                }
              }
            }
          }
          return true;
        } // visitNode
      }.visitTree(expr);
    } // propagateFlags

    /**
     * Climbs from the given node through its ancestors and returns the first value stored under
     * the flag key by propagateFlags. It returns null when no Expr is found or when no Expr on the
     * path carries the flag.
     */
    public static String getFlag(SimpleNode node, String localName) {
      // The first loop skips non-Expr nodes until the nearest Expr ancestor-or-self is reached. A
      // node with no Expr above it returns null at once.
      while (node != null && !(node instanceof Expr)) { node = (SimpleNode)node.jjtGetParent(); }
      if (node == null) { return null; }
      // Only Expr nodes are checked for the property, but the climb continues through any node
      // type up to the root.
      while (node != null) {
        if (node instanceof Expr) {
          Expr expr = (Expr)node;
          String ns = XYLEM_XSLT_FLAGS+"#"+localName;
          Object result = expr.getProperty(ns);
          if (result != null) {
            return (String)result;
          }
        }
        node = (SimpleNode)node.jjtGetParent();
      }
      return null;
    } // getFlag

  /**
   * This is the main function that sets up a Module, a Program, and
   * the function bodies.
   */
    public void visitTree(Expr expr) {
      // Runs before any compilation so that getFlag, called during translation, sees the flags on
      // every node.
      propagateFlags(expr);

      // The module takes the target class name. An empty ModuleSignature stands in when the
      // compiler supplies none.
      m_module = new Module(m_xsltc.getClassName(),
                            null,
                            (m_xsltc.getModuleSignature () == null
                             ? new ModuleSignature("")
                             : m_xsltc.getModuleSignature ()));
      // Imports the runtime library under the alias "xslt1". Every ModuleFunctionCallInstruction
      // with "xslt1" in this class resolves through this import.
      m_module.addModuleImportDirective
        (new TopLevelModuleImportDirective ("xslt1",
          m_xsltc.getRuntimeLibrary().m_signature, "xslt1"));

      // do-nodeset turns its argument into a cursor: a SAX event stream is turned into a node set,
      // and a cursor passes through unchanged. The shouldNeverReach default states that no other
      // argument type is expected.
      m_module.addFunction
        (new Function("do-nodeset",
                      new Binding[] { new Binding("x") },
                      new TypeMatchInstruction
                        (new IdentifierInstruction("x"),
                         new TypeMatchInstruction.Match[] {
                            new TypeMatchInstruction.Match
                              (SAXEventsLibrary.getSAXEventStream(),
                               "y",
                               new NodeSetInstruction(new IdentifierInstruction("y"))),
                            new TypeMatchInstruction.Match
                              (CursorType.s_cursorType,
                               "y",
                               new IdentifierInstruction("y"))
                         },
                         Instruction.shouldNeverReach(CursorType.s_cursorType))));

      // A SAX event stream goes to the library function of the same name. A character stream is
      // returned as it is.
      m_module.addFunction
        (new Function("get-top-level-textNodes",
                      new Binding[] { new Binding("x") },
                      new TypeMatchInstruction
                        (new IdentifierInstruction("x"),
                         new TypeMatchInstruction.Match[] {
                            new TypeMatchInstruction.Match
                              (SAXEventsLibrary.getSAXEventStream(),
                               "y",
                               new ModuleFunctionCallInstruction
                                 ("xslt1",
                                  "get-top-level-textNodes",
                                  new Instruction[] {
                                    new IdentifierInstruction("y") })),
                            new TypeMatchInstruction.Match
                              (CharType.s_charType.getStreamType(),
                               "y",
                               new IdentifierInstruction("y"))
                         },
                         Instruction.shouldNeverReach(CharType.s_charType.getStreamType()))));
     // Event streams are checked by the library. A plain character stream is only coerced to an
     // event stream, with no library check.
     m_module.addFunction
        (new Function("validate-comment-content",
                      new Binding[] { new Binding("x") },
                      new TypeMatchInstruction
                        (new IdentifierInstruction("x"),
                         new TypeMatchInstruction.Match[] {
                            new TypeMatchInstruction.Match
                              (SAXEventsLibrary.getSAXEventStream(),
                               "y",
                               new ModuleFunctionCallInstruction
                                 ("xslt1",
                                  "validate-comment-content",
                                  new Instruction[] {
                                    new IdentifierInstruction("y") })),
                            new TypeMatchInstruction.Match
                              (CharType.s_charType.getStreamType(),
                               "y",
                               new CoerceInstruction
                                 (new IdentifierInstruction("y"),
                                  SAXEventsLibrary.getSAXEventStream()))
                         },
                         Instruction.shouldNeverReach(SAXEventsLibrary.getSAXEventStream()))));
     {
       // Follows the parent axis from __root__; when __root__ is a document root this gives a
       // cursor with no nodes.
       Function function =
         new Function
           ("empty-cursor",
            new Binding[] {
              new Binding("__root__", CursorType.s_cursorType)
            },
            new GetAxisCursorInstruction
              (PARENT,
               new IdentifierInstruction("__root__")));
       // Marked memoized, so repeated calls can reuse the computed cursor.
       function.setMemoizeResult(true);
       m_module.addFunction(function);
     }
    // Dispatches on the numeric argument's type: ints go to format-number-int and doubles to
    // format-number-double, each with the pattern and format passed through. Other argument types
    // are not expected.
    m_module.addFunction
        (new Function("format-number",
                      new Binding[] { new Binding("x"),
                        new Binding("pattern", CharType.s_charType.getStreamType()),
                        new Binding("format") },
                      new TypeMatchInstruction
                        (new IdentifierInstruction("x"),
                         new TypeMatchInstruction.Match[] {
                            new TypeMatchInstruction.Match
                              (IntType.s_intType,
                               "y",
                               new ModuleFunctionCallInstruction
                                 ("xslt1",
                                  "format-number-int",
                                  new Instruction[] {
                                    new IdentifierInstruction("y"),
                                    new IdentifierInstruction("pattern"),
                                    new IdentifierInstruction("format")})),
                            new TypeMatchInstruction.Match
                              (DoubleType.s_doubleType,
                               "y",
                               new ModuleFunctionCallInstruction
                                 ("xslt1",
                                  "format-number-double",
                                  new Instruction[] {
                                    new IdentifierInstruction("y"),
                                    new IdentifierInstruction("pattern"),
                                    new IdentifierInstruction("format") }))
                         }, 
                         Instruction.shouldNeverReach(CharType.s_charType.getStreamType()))));
    // Boxes any runtime value as an XSLT object tagged with a Java class. Character streams are
    // first converted to a Java String. SAX event streams are first coerced to a cursor and tagged
    // as XDMCursor. A value that is already an XSLT object passes through unchanged.
    m_module.addFunction
        (new Function("create-xsltobject",
                      new Binding[] { new Binding("x") },
                      new TypeMatchInstruction
                        (new IdentifierInstruction("x"),
                         new TypeMatchInstruction.Match[] {
                            new TypeMatchInstruction.Match
                              (IntType.s_intType,
                               "y",
                               TranslatorUtilities.createXSLTObject
                                 (new IdentifierInstruction("y"), int.class)),
                            new TypeMatchInstruction.Match
                              (DoubleType.s_doubleType,
                               "y",
                               TranslatorUtilities.createXSLTObject
                                 (new IdentifierInstruction("y"), double.class)),
                            new TypeMatchInstruction.Match
                              (BooleanType.s_booleanType,
                               "y",
                               TranslatorUtilities.createXSLTObject
                                 (new IdentifierInstruction("y"), boolean.class)),
                            new TypeMatchInstruction.Match
                              (CharType.s_charType.getStreamType(),
                               "y",
                               TranslatorUtilities.createXSLTObject
                                 (new CharStreamToJavaStringInstruction
                                    (new IdentifierInstruction("y")), String.class)),
                            new TypeMatchInstruction.Match
                              (CursorType.s_cursorType,
                               "y",
                               TranslatorUtilities.createXSLTObject
                                 (new IdentifierInstruction("y"), XDMCursor.class)),
                            new TypeMatchInstruction.Match
                              (SAXEventsLibrary.getSAXEventStream(),
                               "y",
                               TranslatorUtilities.createXSLTObject
                                 (new CoerceInstruction
                                    (new IdentifierInstruction("y"),
                                     CursorType.s_cursorType), XDMCursor.class)),
                            new TypeMatchInstruction.Match
                              (XSLTObjectType.s_xsltObjectType,
                               "y",
                               new IdentifierInstruction("y"))
                         }, 
                         Instruction.shouldNeverReach(XSLTObjectType.s_xsltObjectType))));
      // Installs a TypeHierarchy over this module as its least-upper-bound resolver.
      getModule().m_lubResolver = new TypeHierarchy(getModule());
      // A fresh list for each translation; generateXDMInitializationFunctions emits it at the end
      // of compileStylesheet.
      m_nodeCounterFields = new ArrayList(); 
      XTQProgram program = (XTQProgram)expr;
      String functionName = m_xsltc.getClassName();
      // The program takes the compiler's class name, the same name given to the module above.
      program.setClassName(functionName);

      // construct the xpathTranslator and RTFTranslator
      // so that they will be available while compiling and/or
      // linking the stylesheet.

      m_xpathTranslator =
          new XPathTranslator(this, getCompiler(), m_xsltc.getLinkerSettings(), m_namespaceHelper);


      // Read here only to learn whether any xsl:output declares a method; setupOutput reads the
      // full set of properties later.
      EffectiveMergedOutputElements mergedOutputElements =
        program.getMergedOutputElements ();
      Properties outputProperties =
        (mergedOutputElements == null
         ? null 
         : mergedOutputElements.getEffectiveMergedXslOutputProperties (""));
      // False both when there are no merged output properties and when they lack "method".
      boolean methodSpecified =
        (outputProperties == null
         ? false
         : (outputProperties.getProperty("method") == null
            ? false
            : true));

    // In stream-result-only mode a missing method triggers a warning naming the default method.
    // setupOutput then adds that default as an output property and picks the matching serializer.
    if (m_xsltc.getCompilerSettings().isStreamResultOnly()) { // streaming mode
        if (!methodSpecified) {
            ErrorMsg err = new ErrorMsg("WARN_USE_DEFAULT_METHOD",
                m_xsltc.getCompilerSettings().getStreamResultDefaultOutputMethod());
            System.err.println(err.getFormattedMessage());
            }  // if
        // The streaming translator also takes the serialization-trace switch.
        m_rtfTranslator =
             new XylemRTFTranslator(m_module, this, m_xpathTranslator, m_xsltc.isSerializationTraceEnabled());     
        }
        else { // non-streaming mode
        m_rtfTranslator =
            new RTFTranslator(m_module, this, m_xpathTranslator);
        } // else

      // Receives attribute sets from the loop below. It is also passed to compileTransform first,
      // and its entries are compiled only after the modes are processed.
      List attSets = new LinkedList();

      StylesheetHelper.compileTransform(this, program, attSets);

      int len = program.jjtGetNumChildren();

      // A single pass over the top-level children. Templates go into the Mode for their mode name,
      // attribute sets are queued, and each xsl:output found replaces the previously recorded one,
      // so the last one wins.
      for (int i = 0; i < len; i++) {
        Node child = program.jjtGetChild(i);

        if (child instanceof Template) { // sort the templates into buckets
          Template template = (Template)child;
          Mode mode = StylesheetHelper.getMode(program, template.getModeName(), this);
          mode.addTemplate(template);
        }
        else if (child instanceof AttributeSet) {
          attSets.add(child);
        }
        else if (child instanceof Output) {
          program.setLastOutputElement((Output)child);
        }
      }

      // Must run before compileStylesheet, because in stream-result mode it sets
      // m_processSAXEventsToUse, which compileStylesheet reads when wrapping main. It also reads
      // m_whitespaceRules as they stand now.
      Function []outputFunctions = setupOutput(program);

      StylesheetHelper.processModes(program, this);

      // Collects across the whole import tree, since it starts from the top-level program.
      List allValidTemplates = program.getTopLevelXTQProgram().getAllValidTemplates();
      int allValidTemplatesSize = allValidTemplates.size();
      for (int i = 0; i < allValidTemplatesSize; i++) {
        Template t = ((Template)allValidTemplates.get(i));
        if (t.isSimpleNamedTemplate())
          m_namedTemplates.put(t.getQName(), t);
      }

      // Attribute sets are compiled after modes are processed and after the named-template map is
      // filled.
      for (Iterator iter = attSets.iterator(); iter.hasNext();) {
        compileAttributeSet((AttributeSet)iter.next());
      }

      StylesheetHelper.compileModes(program);      

      // compileStylesheet returns getModule(), which is this same m_module.
      m_module = compileStylesheet(((XTQProgram)expr), functionName);
      // The setupOutput and whitespaceRules functions are added only after the stylesheet is
      // compiled. Each is forced to generate, since nothing inside the module calls them.
      for (int i = 0; i < outputFunctions.length; i++) {
        m_module.addFunction(outputFunctions[i]);
        m_module.forceFunctionGeneration (outputFunctions[i]);
      }
    } // visitTree

    /**
     * Only stores the compiler and creates the namespace helper; the module and the translators
     * are built later, in visitTree.
     */
    public XSLTTranslator(XSLTCompiler xsltc) {
      super (xsltc);
      m_xsltc = xsltc;
      m_namespaceHelper = new NamespaceHelper ();
    } // Constructor

    /**
     * Compiles a template body into a function. The body's SAX events are wrapped in a let that,
     * when the incoming __currentTemplRule__ is -1, replaces it with this template's import
     * precedence and otherwise keeps it. For example, a call from a mode function, which passes
     * -1, into a template of precedence 2 runs the body with 2. Nine context bindings come first,
     * then one binding per xsl:param, in the order makeFunctionCall passes its arguments.
     */
    public Function
        compileTemplateIntoFunction(Template template, String name) {

        LinkedList paramList = new LinkedList();
        HashSet constraints = new HashSet();
        // Saved here and restored at the end, so a template compiled while another function is
        // being built does not leave its name behind.
        String saveFun = m_currentFunctionName;
        m_currentFunctionName = name;
        
        // The constraints set collects constraints raised while the body compiles and is attached
        // to the function below.
        RTFContext rtfContext = TranslatorContext.createInitialContext(constraints, "");

        m_rtfTranslator.compileNodes
          (template.getChildren().iterator(), rtfContext, paramList);

        // The body's events come from the context after compileNodes has run, which also has
        // filled paramList with the template's xsl:param elements.
        Instruction events = rtfContext.getSAXEvents();

        // Rebinding the same name shadows the incoming argument inside the body only. A value
        // already set by an outer template is kept, because only -1 is replaced.
        Instruction wrapEvents = new LetInstruction
                                       ("__currentTemplRule__",
                                        new ChooseInstruction
                                          (new ChooseInstruction.Case []
                                             { new ChooseInstruction.Case 
                                                 (new PrimitiveEqualityInstruction 
                                                    (new IdentifierInstruction
                                                        ("__currentTemplRule__"),
                                                     new LiteralInstruction
                                                        (IntType.s_intType,
                                                         new Integer(-1))),
                                                  new LiteralInstruction
                                                        (IntType.s_intType,
                                                         new Integer
                                                           (template.getImportPrecedence()))) },
                                           new IdentifierInstruction
                                                ("__currentTemplRule__"), true),
                                         events);

        Iterator paramIter = paramList.iterator();
        
        // Nine fixed context slots plus one per collected xsl:param. The order here must match the
        // argument order built in makeFunctionCall and compileAttributeSet.
        Binding[] params = new Binding[9 + paramList.size()];
        int paramOffset = 0;
        
        params[paramOffset++] = new Binding("__current__", CursorType.s_cursorType);
        params[paramOffset++] = new Binding("__contextposition__", IntType.s_intType);
        params[paramOffset++] = new Binding("__contextlast__", IntType.s_intType);
        params[paramOffset++] = new Binding("__root__", CursorType.s_cursorType);
        params[paramOffset++] = new Binding("__seenroot__", BooleanType.s_booleanType);
        params[paramOffset++] = new Binding("__seenscript__", BooleanType.s_booleanType);
        params[paramOffset++] = new Binding("__parentnodename__", CharType.s_charType.getStreamType());
        params[paramOffset++] = new Binding("__currentTemplRule__", IntType.s_intType);
        params[paramOffset++] = new Binding("__parameters__", JavaObjectType.s_javaHashMapType);

        // Parameter bindings carry no declared type, so their types come from what callers pass.
        while (paramIter.hasNext()) {
            Param param = (Param)paramIter.next();
            params[paramOffset++] = new Binding(Util.getStringRep(param.getQName()));
        }

        // The function takes the name generated by the caller, normally
        // generateTemplateFunctionName, so calls built elsewhere resolve to it.
        Function ret = new Function(name, params, wrapEvents);

        // Records the template's source line and system id as the generated function's comment.
        ret.setComment("From line " + template.getLineNumber() +
                    " of the XSLT source " + template.getSystemId());
        ret.setConstraints(constraints);
        m_currentFunctionName = saveFun;
        return ret;
    }
    
    /**
     * Looks up varName in the runtime __parameters__ map. When the lookup returns null, the
     * compiled default inst is wrapped as an XSLT object of the given class. Otherwise the
     * supplied Java object is wrapped as a plain Object. An externally set parameter therefore
     * always wins over the stylesheet default.
     */
    private Instruction generateXSLTObject(Instruction inst, Class type, String varName) {
      return
        new LetInstruction
          ("param",
           new JavaMethodInvocationInstruction
             ("get",
              new IdentifierInstruction("__parameters__"),
              new Instruction[] {
                new CharStreamToJavaStringInstruction
                  (StreamInstruction.charStreamLiteral(varName)) },
              new JavaObjectType(new String ("java.lang.Object"))),
           new ChooseInstruction
             (new ChooseInstruction.Case[] {
                new ChooseInstruction.Case
                  (new PrimitiveEqualityInstruction
                     (LiteralInstruction.nullLiteral(new JavaObjectType
                                                       (new String ("java.lang.Object"))),
                      new IdentifierInstruction("param")),
                   TranslatorUtilities.createXSLTObject(inst, type))
              },
              TranslatorUtilities.createXSLTObject
                (new IdentifierInstruction("param"), Object.class)));
    } // generateXSLTObject
    
    /**
     * Like generateXSLTObject, but the result is one of two constructors. A missing parameter
     * gives "saxevent-stream" holding the default result-tree events, and a supplied one gives
     * "xsltobject" wrapping the Java value.
     */
    private Instruction generateUnionType(Instruction inst, String varName) {
      return
        new LetInstruction
          ("param",
           new JavaMethodInvocationInstruction
             ("get",
              new IdentifierInstruction("__parameters__"),
              new Instruction[] {
                new CharStreamToJavaStringInstruction
                  (StreamInstruction.charStreamLiteral(varName)) },
              new JavaObjectType(new String ("java.lang.Object"))),
           new ChooseInstruction
             (new ChooseInstruction.Case[] {
                new ChooseInstruction.Case
                ( new PrimitiveEqualityInstruction
                    (LiteralInstruction.nullLiteral(new JavaObjectType
                                                      (new String ("java.lang.Object"))),
                     new IdentifierInstruction("param")),
                  new ConstructorInstantiationInstruction
                    ("saxevent-stream",
                      new Instruction[] { inst }))
              },
              new ConstructorInstantiationInstruction
                ("xsltobject",
                 new Instruction[] { TranslatorUtilities.createXSLTObject
                                      (new IdentifierInstruction("param"), Object.class) })));
    } // generateUnionType
    
    /**
     * Compiles one top-level variable or param into a function named "$var$" plus its QName
     * string. The value comes from one of three cases: the select expression; an empty string when
     * the content is only ignorable whitespace; or the content compiled to SAX events. For params,
     * unless m_disableSetParameter is set, the value is then wrapped so that a runtime parameter
     * can replace it.
     */
    protected void generateGlobal(VariableBase var) {
      HashSet constraints = new HashSet();
      String name = Util.getStringRep(var.getQName());
      String saveFun = m_currentFunctionName;
      m_currentFunctionName = name;
        
      Instruction instr;
      Function function;
      
      Expr expr = var.getExpression();
      // A select attribute takes precedence over any element content.
      if (expr != null) {
        instr = m_xpathTranslator.compileNode(expr, "");
        // fall through to add let binding, see below
        if (! (var instanceof Param) || m_disableSetParameter) {
          // cache the nodes of plain cursor expressions
          Instruction expr_core =
            NavigationUtilities.skipLets(instr);
          // For a plain absolute or step path, the nodes are run through a ForEach that emits each
          // node bound to __cache__ as a one-node stream, and the result becomes a cursor again.
          // This happens only for variables, or for params when m_disableSetParameter is set.
          if (expr_core instanceof AbsoluteCursorInstruction ||
              expr_core instanceof StepCursorInstruction) {
            // TODO: which other nodes might need this?
            String var_ = "__cache__";
            instr =
              new NodeStreamCursorInstruction
                (new ForEachInstruction
                   (instr,
                    var_,
                    null,
                    new StreamInstruction
                      (CursorType.s_cursorType,
                       new SingleNodeInstruction(new IdentifierInstruction(var_))),
                    CursorType.s_cursorType));
          }
        } else {
            // top-level xsl:param with a select attribute
            Type type = ASTDecorator1.getType(expr);

            // Reference-typed results are left unwrapped. Every other type is wrapped so that a
            // runtime value can replace the default.
            if (! (type instanceof ReferenceType)) { // catches xsltobject as well
                // A result-tree default becomes the two-way union: the default events, or an XSLT
                // object holding the passed value.
                if (type instanceof ResultTreeType) {
                    instr = generateUnionType(instr, name);
                    }
                else {
                    Class clazz;
                         
                    // Booleans, strings and numbers map to boolean, String and double. Any other
                    // non-reference type is treated as a node cursor.
                    if (type instanceof com.ibm.xtq.xslt.typechecker.v1.types.BooleanType) {
                        clazz = boolean.class;
                        }
                    else if (type instanceof StringType) {
                        clazz = String.class;
                        // String defaults are turned into a Java String first, because the XSLT
                        // object for them is tagged String.class.
                        if ((var instanceof Param) && !m_disableSetParameter) {
                            instr =
                               new CharStreamToJavaStringInstruction(instr);
                        } // conditionally unfold
                        }
                    else if (type instanceof NumberType) {
                        clazz = double.class;
                        }
                    else {
                        // Any type not matched above is tagged as a node cursor.
                        clazz = XDMCursor.class;
                        } // refine later...
                    // All non-union cases end here, so each yields an XSLT object whatever the
                    // declared type.
                    instr = generateXSLTObject(instr, clazz, name);
                    } // if...else		
                } // if ! ReferenceType (xsltobject)	
	      } // if
       } // if (expr != null)
       else if (RTFTranslator.isJustIgnorableWhitespace(var.getChildren().iterator())) {
         // Whitespace-only content gives an empty character stream, and a param wraps it as a
         // String XSLT object so that a runtime value can override it.
         instr = new StreamInstruction("");
         if ((var instanceof Param) && !m_disableSetParameter) {
           instr = generateXSLTObject(new CharStreamToJavaStringInstruction(instr), String.class, name);
         } // if
       } // else if
       else {
           // Non-trivial content is compiled to SAX events. Params then use the union wrapper, as
           // for a result-tree select.
           RTFContext rtfContext =
               TranslatorContext.createInitialContext(constraints, "");

           m_rtfTranslator.compileNodes(var.getChildren().iterator(), rtfContext);

           instr = rtfContext.getSAXEvents();
           if ((var instanceof Param) && !m_disableSetParameter) {
             instr = generateUnionType(instr, name);
           } // if
      } // else

      // Global values are evaluated with the root as context node, position 1 of 1, and with the
      // seen-root, seen-script and parent-name state passed through from the caller.
      Instruction result = 
       new LetInstruction("__current__",
                          new IdentifierInstruction("__root__"),
                          new LetInstruction("__contextposition__",
                                             LiteralInstruction.integerLiteral(1),
                                             new LetInstruction("__contextlast__",
                                                                LiteralInstruction.integerLiteral(1),
                                                                new LetInstruction("__seenroot__",
                                                                                   new IdentifierInstruction("__seenroot__"),
                                                                                   new LetInstruction("__seenscript__",
                                                                                                      new IdentifierInstruction("__seenscript__"),

                                                                                                      new LetInstruction("__parentnodename__",
                                                                                                                         new IdentifierInstruction("__parentnodename__"),
                                                                                                                         instr))))));
      
      // The function takes only the root and the state flags, so a global's value does not depend
      // on the caller's context node, position or size.
      function =
	  new Function
	      ("$var$" + name,
	       new Binding[] { new Binding("__root__", CursorType.s_cursorType),
			       new Binding("__seenroot__", BooleanType.s_booleanType),
			       new Binding("__seenscript__", BooleanType.s_booleanType),
			       new Binding("__parentnodename__", CharType.s_charType.getStreamType()),
			       new Binding("__currentTemplRule__", IntType.s_intType),
			       new Binding("__parameters__", JavaObjectType.s_javaHashMapType)
	                     },
	       result);
      // Marked memoized, so repeated references to the same global can reuse one computed value.
      function.setMemoizeResult (true);
      function.setComment("From line " + var.getLineNumber () +
                          " of the XSLT source");
      function.setConstraints(constraints);
      
      // The global function is added to the module without being forced to generate, unlike main
      // and the output functions.
      getModule().addFunction(function, false);
      m_currentFunctionName = saveFun;
    } // generateGlobal

    /**
     * Analyze the value of the <xsl:output method="???"/> element
     */
    private void analyzeOutputMethod(final String method) {
        // Picks the SAX-processing function used to serialize main's events. method must not be
        // null; setupOutput substitutes the default method before calling this. The xhtml check
        // comes before the plain xml check, because "xml" with XHTML compatibility must not fall
        // into the plain xml case.
        if (method.equals("html")) {
            m_processSAXEventsToUse = "processSAXEvents-html";
            m_isHtml = true;
        }
        else if (method.equals("xml") && m_xsltc.isXHTMLCompatability()) {
            m_processSAXEventsToUse = "processSAXEvents-xhtml";
            m_isHtml = false;
        }
        else if (method.equals("xml")) {
            m_processSAXEventsToUse = "processSAXEvents-xml";
            m_isHtml = false;
        }
        else if (method.equals("text")) {
            m_processSAXEventsToUse = "processSAXEvents-text";
            m_isHtml = false;
        }
        else {
            // todo, should print an ErrorMsg
            s_logger.warn("Unsupported output format " + method + "; defaulting to html");
            m_processSAXEventsToUse = "processSAXEvents-html";
            m_isHtml = true;
        }
    } // analyzeOutputMethod

    /**
     * Text output gets no NamespaceTracker argument. Every other serializer name, including any
     * future one, gets one in compileStylesheet.
     */
    private boolean needsNamespaceTracker(String methodName) {
      // only the text output needs no namespace tracking
      if (methodName.equals("processSAXEvents-text")) {
        return false;
      }
      else {
        return true;
      }
    }

    /**
     * Generate a method to setup the xsl:output settings, and a
     * method returning the whitespace rules.
     */
    protected Function[] setupOutput(XTQProgram program) {
        // Builds two functions. setupOutput creates an OutputProperties object, calls
        // setOutputProperty once per merged xsl:output property with an empty namespace, and
        // returns the object. whitespaceRules returns a stream with one WhitespaceRule object per
        // strip-space or preserve-space rule collected so far.
        ArrayList setProps = new ArrayList();

        String outputNameVar = "outputProperties";

        final String namespaceUri = "";

        EffectiveMergedOutputElements mergedOutputElements =
          program.getMergedOutputElements ();

        // With no output elements, an empty Properties object is used, so setupOutput makes no
        // property calls apart from a default method added in stream-result mode.
        Properties properties =
          (mergedOutputElements == null
           ? new Properties()
           : mergedOutputElements.getEffectiveMergedXslOutputProperties (namespaceUri));

        // if the xtqc option to force the output encoding to something
        // else is enabled, force the encoding to be that option.
        if (m_xsltc.getCompilerSettings().getForcedOutputEncoding() != null) {
            // A forced encoding from the compiler settings replaces any encoding given in the
            // stylesheet, before the properties are turned into calls.
            properties.setProperty(OutputKeys.ENCODING, m_xsltc.getCompilerSettings().getForcedOutputEncoding());
        }
 
        // Properties enumeration order depends on the hash table. Each call sets a distinct key,
        // so their order does not affect the result.
        for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
            final String propName = (String)keys.nextElement();
            final String propValue = properties.getProperty(propName);
            
            final ArrayList arguments = new ArrayList();
            arguments.add(CharStreamToJavaStringInstruction.literal(namespaceUri));
            arguments.add(CharStreamToJavaStringInstruction.literal(propName));
            arguments.add(CharStreamToJavaStringInstruction.literal(propValue));

            setProps.add(
                new JavaMethodInvocationInstruction(SET_PROP_METHOD,
                                                    new IdentifierInstruction(outputNameVar),
                                                    ((Instruction[])arguments.toArray(new Instruction[0])),
                                                    UnitType.s_unitType));

        } // for

        // In stream-result mode the output settings are also built into the runtime library, by
        // replacing the bodies of its escape, content-type, meta and doctype functions.
        if ( m_xsltc.isStreamResultOnly() )
        {
            // A missing or empty encoding falls back to UTF-8 for the escape limit and for the
            // charset below.
            String xmlEncoding =
               properties.getProperty(OutputKeys.ENCODING, "");
            if (xmlEncoding ==null || xmlEncoding.length()==0)
              xmlEncoding = "UTF-8"; // default value for XML encoding

            // find the highest character the output encoding can represent
            // without escaping.

            char limit = getEncodingHighChar(xmlEncoding);

            // A high-char limit of 0 leaves escape-above-character with its existing body.
            if (limit != 0) {
              m_xsltc.getRuntimeLibrary()
                .getFunction("escape-above-character")
                  .setBody(LiteralInstruction.charLiteral(limit));
            } // if

            // create the mime type string as specified by the user
            final String mediaType =
              properties.getProperty(OutputKeys.MEDIA_TYPE, "text/html");
            // For example, with no media-type and no encoding the content is "text/html;
            // charset=UTF-8", since the inner lookup falls back to the computed xmlEncoding.
            final String content = mediaType + "; charset=" +
              properties.getProperty(OutputKeys.ENCODING, xmlEncoding);
            m_xsltc.getRuntimeLibrary()
              .getFunction("contentForHTML")
                .setBody
                   // puts the charset=encoding stuff into the meta.
                   (new StreamInstruction(content));
            // With the no-meta setting, metaForHTML returns an empty character stream.
            if (m_xsltc.getCompilerSettings().isStreamResultNoMeta()) {
              m_xsltc.getRuntimeLibrary()
                .getFunction("metaForHTML")
                  .setBody
                     // no meta is written
                     (new StreamInstruction(CharType.s_charType));
              } // if

            // doctypeForXML is replaced only when the XML declaration is omitted. The declaration
            // text depends on whether doctype-public is given.
            String omitXMLDecl = properties.getProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

            if (omitXMLDecl.equals("yes")) {
              // use a PUBLIC declaration if doctype-public is given,
              // else a SYSTEM one

              final String doctypePUBLIC =
                properties.getProperty(OutputKeys.DOCTYPE_PUBLIC, "");
              final String doctypeSYSTEM =
                properties.getProperty(OutputKeys.DOCTYPE_SYSTEM, "");

              // With doctype-public "p" and doctype-system "s" this gives ` PUBLIC "p" "s">`. With
              // no public id it gives ` SYSTEM "s">`, which reads ` SYSTEM "">` when
              // doctype-system is also absent.
              final String publicSystemDeclaration = (!doctypePUBLIC.equals("")
                                     ? (" PUBLIC \"" + doctypePUBLIC + "\" \"" +
                                        doctypeSYSTEM + "\">")
                                     : (" SYSTEM \"" + doctypeSYSTEM + "\">"));
              // The new body joins "<!DOCTYPE ", the function's existing "tag" argument and the
              // declaration, with the two literals bound to the integer-named variables 2 and 3.
              Function function = m_xsltc.getRuntimeLibrary().getFunction("doctypeForXML");

              function.setBody(new LetInstruction(new Integer(2),
                                                       new StreamInstruction("<!DOCTYPE "),
                                                       new LetInstruction(new Integer(3),
                                                                          new StreamInstruction(publicSystemDeclaration),
                                                                          new StreamInstruction(CharType.s_charType, new Instruction[] {
                                                                                                                    new IdentifierInstruction(new Integer(2)),
                                                                                                                    new IdentifierInstruction("tag"),
                                                                                                                    new IdentifierInstruction(new Integer(3))}))));
              // The replaced body is type-checked against the runtime library right away. A
              // TypeCheckException is only printed, and compilation goes on.
              try {
                     function.typeCheckReduced(m_xsltc.getRuntimeLibrary(), new LinkedList());
              } catch (TypeCheckException e) {
                  e.printStackTrace();
              }
            } // if omitXMLDecl...
         } // if

         // In stream-result mode, a missing method is filled from the settings default and also
         // added as a setOutputProperty call, so the runtime properties and the serializer chosen
         // by analyzeOutputMethod agree. properties is never null here, since it defaults to an
         // empty Properties object.
         if ( m_xsltc.isStreamResultOnly() ) {
            String method = 
                properties == null
                ? null
                : properties.getProperty(OutputKeys.METHOD);

            if (method == null) {
                method = m_xsltc.getCompilerSettings().getStreamResultDefaultOutputMethod();

                final ArrayList arguments = new ArrayList();
                arguments.add(CharStreamToJavaStringInstruction.literal(""));
                arguments.add(CharStreamToJavaStringInstruction.literal(OutputKeys.METHOD));
                arguments.add(CharStreamToJavaStringInstruction.literal(method));

                setProps.add(
                    new JavaMethodInvocationInstruction(SET_PROP_METHOD,
                                                        new IdentifierInstruction(outputNameVar),
                                                        ((Instruction[])arguments.toArray(new Instruction[0])),
                                                        UnitType.s_unitType));
                } // if

            analyzeOutputMethod(method);

         } // if

        // The identifier comes last in the begin block, so setupOutput returns the configured
        // OutputProperties object.
        setProps.add(new IdentifierInstruction(outputNameVar));

        Function whitespaceRulesFunction;

        // OutputProperties is built with its no-argument constructor before any property call
        // runs.
        Instruction mkOutputProperties = new NewJavaObjectInstruction
           (new Instruction[] {},
            new JavaObjectType("com.ibm.xtq.xslt.runtime.OutputProperties"));

        // The object is bound under outputNameVar, the name that every setOutputProperty call and
        // the final identifier refer to.
        Instruction fun = new LetInstruction
           (outputNameVar,
            mkOutputProperties,
            new BeginInstruction(setProps));

        Function setupOutputFunction = new Function("setupOutput", new Binding[] {}, fun);


        // Create the whitespace rules
        {
          ArrayList items = new ArrayList();

          // Each rule's action, namespace, element, strength and priority are passed, in that
          // order, to the WhitespaceRule constructor. With no rules, whitespaceRules returns an
          // empty stream.
          for (int i = 0; i < m_whitespaceRules.size (); i++) {
            WhitespaceHelper.WhitespaceRule wsRule = (WhitespaceHelper.WhitespaceRule)m_whitespaceRules.get (i);
            ArrayList newArgs = new ArrayList();
            newArgs.add (LiteralInstruction.integerLiteral(wsRule.getAction()));
            newArgs.add (CharStreamToJavaStringInstruction.literal(wsRule.getNamespace()));
            newArgs.add (CharStreamToJavaStringInstruction.literal(wsRule.getElement()));
            newArgs.add (LiteralInstruction.integerLiteral(wsRule.getStrength()));
            newArgs.add (LiteralInstruction.integerLiteral(wsRule.getPriority()));

            items.add (new NewJavaObjectInstruction (newArgs,
                                                     new JavaObjectType ("com.ibm.xtq.xslt.translator.WhitespaceHelper.WhitespaceRule")));
          }

          // The stream's element type is WhitespaceRule.
          whitespaceRulesFunction =
              new Function("whitespaceRules",
                           new Binding[] { },
                           new StreamInstruction
                             (new JavaObjectType ("com.ibm.xtq.xslt.translator.WhitespaceHelper.WhitespaceRule"),
                              items));
        }

        // visitTree adds both functions to the module and forces them to generate after
        // compileStylesheet.
        return new Function[] { setupOutputFunction, whitespaceRulesFunction };
    } // setupOutput

    /**
     * Returns the highest character that needs no escaping in the output
     * if it were encoded in the given encoding (UTF-8 if none is given).
     */
    private char getEncodingHighChar(String encoding) {

        // A null encoding is treated as UTF-8.
        if (encoding ==null) encoding = "UTF-8";

        // The int from Encodings.getHighChar is narrowed to char; setupOutput treats 0 as "no
        // limit to install".
        return (char) Encodings.getHighChar(encoding);

    } // getEncodingHighChar
        
    /**
     * Combines the compiled templates with other code to wrap up
     * the transform.
     */
    public Module
    compileStylesheet(XTQProgram program, 
                      String className) {
      // The steps run in this order: compile templates not yet compiled; build the mode functions;
      // build the key table functions; build main around the default mode; build the namespace
      // functions; build globals and XDM tables. begin only feeds the timing debug message at the
      // end.
      long begin = System.currentTimeMillis();
      QName modeName = null;
      Instruction mainBody;
      Function defaultTemplate;

      // Covers every valid template of this program, including those never reached through a call.
      // The existence check relies on generateTemplateFunctionName giving a stable name for each
      // template.
      List allValidTemplates = program.getAllValidTemplates();
      int len = allValidTemplates.size();

      // Compile the templates not generated yet
      for (int i = 0; i < len; i++) {
        Template template = (Template)allValidTemplates.get(i);

        String fName = generateTemplateFunctionName (template);

        if (getModule().getFunction(fName) == null) {
          s_logger.debug(">> generating ungenerated template " + fName);
          compileTemplate(template);
        }
      }

      // Each named mode gets its parameterless dispatch function, e.g. mode "m" becomes
      // "$applyTemplates$m". Modes already built are returned from the module rather than rebuilt.
      Map allModes = ASTDecorator.getStylesheetModes(program);
      for (Iterator modes = allModes.keySet().iterator(); modes.hasNext();) {
        modeName = (QName)modes.next();
        Mode mode = (Mode)allModes.get(modeName);
        getModule().addFunction(compileMode(mode, Util.getStringRep(modeName), new LinkedList()), false);
      }

      // The default mode function, "$applyTemplates", is kept in defaultTemplate, because main
      // calls it by name.
      Mode defaultMode = ASTDecorator.getStylesheetDefaultMode(program);
      getModule().addFunction(defaultTemplate = compileMode(defaultMode, "", new LinkedList()), false);

      // Build keys table building across the document.
      m_keysBuilders.add(LiteralInstruction.integerLiteral(0));
      // build_keys binds __root__ to its argument and runs every collected key-building
      // instruction in sequence. The integer 0 appended just before gives the block a value even
      // when there are no keys. The list is set to null afterwards, so it is consumed exactly
      // once.
      Function buildKeysFunction = new Function
         ("build_keys",
          new Binding[] { new Binding("__current__", CursorType.s_cursorType) },
          new LetInstruction
            ("__root__",
             new IdentifierInstruction("__current__"),
             new BeginInstruction(m_keysBuilders)));
      getModule().addFunction(buildKeysFunction, false);
      getModule().forceFunctionGeneration(buildKeysFunction);
      // From here on m_keysBuilders is null, so nothing may add to it after compileStylesheet.
      m_keysBuilders = null;

      Instruction selectTable;
      {
        {
          // select_key_table has one case per key name registered by key. For example, key "k"
          // becomes: keyName equals "k" then call get_cached_table$k on __current__. An unknown
          // key name gets a new empty HashMap, so lookups on it find nothing.
          ChooseInstruction.Case[] cases =
            new ChooseInstruction.Case[m_keyBuilders.size()];
          int index = 0;
          for (Iterator iter = m_keyBuilders.iterator(); iter.hasNext(); ) {
            String keyName = (String)iter.next();
            Instruction cond =
              new DeepEqualityInstruction
                (new IdentifierInstruction("keyName"),
                 StreamInstruction.charStreamLiteral(keyName));
            Instruction expr =
              new FunctionCallInstruction
                ("get_cached_table$" + keyName,
                 new Instruction[] {
                   new IdentifierInstruction("__current__") });
            cases[index++] =
              new ChooseInstruction.Case

                (cond,
                 expr);
          }
          // This fallback is also the whole body when no keys were declared, since the case array
          // is then empty.
          Instruction alt = new NewJavaObjectInstruction
             (new Instruction[] {},
              new JavaObjectType("java.util.HashMap"));
          selectTable = new ChooseInstruction(cases, alt);
        } // selectTable
        Function selectKeyTablesFunction =
          new Function
            ("select_key_table",
             new Binding[] {
               new Binding("__current__", CursorType.s_cursorType),
               new Binding("keyName", CharType.s_charType.getStreamType()) },
             selectTable);
        // Marked with an inline hint.
        selectKeyTablesFunction.setInlineHint(true);
        getModule().addFunction(selectKeyTablesFunction, false);

        FunctionOperatorHelper.generateFunctions(getModule());
      }

      // The prefix count collected while parsing sizes the generated prefix-count function.
      // playback-sax-events below uses that function to construct its NamespaceTracker.
      int speculative_prefix_count = 
          m_xsltc.getParser().getStaticContext().getNSPrefixCounter();

      Function counterFun =
        m_namespaceHelper.generateGetNSPrefixCountFunction(speculative_prefix_count);

      getModule().addFunction(counterFun, false);
      getModule().forceFunctionGeneration(counterFun);

      // This false literal fills the __seenroot__ slot of the default mode function; the next
      // false fills __seenscript__.
      LiteralInstruction emptyParams = LiteralInstruction.booleanFalseLiteral ();
      // Calls the default mode with the input node as both __current__ and __root__. The mode's
      // parent-name binding gets that node's name, and the runtime parameter map is passed on,
      // following the mode function's binding order.
      mainBody = new FunctionCallInstruction
                   (defaultTemplate.getName(),
                    new Instruction[] {
                       new IdentifierInstruction("__current__"),
              new IdentifierInstruction
                           ("__current__"),
              emptyParams,
              LiteralInstruction.booleanFalseLiteral(),
                       new GetNodeNameInstruction(new IdentifierInstruction("__current__")),
                       new IdentifierInstruction("__parameters__") });

      List mainParamTemp = new ArrayList(1);

      // Three outcomes. In stream-result mode, the events go to the chosen processSAXEvents
      // function, with a NamespaceTracker unless the output is text. In compiled mode, they are
      // played back into the SerializationHandler "sh". In interpreted mode, main returns the
      // event stream itself.
      if ( m_xsltc.isStreamResultOnly() )
      {
        // Although processSAXEventsToUse's parameters are ["events"],
        // we handle the namespace tracking cases by passing in an
        // extra argument.
        if (needsNamespaceTracker(m_processSAXEventsToUse)) {
          // Built with no arguments, unlike the tracker passed to playback-sax-events, which takes
          // the namespace prefix count.
          NewJavaObjectInstruction nsTracker = new NewJavaObjectInstruction
              (new Instruction[0],
               new JavaObjectType("com.ibm.xtq.xslt.runtime.NamespaceTracker"));
          mainBody = new ModuleFunctionCallInstruction
                           ("xslt1",
                             m_processSAXEventsToUse,
                             new Instruction[] {
                                              mainBody,
                       nsTracker
                                              });
        }
        else
        {
          // Text output passes only the events.
          mainBody = new ModuleFunctionCallInstruction
                           ("xslt1",
                             m_processSAXEventsToUse,
                             new Instruction[] {
                                              mainBody
                                              });
                }
            } else {
        // The interpreted case leaves mainBody unchanged.
        if (!m_xsltc.isInterpreted()) {
          mainBody = new ModuleFunctionCallInstruction
                           ("xslt1",
                    "playback-sax-events",
          new Instruction[] { mainBody,
                                                     new IdentifierInstruction("sh"),
                                                     new NewJavaObjectInstruction
                                                       (new Instruction [] {m_namespaceHelper.callGetNSPrefixCountFunction()},
                                                        new JavaObjectType("com.ibm.xtq.xslt.runtime.NamespaceTracker")) });
            }
      }

      // Runs the whole body with __current__ reduced to a single node.
      mainBody =
              new LetInstruction
                  ("__current__",
                   new SingleNodeInstruction(new IdentifierInstruction("__current__")),
                   mainBody);

      m_xsltc.getLinkerSettings ();

      // The "sh" parameter exists only when the body plays events into it. main's parameters are
      // then sh (when present), __parameters__ and __current__, in that order.
      if (!m_xsltc.isStreamResultOnly() && !m_xsltc.isInterpreted()) {
        mainParamTemp.add(new Binding("sh",  new JavaObjectType("org.apache.xml.serializer.SerializationHandler")));
      }

      // Both of these come after sh, so getMainParamList lists sh first when it is present.
      mainParamTemp.add(new Binding("__parameters__", JavaObjectType.s_javaHashMapType));
      mainParamTemp.add(new Binding("__current__", CursorType.s_cursorType));
        
      // main is added normally and then forced to generate.
      Function mainFunction =
        new Function("main",
                     (Binding[])mainParamTemp.toArray(new Binding[0]),            
                     mainBody);      
      getModule().addFunction(mainFunction);
      getModule().forceFunctionGeneration(getModule().getFunction("main"));

      // The static namespace tables function comes from the namespace helper and is added without
      // being forced.
      Function functionTablesFunction =
        m_namespaceHelper.generateGetStaticNamespaceTablesFunction ();
      getModule().addFunction(functionTablesFunction, false);

      s_logger.debug("generating globals");
      // Globals are generated after main. generateGlobal adds its functions through getModule(),
      // so they land in this same module.
      generateGlobals(program);
      // The XDM name, URI, type, namespace and encoding tables, plus the node-counter fields, are
      // added last.
      generateXDMInitializationFunctions(program, m_xsltc, getModule(), m_nodeCounterFields);

      s_logger.debug("time to compile: " + (System.currentTimeMillis() - begin) + " ms");
      return getModule();
    } // compileStylesheet
  
    /**
     * Builds one node-kind case. Each pattern in the sequence becomes a boolean test that calls
     * the candidate template in templates whose pattern is the very same object as the pattern's
     * own template pattern. A pattern with no such candidate is dropped. When no test matches, the
     * fallback is the default template, the built-in text or attribute rule, or a copy of
     * fallThruFun. params are with-param elements forwarded to makeFunctionCall.
     */
    protected MatchInstruction.LiteralMatch
    compileTestSeq(TestSeq testSeq, Instruction fallThruFun, HashSet matchedKindIndices, List templates,
                   HashSet constraints, List params) {
      List patterns = testSeq.getPatterns();
      
      // A sequence with no patterns yields a match that always takes the fallback.
      if (null == patterns) {
        patterns = new ArrayList();
      }
      
      LinkedList cases = new LinkedList();

      // Cases are built in the sequence's pattern order, which sets the order in which the tests
      // run.
      for (Iterator iter = patterns.iterator(); iter.hasNext();) {
	Expr pattern = (Expr)iter.next();
	Template patternTemplate = XSLTCHelper.getTemplateForPattern(pattern);
	Expr templatePattern = patternTemplate.getPattern();
        for (Iterator templateIter = templates.iterator(); templateIter.hasNext();) {
          Template candidate = (Template)templateIter.next();
          // Identity comparison: a pattern matches a candidate only when both refer to the same
          // Expr object. The first such candidate is used.
          if (candidate.getPattern() == templatePattern) {
            // The compiled pattern is coerced to boolean to serve as the case condition.
            Instruction ins =
              new CoerceInstruction(m_xpathTranslator.compileNode(pattern, ""), BooleanType.s_booleanType);
            cases.add
                (new ChooseInstruction.Case
                    (ins,
		     makeFunctionCall(constraints, candidate, params)));
            break;
          }
        }
      } // for

      // The case list is copied into an array for the ChooseInstruction.
      ChooseInstruction.Case[] newCases = new ChooseInstruction.Case[cases.size()];
      cases.toArray(newCases);

      // The kernel type is recorded even when no case was built, so the compileMode callers do not
      // add their own built-in rule for this kind.
      matchedKindIndices.add(new Integer(testSeq.getKernelType()));

      Template template = testSeq.getDefault();

      Instruction fallback;

      // A default template takes priority over the built-in rules. The text rule is chosen only
      // when the kernel type is TEXT, and the attribute rule only for attribute kinds.
      if (template != null)
	fallback =makeFunctionCall(constraints, template, params); 
      else if (testSeq.getKernelType() == TEXT) {
        // tricky textNode case
        final Instruction textCurrent =
          new CoerceInstruction
            (new IdentifierInstruction("__current__"),
             CharType.s_charType.getStreamType());
        final Instruction cond1 =
          new PrimitiveEqualityInstruction
            (new LengthInstruction(textCurrent),
             LiteralInstruction.integerLiteral(0));
        // An empty text node produces an empty event stream rather than an empty text event.
        final Instruction then1 =
          new StreamInstruction(SAXEventsLibrary.getSAXEvent());
        // Outside script content, text is added with escaping. When __seenscript__ is true, the
        // else branch adds it without escaping.
        final Instruction cond2 =
          new NotInstruction(new IdentifierInstruction("__seenscript__"));
        final Instruction then2 =
          new StreamInstruction
             (SAXEventsLibrary.getSAXEvent(),
              new ConstructorInstantiationInstruction
                ("addText", new Instruction[] {
                   textCurrent.cloneWithoutTypeInformation() }));
        final ChooseInstruction.Case textCases [] = {
           new ChooseInstruction.Case(cond1, then1),
           new ChooseInstruction.Case(cond2, then2) };
        final Instruction else_ =
          new StreamInstruction
             (SAXEventsLibrary.getSAXEvent(),
              new ConstructorInstantiationInstruction
                ("addTextNoEscaping", new Instruction[] {
                   textCurrent.cloneWithoutTypeInformation() }));

        fallback = new ChooseInstruction(textCases, else_);
      }
      else if (testSeq.getMode().isAttributeType(testSeq.getKernelType()))
        // built-in rule for attributes: their value
        fallback = new CoerceInstruction(new IdentifierInstruction("__current__"),
                                         SAXEventsLibrary.getSAXEventStream());
      else
          fallback = 
              fallThruFun.cloneWithoutTypeInformation();

      // The result is keyed on the sequence's kernel type. compileMode may overwrite that key with
      // a plain kind constant.
      return new MatchInstruction.LiteralMatch
                    (LiteralInstruction.integerLiteral(testSeq.getKernelType()),
                     new ChooseInstruction
                       (newCases,
                        fallback));
    } // compileTestSeq


    /**
     * Create a new <tt>TestSeq</tt> (newTestSeq) from an existing <tt>TestSeq</tt> (testSeq) that contains
     * only those patterns whose associated <tt>Template</tt> has a lower import precedence
     * than the current template and was imported.
     */
    private TestSeq filterTestSeq(TestSeq testSeq, Template currentTemplate) {

        // Keeps only patterns from the original list whose template both has a lower import
        // precedence than currentTemplate and comes from a stylesheet reachable through the
        // included stylesheets of currentTemplate's including program. The filtered sequence is
        // then reduced.
        List inputPatterns, patterns = new ArrayList();

        // Reads _origPatterns, so earlier changes to the sequence's working pattern list do not
        // affect the filter.
        inputPatterns = testSeq._origPatterns;
        Iterator inputPatternsIter = inputPatterns.iterator();

        int currentPrecedence = currentTemplate.getImportPrecedence();
        // The search starts one level above the current template's own program, at the program
        // that includes it.
        XTQProgram p = currentTemplate.getXTQProgram().getIncludingXTQProgram();
        List topLevelStylesheets = p.getIncludedStylesheets();

        while (inputPatternsIter.hasNext()) {

            Expr pattern = (Expr)inputPatternsIter.next();
            Template template = XSLTCHelper.getTemplateForPattern(pattern);
            int precedence = template.getImportPrecedence();
            XTQProgram nestedXTQC = template.getXTQProgram();

	        // Both tests must pass. For example, with current precedence 3, a pattern whose
	        // template has precedence 2 and sits in an imported stylesheet is kept, while
	        // precedence 3 is dropped.
	        if (precedence < currentPrecedence && isImported(nestedXTQC, topLevelStylesheets))
                patterns.add(pattern);
        } // while

        // The new sequence keeps the kernel type and mode of the original.
        TestSeq newTestSeq = new TestSeq(patterns, testSeq.getKernelType(), testSeq.getMode());
        // The reduce step runs on the filtered sequence, after the patterns are chosen.
        newTestSeq.reduce();
        return newTestSeq;
    } // filterTestSeq

    /**
     * For apply-imports dispatch, filters the sequence to lower-precedence imported templates and
     * then compiles it like any other sequence.
     */
    protected MatchInstruction.LiteralMatch
    compileTestSeqforApplyImports(TestSeq testSeq, Instruction fallThruFun, HashSet matchedKindIndices, List templates,
                                  HashSet constraints, List params, Template currentTemplate) {
        return compileTestSeq(filterTestSeq(testSeq, currentTemplate), fallThruFun, 
                                            matchedKindIndices, templates, constraints, params);
    } // compileTestSeqforApplyImports

    /**
     * Depth-first search through nested included-stylesheet lists for the given program object,
     * compared by identity. A null list at any level counts as not found.
     */
    private boolean isImported(XTQProgram xtqc, List topLevelStylesheets) {
        boolean match = false;
        // Stops the recursion at leaves whose included list is null.
        if (null == topLevelStylesheets) return false;

        for (Iterator iter = topLevelStylesheets.iterator(); iter.hasNext();) {
            XTQProgram temp = (XTQProgram)iter.next();
    
            // The recursion goes into each entry's own included list, so programs included at any
            // depth are found.
            if (xtqc == temp|| isImported(xtqc, temp.getIncludedStylesheets())) {
                match = true;
                break;
            } // if
        } // for
        
        return match;
    } // isImported

    // finds the imported template with the highest import precedence for the pattern
    private Template getTemplate(List templates, Expr pattern, Template currentTemplate)
    { 
        // First keeps templates that have a lower precedence than currentTemplate, come from an
        // imported stylesheet, have a non-null pattern, and either match the root or have a
        // pattern equal to the given one. It then returns the kept template with the highest
        // import precedence, or null when none was kept.
        Iterator iter = templates.iterator();
        List importedTemplates = new ArrayList();

        // The same precedence and import tests as filterTestSeq, applied here to whole templates.
        int currentPrecedence = currentTemplate.getImportPrecedence();
        List topLevelStylesheets = currentTemplate.getXTQProgram().getIncludingXTQProgram().getIncludedStylesheets();

        while (iter.hasNext()) {

            Template temp = (Template)iter.next();
            int precedence = temp.getImportPrecedence();
        
            XTQProgram nestedXTQC = temp.getXTQProgram();
            
            Expr p = temp.getPattern();

	        // Templates without a pattern are skipped, since Mode.matchesRoot and equals are then
	        // called on the pattern.
	        if (precedence < currentPrecedence && isImported(nestedXTQC, topLevelStylesheets) && /*remove null pattern*/p != null){
	       
		        // Any root-matching template qualifies, whatever pattern was asked for.
		        if (Mode.matchesRoot(p) || pattern.equals(p)) {
                    importedTemplates.add(temp);
                } // if
            } // if 
        } // while

        // The scan starts from precedence 0 and index 0. If no kept template has a precedence
        // above 0, the first kept template is returned.
        int precedence = 0;
        int index = 0;

        // An empty candidate list returns null, so the caller keeps its plain fall-through.
        if (importedTemplates.isEmpty()) return null; 

        iter = importedTemplates.iterator();
        
        while (iter.hasNext()) {
            
            Template temp = (Template)iter.next(); // can't not be template
            // The strict comparison keeps the earliest template among equal precedences. For
            // example, precedences 1, 3, 3 select the second entry.
            if (precedence < temp.getImportPrecedence()) {
                precedence = temp.getImportPrecedence();
                index = importedTemplates.indexOf(temp);
            } // if
        } // while
    
        // indexOf finds the first entry equal to the chosen template.
        return (Template)importedTemplates.get(index);
    } // getTemplate

    /**
     * Import precedence as a decimal string, used to name apply-imports mode functions.
     */
    private String getPrecedence (Template t)
    {
      return String.valueOf(t.getImportPrecedence());
    }
    
    /**
     * Builds the apply-imports dispatch function for a mode, as seen from currentTemplate. It has
     * the same node-kind dispatch as the ordinary mode, but each test sequence keeps only
     * lower-precedence imported templates. A node that nothing matches falls through to the
     * ordinary mode function applied to its children.
     */
    public Function compileMode(Mode mode, String modeName, Template currentTemplate) {
      String eachModeName = generateModeFunctionName(modeName); // make appropriate prefix

      String precedence = getPrecedence(currentTemplate);
      // The precedence suffix gives each importing precedence its own function. For example, the
      // default mode seen from precedence 2 becomes "$applyTemplates$2".
      String eachModeNameWP = eachModeName + "$" + precedence;

      String name = m_currentFunctionName;
      m_currentFunctionName = eachModeNameWP;

      {
	// An existing function under this name is returned at once. This also returns the placeholder
	// added below to any request made while this function is still being built.
	Function f = getModule().getFunction(eachModeNameWP);
	if (f != null) {
	  return f;
        }
      }

      s_logger.debug("Compiling mode " + eachModeNameWP);

      HashSet constraints;
      Function templateFunction;
    Function oldFunction = null;

      // oldFunction will be discarded
      oldFunction = new Function(eachModeNameWP, new Binding[] {}, LiteralInstruction.shouldNeverReach(BooleanType.s_booleanType));
      // The placeholder is registered under the final name while the body is built, and renamed
      // away once the body is done. The real function, returned to the caller, can then take that
      // name.
      getModule().addFunction(oldFunction);
      constraints = new HashSet();

        // The fall-through passes the child-axis cursor of the current node plus the root and
        // state values. It passes no context position or size, which matches the six parameters of
        // the ordinary mode function it calls.
        Instruction[] fallThruArgsArray = {
        new GetAxisCursorInstruction(CHILD, new IdentifierInstruction("__current__")),
        new IdentifierInstruction("__root__"), new IdentifierInstruction("__seenroot__"),
        new IdentifierInstruction("__seenscript__"), new IdentifierInstruction("__parentnodename__"),
        new IdentifierInstruction("__parameters__") };
              
        // Eight bindings, including context position and size. This differs from the six
        // parameters of the ordinary mode function built by compileMode(3).
        Binding[] inputParams = new Binding[] {
       new Binding("__current__", CursorType.s_cursorType),
       new Binding("__root__", CursorType.s_cursorType),
       new Binding("__seenroot__", BooleanType.s_booleanType),
       new Binding("__seenscript__", BooleanType.s_booleanType),
       new Binding("__parentnodename__", CharType.s_charType.getStreamType()),
       new Binding("__contextposition__", IntType.s_intType),
       new Binding("__contextlast__", IntType.s_intType),
               new Binding("__parameters__", JavaObjectType.s_javaHashMapType) };
              
              // The fall-through calls the mode name without the precedence suffix, so unmatched
              // nodes continue under normal template rules rather than apply-imports rules.
              Instruction fallThruFun =
        new FunctionCallInstruction (eachModeName, fallThruArgsArray);
        
        // The test sequences are indexed by node kind and, from NTYPES on, by expanded type.
        // matches uses the same indexes.
        TestSeq[] testSeqs = mode.getTestSeq();
	List templates = mode.getTemplates();
            
        HashSet matchedKindIndices = new HashSet();
      boolean needToDispatchByBothKindAndType = false;
      // The matches array has the same length and indexes as the test sequences.
      MatchInstruction.LiteralMatch[] matches = new MatchInstruction.LiteralMatch[testSeqs.length];
      for (int i = 0; i < testSeqs.length; i++) {
                TestSeq testSeq = testSeqs[i];

                // Empty slots stay null here and are filled by built-in rules below or dropped
                // when the match sets are assembled.
                if (testSeq != null) {

                    matches[i] =
                        compileTestSeqforApplyImports(testSeq,
                                        fallThruFun,
                                        matchedKindIndices,
                                        templates,
                                        constraints,
                                        new LinkedList(),
					currentTemplate/*the current template*/);
          // test sequences from index 14 on require dispatching
          // by both node kind and expanded type
                    if (i >= NTYPES)
            needToDispatchByBothKindAndType = true;
                }
            }

      // A child-node sequence can take over the ELEMENT and TEXT slots, using the rule in the
      // conditions below.
      TestSeq childNodeTestSeq = mode.getChildNodeTestSeq();

      // Absent element or text sequences get the lowest priority and position, so any present
      // child-node sequence outranks them.
      if (childNodeTestSeq != null) {
        double childNodePriority = childNodeTestSeq.getPriority();
        int childNodePosition = childNodeTestSeq.getPosition();
        double childElementPriority = -Double.MAX_VALUE;
        int childElementPosition = Integer.MIN_VALUE;
        TestSeq childElementTestSeq = testSeqs[ELEMENT];
        // When the element slot is empty, the priority and position keep their lowest defaults.
        if (childElementTestSeq != null) {
          childElementPriority =
            childElementTestSeq.getPriority();
          childElementPosition =
            childElementTestSeq.getPosition();
        }

        // a higher import precedence wins before priority
        if ((childElementTestSeq == null || childElementTestSeq.getImportPrecedence() <= childNodeTestSeq.getImportPrecedence()) &&
            (childElementPriority == Double.NaN ||
            childElementPriority < childNodePriority ||
            (childElementPriority == childNodePriority &&
             childElementPosition < childNodePosition))) {
          // For example, with equal import precedence and equal priority, an element sequence at
          // position 3 is replaced by a child-node sequence at position 5.
          testSeqs[ELEMENT] = childNodeTestSeq;
        } // if

        // The TEXT slot is treated like ELEMENT, with the same precedence and priority rule.
        TestSeq textNodeTestSeq = testSeqs[TEXT];
        // there might not be any text, we aren't guaranteed a match
        // so give it the 'lowest' priority
        double textNodePriority = -Double.MAX_VALUE;
        int textNodePosition = Integer.MIN_VALUE;
        // When the text slot is empty, its priority and position keep their lowest defaults.
        if (textNodeTestSeq != null) {
          textNodePriority = textNodeTestSeq.getPriority();
          textNodePosition = textNodeTestSeq.getPosition();
        }

        // a higher import precedence wins before priority
        if ((textNodeTestSeq == null || textNodeTestSeq.getImportPrecedence() <= childNodeTestSeq.getImportPrecedence()) &&
            (textNodePriority == Double.NaN ||
            textNodePriority < childNodePriority ||
            (textNodePriority == childNodePriority &&
             textNodePosition < childNodePosition))) {
          // The text slot now uses the child-node sequence.
          testSeqs[TEXT] = childNodeTestSeq;
        } // if
      } // if

      // testSeqs[3] = TEXT_NODE

      if (!matchedKindIndices.contains(new Integer(TEXT))) {
	// When no sequence handled TEXT, the built-in text rule is installed directly. Its result
	// matches the text fallback built in compileTestSeq.
	Instruction textCurrent =
	  new CoerceInstruction
	     (new IdentifierInstruction("__current__"),
	      CharType.s_charType.getStreamType());
	final Instruction cond1 =
	  new PrimitiveEqualityInstruction
	    (new LengthInstruction(textCurrent),
	     LiteralInstruction.integerLiteral(0));
	// An empty text node yields an empty event stream.
	final Instruction then1 = new StreamInstruction(s_saxEventType);
	final Instruction cond2 =
	  new NotInstruction
	    (new IdentifierInstruction("__seenscript__"));
	// Outside script content, text is added with escaping. When __seenscript__ is set, the else
	// branch adds it unescaped.
	final Instruction then2 = new StreamInstruction
	  (s_saxEventType,
	   new ConstructorInstantiationInstruction
	     ("addText",
	      new Instruction[] {
		textCurrent.cloneWithoutTypeInformation() }));
	final ChooseInstruction.Case cases [] = {
	  new ChooseInstruction.Case(cond1, then1),
	  new ChooseInstruction.Case(cond2, then2) };
	// The else branch adds the text without escaping.
	final Instruction else_ =
	  new StreamInstruction
	    (s_saxEventType,
	     new ConstructorInstantiationInstruction
	       ("addTextNoEscaping",
		new Instruction[] {
		  textCurrent.cloneWithoutTypeInformation() }));
	Instruction ifChain = 
	  new ChooseInstruction(cases, else_);
	
	// The TEXT slot is keyed by the TEXT constant.
	matches[TEXT] =
	  new MatchInstruction.LiteralMatch
		  (LiteralInstruction.integerLiteral(TEXT),
                   ifChain);
      }

      // The root-pattern template comes from getTemplate, so only an imported template with lower
      // precedence is used. When none is found, ROOT and DOCUMENT nodes not already handled fall
      // through to the ordinary mode.
      Expr rootPattern = mode.getRootPattern();
      Instruction fallThru = fallThruFun;

      if (rootPattern != null) {
	// getTemplate applies the same precedence and import filter used for the test sequences.
	Template template = getTemplate(templates, rootPattern, currentTemplate);

        // Without a qualifying template, fallThru keeps the ordinary-mode call.
        if (null != template) { // discovered template
	  fallThru = makeFunctionCall(constraints, template, new LinkedList());
        }
      }

      // #root is the first value of the kind equivalence class
      if (!matchedKindIndices.contains(new Integer(ROOT))) 
	matches[ROOT] =
	  new MatchInstruction.LiteralMatch
		  (LiteralInstruction.integerLiteral(ROOT),
                   fallThru.cloneWithoutTypeInformation());

      // #root2 is the second value of the kind equivalence class
      if (!matchedKindIndices.contains(new Integer(DOCUMENT)))
	matches[DOCUMENT] =
	  new MatchInstruction.LiteralMatch
		  (LiteralInstruction.integerLiteral(DOCUMENT),
                   fallThru.cloneWithoutTypeInformation());

      // Collects the node-kind cases. Sets drop repeated entries, and the single null entry is
      // removed below.
      HashSet matchSet = new HashSet();
      
      // When dispatch is on node kind only, the element and attribute cases are re-keyed to the
      // plain kind constants. A missing attribute case gets the built-in rule, unless test-input
      // specialization is on or the kind was already handled.
      if (!needToDispatchByBothKindAndType) {
	if (matches[ELEMENT] != null)
	  matches[ELEMENT].setLiteral
                      (LiteralInstruction.integerLiteral(ELEMENT));
	// The built-in attribute rule emits the attribute's value as events.
	if (matches[ATTRIBUTE] != null)
	  matches[ATTRIBUTE].setLiteral
		    (LiteralInstruction.integerLiteral(ATTRIBUTE));
	else if (!m_xsltc.getLinkerSettings().isTestInputSpecialization()
		 && !matchedKindIndices.contains(new Integer(ATTRIBUTE)))
	  matches[ATTRIBUTE] =
	    new MatchInstruction.LiteralMatch
		     (LiteralInstruction.integerLiteral(ATTRIBUTE),
                      new CoerceInstruction
			     (new IdentifierInstruction("__current__"),
			      SAXEventsLibrary.getSAXEventStream()));
	// Empty slots in matches are all null, and a set holds at most one null, so one removal clears
	// them.
	matchSet.addAll(Arrays.asList(matches));
	matchSet.remove(null);
      } else {
	// When expanded-type sequences exist, the inner node-kind dispatch holds only freshly compiled
	// element and attribute cases. The full matches array becomes the outer expanded-type dispatch
	// built further below.
	TestSeq elementTestTemp = testSeqs[ELEMENT];
              
	if (elementTestTemp != null) {
	  MatchInstruction.LiteralMatch lm =
	    compileTestSeqforApplyImports(elementTestTemp,
                                     fallThruFun,
                                     matchedKindIndices,
                                     templates,
                                     constraints,
				     new LinkedList(), 
				     currentTemplate);

	  lm.setLiteral (LiteralInstruction.integerLiteral (ELEMENT));
                
	  matchSet.add(lm);
        }
        
	// The same handling for attributes, including the built-in rule when no sequence exists.
	TestSeq attributeTestSeq = testSeqs[ATTRIBUTE];
              
	if (attributeTestSeq != null) {
	  MatchInstruction.LiteralMatch lm =
	    compileTestSeqforApplyImports(attributeTestSeq,
                                     fallThruFun,
                                     matchedKindIndices,
                                     templates,
                                     constraints,
				     new LinkedList(), 
				     currentTemplate);

	  lm.setLiteral (LiteralInstruction.integerLiteral (ATTRIBUTE));
                
	  matchSet.add(lm);
        } else if (!m_xsltc.getLinkerSettings().isTestInputSpecialization()
		   && !matchedKindIndices.contains(new Integer(ATTRIBUTE)))
	  matchSet.add(new MatchInstruction.LiteralMatch
				(LiteralInstruction.integerLiteral(ATTRIBUTE),
				 new CoerceInstruction
				     (new IdentifierInstruction("__current__"),
				      SAXEventsLibrary.getSAXEventStream())));
      }
      
  // The body before any expanded-type layer: a node-kind dispatch, or a plain fall-through when
  // there is nothing to dispatch.
  Instruction preFinalModeBody;

      // With no cases, every node goes straight to the fall-through, using a fresh copy.
      if (matchSet.isEmpty()) {
        preFinalModeBody = fallThruFun.cloneWithoutTypeInformation();
      } else {
          // Dispatches on the current node's kind, falling through for kinds with no case. The
          // matches are sorted after construction.
          preFinalModeBody =
          new MatchInstruction
               (new GetNodeTypeInstruction(new IdentifierInstruction("__current__")),
                (MatchInstruction.Match[])matchSet.toArray(new MatchInstruction.Match[0]),
                fallThruFun.cloneWithoutTypeInformation());
        ((MatchInstruction)preFinalModeBody).sortMatches();
      }

      // Stays the node-kind body unless expanded-type dispatch is needed.
      Instruction finalModeBody = preFinalModeBody;
      
      // The outer layer dispatches on expanded type using every non-null match. Types it does not
      // list fall into the node-kind body built above.
      if (needToDispatchByBothKindAndType) {
	HashSet matchSet1 = new HashSet(Arrays.asList(matches));
	matchSet1.remove(null);

	MatchInstruction.Match[] matchesTemp =
	(MatchInstruction.Match[])matchSet1.toArray(new MatchInstruction.Match[0]);
              
	finalModeBody =
	  new MatchInstruction
		(new ExpandedTypeIDInstruction
		      (new IdentifierInstruction("__current__")),
		 matchesTemp,
        finalModeBody);
  ((MatchInstruction)finalModeBody).sortMatches();
      }
      // Frees the final name for the real function, now that the body no longer needs the
      // placeholder.
      m_module.renameFunction(oldFunction, "GONK-DISCARD-ME-MODE-FUNCTION-PLACEHOLDER-GONK");

      // The current node is reduced to a single node before dispatch.
      Instruction wrapFinalModeBody
        = new LetInstruction("__current__",
    			   new SingleNodeInstruction
    			       (new IdentifierInstruction("__current__")),
    			       finalModeBody);

      // -1 marks "no template yet", so the first template called replaces it with its own import
      // precedence; see compileTemplateIntoFunction.
      wrapFinalModeBody
        = new LetInstruction("__currentTemplRule__",
                             new LiteralInstruction(IntType.s_intType, new Integer(-1)),
                 wrapFinalModeBody);

      // The real function takes the precedence-suffixed name. The caller adds it to the module.
      templateFunction =
	new Function(eachModeNameWP, // fully qualified!
                     inputParams,
                     wrapFinalModeBody);
      
      // The constraints come from the template calls built while compiling the cases.
      templateFunction.setConstraints(constraints);
      
      // Restores the caller's function name after the mode function is built.
      m_currentFunctionName = name;
      return templateFunction;
    } // compileMode(2)



  /**
   * Builds the ordinary dispatch function for a mode, taking extra arguments for the given
   * with-param elements. The name adds "$$" plus each with-param QName, e.g. mode "m" with
   * with-param "p" becomes "$applyTemplates$m$$p". Matched template calls receive the with-params.
   * Nodes that nothing matches recurse into the parameterless mode function on their children.
   */
  public Function compileMode(Mode mode, String modeName, List params) 
  {
    // This is the base name, taken before the parameter suffixes are added to fName below.
    String fName = generateModeFunctionName(modeName);

    // m_currentFunctionName keeps the unsuffixed name, and fallThruFun below calls it.
    String name = m_currentFunctionName;
    m_currentFunctionName = fName;

    Iterator iter;
    // Suffixes follow the with-param list order, so a different order gives a different function.
    for (iter = params.iterator(); iter.hasNext();)
      fName += "$$" + Util.getStringRep(((WithParam)iter.next()).getQName());
    
    {
      // An existing function, whether finished or the placeholder below, is returned without being
      // rebuilt.
      Function f = getModule().getFunction(fName);
      if (f != null)
        return f;
    }
    
    s_logger.debug("Compiling mode " + fName);

    HashSet constraints;
    Function templateFunction;
    Function oldFunction = null;
    // oldFunction will be discarded
    oldFunction = new Function(fName,
			       new Binding[] {}, 
			       LiteralInstruction.shouldNeverReach(BooleanType.s_booleanType));
    // As in the apply-imports variant, the placeholder holds the name while the body is built, and
    // is renamed at the end.
    getModule().addFunction(oldFunction);
    constraints = new HashSet();
    // Six fixed slots for the current, root and state values, followed by one per with-param.
    Instruction[] fallThruArgsArray = new Instruction[6+params.size()];
    Binding[] inputParams = new Binding[6+params.size()];
    // The first argument moves dispatch to the current node's children.
    fallThruArgsArray[0] =
              new GetAxisCursorInstruction
                (CHILD, new IdentifierInstruction("__current__"));               
    fallThruArgsArray[1] = new IdentifierInstruction("__root__");
    fallThruArgsArray[2] = new IdentifierInstruction("__seenroot__");
    fallThruArgsArray[3] = new IdentifierInstruction("__seenscript__");
    fallThruArgsArray[4] = new IdentifierInstruction("__parentnodename__");
    fallThruArgsArray[5] = new IdentifierInstruction("__parameters__");

    // The first six arguments are copied for the parameterless fall-through call.
    Instruction []fallThruArgsArray2 = new Instruction[6];

    // The copy takes the same six context values, and none of the with-param values.
    System.arraycopy(fallThruArgsArray, 0, fallThruArgsArray2, 0, 6);

    // fall-through to the mode function without the with-param arguments
    Instruction fallThruFun = 
	new FunctionCallInstruction(m_currentFunctionName, fallThruArgsArray2);

    // for applyTemplates, with explicitly named templates
    inputParams[0] = new Binding("__current__", CursorType.s_cursorType);
    // The mode function's binding order is current, root, seen-root, seen-script, parent name,
    // parameters. main and the fall-through calls pass their arguments in that order.
    inputParams[1] = new Binding("__root__", CursorType.s_cursorType);
    inputParams[2] = new Binding("__seenroot__", BooleanType.s_booleanType);
    inputParams[3] = new Binding("__seenscript__", BooleanType.s_booleanType);
    inputParams[4] = new Binding("__parentnodename__", CharType.s_charType.getStreamType());
    // __parameters__ is the last of the six fixed bindings.
    inputParams[5] = new Binding("__parameters__", JavaObjectType.s_javaHashMapType);

    // With-param bindings and arguments start at slot 6.
    int i = 6;

    // Each with-param is bound untyped and passed on under its own name, so the recursive call
    // carries the same values.
    for (iter = params.iterator(); iter.hasNext();) {
          WithParam param = (WithParam)iter.next();
          fallThruArgsArray[i] = new IdentifierInstruction
                (Util.getStringRep(param.getQName()));
          inputParams[i++] = new Binding(Util.getStringRep(param.getQName()));
    }

    // fall-through to this mode function, passing the with-param arguments
    Instruction paramFallThruFun = 
        new FunctionCallInstruction(fName, fallThruArgsArray);
        
        // The test sequences use paramFallThruFun, which keeps the with-params, while the final
        // node-kind default below uses the parameterless fallThruFun.
        TestSeq[] testSeqs = mode.getTestSeq();
        List templates = mode.getTemplates();
            
        HashSet matchedKindIndices = new HashSet();
      boolean needToDispatchByBothKindAndType = false;
      MatchInstruction.LiteralMatch[] matches = new MatchInstruction.LiteralMatch[testSeqs.length];
      // i is reused as the index over the test sequences.
      for (i = 0; i < testSeqs.length; i++) {
                TestSeq testSeq = testSeqs[i];

                if (testSeq != null) {

                    // The with-params are forwarded so that matched template calls receive them.
                    matches[i] =
                        compileTestSeq(testSeq,
                                        paramFallThruFun,
                                        matchedKindIndices,
                                        templates,
                                        constraints,
                                        params);
          // test sequences from index 14 on require dispatching
          // by both node kind and expanded type
                    if (i >= NTYPES)
            needToDispatchByBothKindAndType = true;
                }
            }

      // The same child-node takeover of the ELEMENT and TEXT slots as in the apply-imports
      // variant.
      TestSeq childNodeTestSeq = mode.getChildNodeTestSeq();

      if (childNodeTestSeq != null) {
        double childNodePriority = childNodeTestSeq.getPriority();
        int childNodePosition = childNodeTestSeq.getPosition();
        double childElementPriority = -Double.MAX_VALUE;
        int childElementPosition = Integer.MIN_VALUE;
        TestSeq childElementTestSeq = testSeqs[ELEMENT];
        if (childElementTestSeq != null) {
          childElementPriority =
            childElementTestSeq.getPriority();
          childElementPosition =
            childElementTestSeq.getPosition();
        }

        // a higher import precedence wins before priority
        if ((childElementTestSeq == null || childElementTestSeq.getImportPrecedence() <= childNodeTestSeq.getImportPrecedence()) &&
            (childElementPriority == Double.NaN ||
            childElementPriority < childNodePriority ||
            (childElementPriority == childNodePriority &&
             childElementPosition < childNodePosition))) {
          testSeqs[ELEMENT] = childNodeTestSeq;
        } // if

        TestSeq textNodeTestSeq = testSeqs[TEXT];
        // there might not be any text, we aren't guaranteed a match
        // so give it the 'lowest' priority
        double textNodePriority = -Double.MAX_VALUE;
        int textNodePosition = Integer.MIN_VALUE;
        if (textNodeTestSeq != null) {
          textNodePriority = textNodeTestSeq.getPriority();
          textNodePosition = textNodeTestSeq.getPosition();
        }

        // a higher import precedence wins before priority
        if ((textNodeTestSeq == null || textNodeTestSeq.getImportPrecedence() <= childNodeTestSeq.getImportPrecedence()) &&
            (textNodePriority == Double.NaN ||
            textNodePriority < childNodePriority ||
            (textNodePriority == childNodePriority &&
             textNodePosition < childNodePosition))) {
          testSeqs[TEXT] = childNodeTestSeq;
        } // if
      } // if

      // testSeqs[3] = TEXT_NODE

      if (!matchedKindIndices.contains(new Integer(TEXT))) {
	// Built-in text rule, identical to the apply-imports variant's.
	Instruction textCurrent =
	  new CoerceInstruction
	     (new IdentifierInstruction("__current__"),
	      CharType.s_charType.getStreamType());
	final Instruction cond1 =
	  new PrimitiveEqualityInstruction
	    (new LengthInstruction(textCurrent),
	     LiteralInstruction.integerLiteral(0));
	final Instruction then1 = new StreamInstruction(s_saxEventType);
	final Instruction cond2 =
	  new NotInstruction
	    (new IdentifierInstruction("__seenscript__"));
	final Instruction then2 = new StreamInstruction
	  (s_saxEventType,
	   new ConstructorInstantiationInstruction
	     ("addText",
	      new Instruction[] {
		textCurrent.cloneWithoutTypeInformation() }));
	final ChooseInstruction.Case cases [] = {
	  new ChooseInstruction.Case(cond1, then1),
	  new ChooseInstruction.Case(cond2, then2) };
	final Instruction else_ =
	  new StreamInstruction
	    (s_saxEventType,
	     new ConstructorInstantiationInstruction
	       ("addTextNoEscaping",
		new Instruction[] {
		  textCurrent.cloneWithoutTypeInformation() }));
	Instruction ifChain = 
	  new ChooseInstruction(cases, else_);
	
	matches[TEXT] =
	  new MatchInstruction.LiteralMatch
		  (LiteralInstruction.integerLiteral(TEXT),
                   ifChain);
      }
      

      // The template for the root pattern is called directly with the with-params, with no
      // precedence filter.
      Expr rootPattern = mode.getRootPattern();
      Instruction fallThru = paramFallThruFun;

      if (rootPattern != null) {
        // The template is found through the root pattern itself rather than through getTemplate.
        fallThru = makeFunctionCall(constraints, XSLTCHelper.getTemplateForPattern(rootPattern), params);
      }

      // #root is the first value of the kind equivalence class
      if (!matchedKindIndices.contains(new Integer(ROOT))) 
	matches[ROOT] =
	  new MatchInstruction.LiteralMatch
		  (LiteralInstruction.integerLiteral(ROOT),
                   fallThru.cloneWithoutTypeInformation());

      // #root2 is the second value of the kind equivalence class
      if (!matchedKindIndices.contains(new Integer(DOCUMENT)))
	matches[DOCUMENT] =
	  new MatchInstruction.LiteralMatch
		  (LiteralInstruction.integerLiteral(DOCUMENT),
                   fallThru.cloneWithoutTypeInformation());

      // Assembled the same way as in the apply-imports variant, but built through compileTestSeq
      // with the with-params.
      HashSet matchSet = new HashSet();
      
      // Re-keys the element and attribute cases to kind constants and adds the built-in attribute
      // rule when needed.
      if (!needToDispatchByBothKindAndType) {
	if (matches[ELEMENT] != null)
	  matches[ELEMENT].setLiteral
                      (LiteralInstruction.integerLiteral(ELEMENT));
	if (matches[ATTRIBUTE] != null)
	  matches[ATTRIBUTE].setLiteral
		    (LiteralInstruction.integerLiteral(ATTRIBUTE));
	else if (!m_xsltc.getLinkerSettings().isTestInputSpecialization()
		 && !matchedKindIndices.contains(new Integer(ATTRIBUTE)))
	  matches[ATTRIBUTE] =
	    new MatchInstruction.LiteralMatch
		     (LiteralInstruction.integerLiteral(ATTRIBUTE),
                      new CoerceInstruction
			     (new IdentifierInstruction("__current__"),
			      SAXEventsLibrary.getSAXEventStream()));
	matchSet.addAll(Arrays.asList(matches));
	matchSet.remove(null);
      } else {
	// In the expanded-type case, the element and attribute sequences are recompiled with the
	// with-params for the inner node-kind layer.
	TestSeq elementTestTemp = testSeqs[ELEMENT];
              
	if (elementTestTemp != null) {
	  MatchInstruction.LiteralMatch lm =
	    compileTestSeq(elementTestTemp,
                                     paramFallThruFun,
                                     matchedKindIndices,
                                     templates,
                                     constraints,
				     params);

	  lm.setLiteral (LiteralInstruction.integerLiteral (ELEMENT));
                
	  matchSet.add(lm);
        }
        
	TestSeq attributeTestSeq = testSeqs[ATTRIBUTE];
              
	if (attributeTestSeq != null) {
	  MatchInstruction.LiteralMatch lm =
	    compileTestSeq(attributeTestSeq,
                                     paramFallThruFun,
                                     matchedKindIndices,
                                     templates,
                                     constraints,
				     params);

	  lm.setLiteral (LiteralInstruction.integerLiteral (ATTRIBUTE));
                
	  matchSet.add(lm);
        } else if (!m_xsltc.getLinkerSettings().isTestInputSpecialization()
		   && !matchedKindIndices.contains(new Integer(ATTRIBUTE)))
	  matchSet.add(new MatchInstruction.LiteralMatch
				(LiteralInstruction.integerLiteral(ATTRIBUTE),
				 new CoerceInstruction
				     (new IdentifierInstruction("__current__"),
				      SAXEventsLibrary.getSAXEventStream())));
      }
      
  Instruction preFinalModeBody;

      // With no cases, the body is just the parameterless fall-through.
      if (matchSet.isEmpty()) {
        preFinalModeBody = fallThruFun;
      } else {
          preFinalModeBody =

          new MatchInstruction
               (new GetNodeTypeInstruction(new IdentifierInstruction("__current__")),
                (MatchInstruction.Match[])matchSet.toArray(new MatchInstruction.Match[0]),
                fallThruFun);
        ((MatchInstruction)preFinalModeBody).sortMatches();
      }

      Instruction finalModeBody = preFinalModeBody;
      
      // The outer layer dispatches on expanded type, exactly as in the apply-imports variant.
      if (needToDispatchByBothKindAndType) {
	HashSet matchSet1 = new HashSet(Arrays.asList(matches));
	matchSet1.remove(null);

	MatchInstruction.Match[] matchesTemp =
	(MatchInstruction.Match[])matchSet1.toArray(new MatchInstruction.Match[0]);
              
	finalModeBody =
	  new MatchInstruction
		(new ExpandedTypeIDInstruction
		      (new IdentifierInstruction("__current__")),
		 matchesTemp,
                 finalModeBody);
  ((MatchInstruction)finalModeBody).sortMatches();
      }
      // Frees the final name for the real function.
      m_module.renameFunction(oldFunction, "GONK-DISCARD-ME-MODE-FUNCTION-PLACEHOLDER-GONK");

      Instruction wrapFinalModeBody;

      // Here the body is wrapped by RTFUtilities.createContextForEach over __current__ with -1,
      // instead of the single-node and __currentTemplRule__ lets used in the apply-imports
      // variant.
      wrapFinalModeBody =
          RTFUtilities.createContextForEach
       (new IdentifierInstruction("__current__"),
        finalModeBody, -1);

      // The function takes the parameter-suffixed name and the six-plus-N bindings built above.
      templateFunction =
	new Function(fName, // fully qualified!
                     inputParams,
                     wrapFinalModeBody);
      
      templateFunction.setConstraints(constraints);
      
      // Restores the caller's name before returning the built function.
      m_currentFunctionName = name;
      return templateFunction;
  } // compileMode(3)

	      /**
	       * Builds a call to a template function. Each xsl:param child, in document order, is
	       * bound in a nested let: to the same-named with-param if one is given, else to its
	       * compiled select, else to an empty string for whitespace-only content, else to its
	       * content as SAX events. For params a and b with a with-param for b, this gives: let a =
	       * default, let b = b, then call f(nine context values, a, b).
	       */
	      public Instruction
	makeFunctionCall(
			 HashSet constraints,
	  Template template, List parameters) {
      // The template's own xsl:param children set the argument count and order.
      List varList = TranslatorUtilities.getNodesOfType(template.getChildren ().iterator(), Param.class);
	
      // The first nine argument slots match the fixed bindings built in
      // compileTemplateIntoFunction.
      Instruction[] args =  new Instruction[varList.size() + 9];
      // the first 9 arguments are the context values, the template params follow
      int index = 9;
      Iterator iter = varList.iterator();
      LetInstruction current = null; // This is the root, or outer most LET
      LetInstruction prev = null; // innermost LET so far
      // Loops once per xsl:param, filling slots 9 onward.
      for (int i = 0; i <  args.length-index; i++) {
	  Instruction value;
          Param param = (Param)iter.next();
          WithParam paramToUse = null;

          // With-params are matched by QName equality, and the first match wins.
          for (Iterator iter2 = parameters.iterator(); iter2.hasNext();) {
              WithParam wParam = (WithParam)iter2.next();
              if (wParam.getQName().equals(param.getQName())) {
                  paramToUse = wParam;
                  break;
              } // if
          } // for

          // A given with-param is used by name, which refers to the caller's binding of that name.
          if (paramToUse != null) {
              value = new IdentifierInstruction(Util.getStringRep(paramToUse.getQName()));
          }
	  else if (param.getExpression() != null) {
          value = m_xpathTranslator.compileNode(param.getExpression(), "");
	  }
          else if (RTFTranslator.isJustIgnorableWhitespace(param.getChildren().iterator())) {
              // Whitespace-only content gives an empty character stream rather than an empty event
              // stream.
              value = StreamInstruction.charStreamLiteral("");
          }
          else {
            // Content is compiled with the shared constraints set, so its constraints reach the
            // calling function.
            RTFContext rtfContext =
                TranslatorContext.createInitialContext(constraints, "");

            m_rtfTranslator.compileNodes(param.getChildren().iterator(), rtfContext);
            
            value = rtfContext.getSAXEvents();
          } // else

        // Each let starts with no body. The next let, or finally the call, is set as its body.
        LetInstruction paramLet =
            new LetInstruction(Util.getStringRep(param.getQName()), value, null);

        // The first let becomes the outermost binding returned to the caller.
        if (current == null) {
            current = paramLet;
            }  // if
        // The previous let gets this one as its body, so later params can see the earlier ones.
        if (prev != null) {
             prev.setBody(paramLet);
            } // if
        prev = paramLet;

        args[i+index] =
	    new IdentifierInstruction(Util.getStringRep(param.getQName()));
      } // for
      // The context values are passed under their usual names, so they must be bound wherever this
      // call is placed.
      args[0] = new IdentifierInstruction("__current__");
      args[1] = new IdentifierInstruction("__contextposition__");
      args[2] = new IdentifierInstruction("__contextlast__");
      args[3] = new IdentifierInstruction("__root__");			
      args[4] = new IdentifierInstruction("__seenroot__");
      args[5] = new IdentifierInstruction("__seenscript__");
      args[6] = new IdentifierInstruction("__parentnodename__");
      args[7] = new IdentifierInstruction("__currentTemplRule__");
      args[8] = new IdentifierInstruction("__parameters__");

      // The target name comes from generateTemplateFunctionName, which matches the name given to
      // the template's function.
      Instruction fun =
	new FunctionCallInstruction
	  (generateTemplateFunctionName(template),
           args);
      
      Instruction ret = fun;
    
      // With no params the bare call is returned. Otherwise the innermost let takes the call as
      // its body, and the outermost let is returned.
      if (prev != null) { // need to update the innermost let to body a function call.
          prev.setBody(fun);
          ret = current;			
      } // if

      return ret;
  } // makeFunctionCall(2)     

  public XSLTCompiler getXSLTC() {
    return m_xsltc;
  }
  
  /**
   * Adds six forced functions built from the compiler indexes: node-counter fields, element and
   * attribute local names, their URIs, their node kinds, the namespace list, and the output
   * encoding. It is static and writes into the given module, so it can run without a translator
   * instance.
   */
  public static void generateXDMInitializationFunctions(XTQProgram optionalProgram,
                                                        XSLTCompiler compiler, 
                                                        Module module, 
                                                        ArrayList nodeCounterFields) {
    {
            // Node-counter field names are emitted as a string array.
            Function nodeCounterFieldFun =
        new Function
          ("xdm-node-counter-fields",
          new Binding[] { },
          XSLTLinker.makeStringArrayBody((String[])nodeCounterFields.toArray(new String[0])));
      module.addFunction(nodeCounterFieldFun);
      module.forceFunctionGeneration (nodeCounterFieldFun);
    }
    
    {
      // The names, URIs and types arrays run parallel: index i in each describes namesIndex entry
      // i.
      List namesIndex = compiler.getNamesIndex();
      int namesIndexLength = namesIndex.size();
      String [] names = new String[namesIndexLength];
      String [] uris = new String[namesIndexLength];
      int [] nodeTypes = new int[namesIndexLength];
      
      // Each entry is split at its last colon into a URI and a rest; a leading '@' marks an
      // attribute and '%' a namespace node. For example "u:@a" gives URI "u", ATTRIBUTE, name "a",
      // while "x" gives a null URI, ELEMENT, name "x". Entries must not be empty, and a colon must
      // not end an entry, since charAt(pos) is read unconditionally.
      for (int i = 0; i < namesIndexLength; ++i) {
        String name = (String)namesIndex.get(i);
        int last, pos = 0;
        // Entries without a colon leave the URI slot null.
        if ((last = name.lastIndexOf(':')) > -1) {
          uris[i] = name.substring(0, last);
        }
        pos = last+1;
        // After '@' or '%' the position moves past the marker, so the marker is not part of the
        // stored name.
        if (name.charAt(pos) == '@') {
          nodeTypes[i] = ATTRIBUTE;
          pos++;
        }
        else if (name.charAt(pos) == '%') {
          nodeTypes[i] = NAMESPACE_NODE;
          pos++;
        }
        else {
          nodeTypes[i] = ELEMENT;
        }
        // pos is 0 only when there was no colon and no marker, so the whole entry is the name.
        if (pos == 0) {
          names[i] = name;
        } else {
          names[i] = name.substring(pos);
        }
      };
                
      // The names array becomes the xdm-names function.
      Function xdmNamesFun =
        new Function
          ("xdm-names",
          new Binding[] { },
          XSLTLinker.makeStringArrayBody(names));
      module.addFunction(xdmNamesFun);
      module.forceFunctionGeneration (xdmNamesFun);

      Function xdmUrisFun =
        new Function
          ("xdm-uris",
          new Binding[] { },
          XSLTLinker.makeStringArrayBody(uris));
      module.addFunction(xdmUrisFun);
      module.forceFunctionGeneration (xdmUrisFun);
      
      // The kinds are boxed because makeIntArrayBody takes a list.
      Object [] types = new Object[namesIndexLength];
      for (int i = 0; i < nodeTypes.length; ++i) {
        int type = nodeTypes[i];
        types[i] = new Integer(type);
      }

      Function xdmTypesFun =
        new Function
          ("xdm-types",
          new Binding[] { },
          XSLTLinker.makeIntArrayBody(Arrays.asList(types)));
      module.addFunction(xdmTypesFun);
      module.forceFunctionGeneration (xdmTypesFun);      
    }

    {
      // The namespace index becomes a string array in index order.
      List namespaceIndex = compiler.getNamespaceIndex ();
            final String [] namespaces = new String [namespaceIndex.size()];
                namespaceIndex.toArray(namespaces);
                
      Function xdmNamespacesFun =
        new Function
          ("xdm-namespaces",
          new Binding[] { },
          XSLTLinker.makeStringArrayBody(namespaces));
      module.addFunction(xdmNamespacesFun);
      module.forceFunctionGeneration (xdmNamespacesFun);

      // The encoding stays null unless the program's merged output properties declare one.
      String value = null;

      // A null program, as for callers without a stylesheet, also leaves the encoding null.
      if (optionalProgram != null) {
        EffectiveMergedOutputElements mergedOutputElements =
          optionalProgram.getMergedOutputElements ();

        Properties outputProperties =
          (mergedOutputElements == null
           ? null 
           : mergedOutputElements.getEffectiveMergedXslOutputProperties(""));

        if (outputProperties != null) {
          value = outputProperties.getProperty("encoding");
        } // if
      }

      // A null encoding becomes a null Java String literal. Otherwise the value is built as a
      // character stream and converted to a Java String.
      Function xdmEncodingFun = 
        new Function
          ("xdm-encoding",
            new Binding [] {},
            value == null
            ? LiteralInstruction.nullLiteral(JavaObjectType.s_javaStringType)
            : new LetInstruction
                ("x",
                 StreamInstruction.charStreamLiteral (value),
                 new CharStreamToJavaStringInstruction(new IdentifierInstruction("x"))));

      module.addFunction (xdmEncodingFun);
      module.forceFunctionGeneration (xdmEncodingFun);
    }
  }

  /**
   * Joins "this" with main's parameter names, e.g. "this, sh, __parameters__, __current__" in
   * compiled non-streaming mode. main must already exist in the module.
   */
  private String getMainParamList () {
    Function mainFun = getModule().getFunction("main");
    StringBuffer str = new StringBuffer("this");
    for (int i =0; i < mainFun.m_parameters.length; ++i) {
      str.append(", ");
      str.append(mainFun.m_parameters[i].getName());
    }
    return str.toString();
  }

    /**
     * This function generates a function for each attribute-set. The body of this
     * function includes a call to the function of the merged
     * attribute-set, if any.
     */
    public void compileAttributeSet(AttributeSet attSet) {
        // The set's events come in this order: the merged set's call, then the used attribute
        // sets, then the set's own children. The function takes the same nine context bindings as
        // template functions, so callers pass identical arguments.
        HashSet constraints = new HashSet();
        Instruction setBody;

        RTFContext rtfContext =
            TranslatorContext.createInitialContext(constraints, "");

        // Compile the super-ordinate attribute set first
        final AttributeSet mergeSet = attSet.getMergeSet();

        // The merged set is called by its generated name with the nine context values passed
        // through unchanged.
        if (mergeSet != null) {
            rtfContext.addSAXEvents(
                new FunctionCallInstruction
                     (generateAttributeSetFunctionName(mergeSet),
                      new Instruction[] {
                        new IdentifierInstruction("__current__"),
                        new IdentifierInstruction("__contextposition__"),
                        new IdentifierInstruction("__contextlast__"),
                        new IdentifierInstruction("__root__"),
                        new IdentifierInstruction("__seenroot__"),
                        new IdentifierInstruction("__seenscript__"),
                        new IdentifierInstruction("__parentnodename__"),
			new IdentifierInstruction("__currentTemplRule__"),
                        new IdentifierInstruction("__parameters__")
                       }));
        }
            
        // Translate the children of the attribute set
        final UseAttributeSets useSets = attSet.getUseSets();

        // use-attribute-sets are compiled into the same context, after the merged set.
        if (null != useSets) {
            m_rtfTranslator.compileUseAttributeSets(useSets, rtfContext);
        }

        // The set's own child instructions are compiled last, so their events follow the others.
        final Iterator children = attSet.getChildren().iterator();
        m_rtfTranslator.compileNodes(children, rtfContext);

        // The collected events form the function body.
        setBody = rtfContext.getSAXEvents();
        
        // Added to the module without forcing generation, like template functions.
        Function fun =
          new Function
            (generateAttributeSetFunctionName(attSet),
             new Binding[] {
               new Binding("__current__", CursorType.s_cursorType),
               new Binding("__contextposition__", IntType.s_intType),
               new Binding("__contextlast__", IntType.s_intType),
               new Binding("__root__", CursorType.s_cursorType),
               new Binding("__seenroot__", BooleanType.s_booleanType),
               new Binding("__seenscript__", BooleanType.s_booleanType),
               new Binding("__parentnodename__", CharType.s_charType.getStreamType()),
               new Binding("__currentTemplRule__", IntType.s_intType),
               new Binding("__parameters__", JavaObjectType.s_javaHashMapType),
             },
             setBody);
        fun.setComment("From line " + attSet.getLineNumber () +
                       " of the XSLT source");
        fun.setConstraints(constraints);

        getModule().addFunction(fun, false);
    } // compileAttributeSet

    /**
     * Builds three functions for one key name. build_key$name walks the document and returns a map
     * from key string to a cursor stream of nodes. build_key_hash$name is a memoized cache map.
     * get_cached_table$name builds each document's table once, keyed by document number. keys
     * holds every xsl:key declaration of that name. The method always returns false.
     */
    public boolean key(String keyName, List keys)
    {
        List insnLst = new LinkedList();
	
          for (Iterator iter = keys.iterator(); iter.hasNext();) {
            // multi-key match compile
            Key key = (Key)iter.next();
            Expr pattern = key.getMatch();

	     Expr use = key.getUse();
             Type t1 = ASTDecorator1.getType(use);

            // Returns the existing list for key from keyhash, or creates an empty list, puts it
            // under key, and returns that list.
            final Instruction ifNotPresent = new ChooseInstruction
              (new IdentifierInstruction("containsKey"),
               new JavaDowncastInstruction
                 (new JavaMethodInvocationInstruction
                    ("get", new IdentifierInstruction("keyhash"),
                     new Instruction[] { new IdentifierInstruction("key")},
  		    new JavaObjectType(new String("java.lang.Object"))),
                  new JavaObjectType(new String("java.util.ArrayList"))),
               new LetInstruction
                 ("valuearraylist",
                  new NewJavaObjectInstruction
                    (new Instruction[] { },
                     new JavaObjectType(new String("java.util.ArrayList"))),
                  new BeginInstruction
                    (new JavaMethodInvocationInstruction
  		      ("put",
                       new IdentifierInstruction("keyhash"),
                       new Instruction[] {
                         new IdentifierInstruction("key"),
                         new IdentifierInstruction("valuearraylist")
                       },
                       new JavaObjectType(new String("java.lang.Object"))),
                     new IdentifierInstruction("valuearraylist"))));
            // add the value unless it is already the last entry of the list
            final Instruction ifSetDoubleAdd = new ChooseInstruction
              (// condition
               new AndInstruction
                 (new NumericalComparisonInstruction
                    (new IdentifierInstruction("size"),
                     new LiteralInstruction
                       (IntType.s_intType, new Integer(0)),
                     NumericalComparisonInstruction.GT),
                  new PrimitiveEqualityInstruction
                   (new JavaMethodInvocationInstruction
                      ("get", new IdentifierInstruction("list"),
                       new Instruction[] {
                         new PrimitiveArithmeticInstruction
                           (new IdentifierInstruction("size"),
                            new LiteralInstruction(IntType.s_intType, new Integer(1)),
                            PrimitiveArithmeticInstruction.SUB) },
                       new JavaObjectType(new String("java.lang.Object"))),
                    new IdentifierInstruction("value"))),
               new LiteralInstruction
                 (BooleanType.s_booleanType, new Boolean(false)),
               new JavaMethodInvocationInstruction
                 ("add",
                  new IdentifierInstruction("list"),
		  new Instruction[] { new IdentifierInstruction("value") }, BooleanType.s_booleanType));

            // Binds the list and its size, then appends the node unless it is already the list's
            // last entry. For example, a node whose use values give "x" twice is listed once under
            // "x".
            final Instruction exprMiddle =
                new LetInstruction
                  ("list",
                   ifNotPresent,
                   new LetInstruction
                     ("size",
                      new JavaMethodInvocationInstruction
                        ("size", new IdentifierInstruction("list"),
                         new Instruction[] {},
                         IntType.s_intType),
		      ifSetDoubleAdd));
                // containsKey is computed before the list lookup, because ifNotPresent branches on
                // it.
                final Instruction exprInner = new LetInstruction
                  ("containsKey",
                   new JavaMethodInvocationInstruction
                     ("containsKey",
                      new IdentifierInstruction("keyhash"),
                      new Instruction[] { new IdentifierInstruction("key") },
                      BooleanType.s_booleanType),
                   exprMiddle);

            // The key is turned into a Java String before any map operation, since the final loop
            // downcasts map keys to String.
            final Instruction exprInner0 = new LetInstruction
              ("key",
               new CharStreamToJavaStringInstruction
                 (new IdentifierInstruction("key")),
               exprInner);

            // Yields the integer 1, the value every step in these loops returns.
            final Instruction addKey = new BeginInstruction
              (exprInner0,
               new LiteralInstruction(IntType.s_intType, new Integer(1)));
              
            // Holds the instruction that adds the current node under one key per use value.
            final Instruction useInstruction;
            // A node-set use adds one key per node's string value. Any other type is coerced to a
            // single string key.
            if (t1 instanceof NodeSetType) {
              // one key per node of the @use node-set
            useInstruction =
                new TestStreamInstruction
                   (m_xpathTranslator.compileNode(use, ""),
                    new LiteralInstruction(IntType.s_intType, new Integer(1)),
                    "use_nodes",
                    "__NOTUSED_IMPERATIVE_MAP__",
                    new LetInstruction
                      ("key",
                       new GetStringValueInstruction
                         (new IdentifierInstruction("use_nodes")),
                       addKey), CursorType.s_cursorType);
            } else {
              // A non-node-set use value is coerced once to a character stream and becomes the
              // only key.
              useInstruction =
                                new LetInstruction
                                  ("key",
                                   new CoerceInstruction
                                     (m_xpathTranslator.compileNode(use, ""),
                                      CharType.s_charType.getStreamType()),
                                   addKey);
            } // if

            // value is bound to the node being indexed, which the add step appends.
            final Instruction exprInner1 =
                      new LetInstruction
                       ("value",
                        new IdentifierInstruction("__current__"),
                        useInstruction);
              
            // Nodes that fail the match pattern add nothing, and the step still yields 1.
            final Instruction ifMatch =
              new ChooseInstruction
               (new CoerceInstruction
                  (m_xpathTranslator.compileNode(pattern, ""),
                   BooleanType.s_booleanType),
                new BeginInstruction
                  (exprInner1,
                   new LiteralInstruction(IntType.s_intType, new Integer(1))),
                new LiteralInstruction(IntType.s_intType, new Integer(1)));

            // __current__ is reduced to a single node before the match test, so the pattern and
            // use expressions see one context node.
            final Instruction act =
              new LetInstruction
                ("__current__",
                 new SingleNodeInstruction(new IdentifierInstruction("__current__")),
                 ifMatch);

            // Scans every node at or below __current__, which add0 has set to the document root.
            // This step is repeated once for each xsl:key declaration.
            insnLst.add
              (new TestStreamInstruction
                 (new GetAxisCursorInstruction(DESCENDANT_OR_SELF, new IdentifierInstruction("__current__")),
                  new LiteralInstruction(IntType.s_intType, new Integer(1)), // variable is not used
                  "__current__",
                  "__NOTUSED_IMPERATIVE_MAP__",
                  act,
                  CursorType.s_cursorType));
        };

        // The entry iterator is built from keyhash after all declarations have filled it.
        JavaMethodInvocationInstruction iterator =
          new JavaMethodInvocationInstruction
            ("iterator",
             new JavaMethodInvocationInstruction
               ("entrySet",
                new IdentifierInstruction("keyhash"),
                new Instruction[0],
                new JavaObjectType(new String("java.util.Set"))),
             new Instruction[0],
             new JavaObjectType(new String("java.util.Iterator")));
            
        // After all declarations have run, this step copies each String key and its ArrayList of
        // nodes into a new map as a cursor stream. It is the last step of the begin block, so
        // build_key$name returns this map.
        insnLst.add
          (new LetInstruction
             ("optimizedKeyHash",
              new NewJavaObjectInstruction(new Instruction[] { },
                                           new JavaObjectType(new String("java.util.HashMap"))),
              new BeginInstruction
                (new LoopInstruction
                   ("whilehasnext",
                    new ChooseInstruction
                      (new JavaMethodInvocationInstruction
                         ("hasNext",
                          new IdentifierInstruction("iterator"),
                          new Instruction[] {},
                          BooleanType.s_booleanType),
                       new BeginInstruction
                         (new LetInstruction
                            ("entry",
                             new JavaDowncastInstruction
                               (new JavaMethodInvocationInstruction
                                  ("next",
                                   new IdentifierInstruction("iterator"),
                                   new Instruction[] { },
                                   new JavaObjectType(new String("java.lang.Object"))),
                                new JavaObjectType(new String("java.util.Map.Entry"))),
                             new LetInstruction
                             ("k" ,
                              new JavaDowncastInstruction
                                (new JavaMethodInvocationInstruction
                                   ("getKey", new IdentifierInstruction("entry"),
                                    new Instruction[] {},
                                     new JavaObjectType(new String("java.lang.Object"))),
                                 new JavaObjectType(new String("java.lang.String"))),
                              new LetInstruction
                                ("v",
                                 new JavaDowncastInstruction
                                   (new JavaMethodInvocationInstruction
                                      ("toArray",
                                       new JavaDowncastInstruction
                                         (new JavaMethodInvocationInstruction
                                            ("getValue", new IdentifierInstruction("entry"),
                                             new Instruction[] {},
                                             new JavaObjectType(new String("java.lang.Object"))),
                                          new JavaObjectType(new String("java.util.ArrayList"))),
                                       new Instruction[] {
                                         new StreamInstruction
                                           (CursorType.s_cursorType)
                                       },
                                       new StreamType(new JavaObjectType(new String("java.lang.Object")))),
                                    CursorType.s_cursorType.getStreamType()),
                                 new JavaMethodInvocationInstruction
                                   ("put",
                                    new IdentifierInstruction("optimizedKeyHash"),
                                    new Instruction[] {
                                      new IdentifierInstruction("k"),
                                      new StreamInstruction(CursorType.s_cursorType,
  					                    new Instruction [] {
                                              new IdentifierInstruction("v")
                                            })
                                    },
                                    new JavaObjectType(new String("java.lang.Object")))))),
                          new ApplyInstruction
                            (new IdentifierInstruction("whilehasnext"),
                             new Instruction[] { new IdentifierInstruction("iterator")},
                             false)),
                       new LiteralInstruction(IntType.s_intType, new Integer(1))),
                     // formal binder bound to actual arguments
                     new Binding[] { new Binding("iterator") },
                     new Instruction[] { iterator },
                     false),
  		    new IdentifierInstruction("optimizedKeyHash"))));
            
        // Runs the per-declaration scans and then the conversion, in list order.
        final BeginInstruction begin = new BeginInstruction(insnLst);
            
        // __root__ is bound to the document root for the scans.
        final Instruction addEm = new LetInstruction
          ("__root__",
           new IdentifierInstruction("__current__"),
           begin);

        // The scans start from the root of whatever document holds the argument node.
        final Instruction add0 = new LetInstruction
          ("__current__",
           new GetDocumentRootInstruction(new IdentifierInstruction("__current__")),
           addEm);
            
        // Each build gets a fresh working map, so separate documents never share entries.
        final Instruction add = new LetInstruction
          ("keyhash",
           new NewJavaObjectInstruction(new Instruction[0],
  				      new JavaObjectType("java.util.HashMap")),
           add0);

        // Takes a node of the target document and returns that document's finished key table.
        Function addFun =
          new Function
            ("build_key$" + keyName,
             new Binding[] { new Binding("__current__", CursorType.s_cursorType) },
             add);
        getModule().addFunction(addFun, false);

        // Records the key name so that select_key_table in compileStylesheet gets a case for it.
        // This must happen before compileStylesheet runs.
        m_keyBuilders.add (keyName);

        // build_key_hash$name returns a new empty HashMap and is marked memoized, so repeated
        // calls can share one cache map keyed by document number.
        Function addHash =
          new Function
            ("build_key_hash$" + keyName,
             new Binding[] { new Binding("__current__", CursorType.s_cursorType) },
             new NewJavaObjectInstruction(new Instruction[0],
                                          new JavaObjectType("java.util.HashMap")));
        // Without memoizing, every lookup would get a fresh cache map and rebuild the table.
        addHash.setMemoizeResult(true);
        getModule().addFunction(addHash);

        // Looks up the table for the argument node's document number in the cache. A miss builds
        // the table with build_key$name, stores it, and returns it; a hit returns the stored
        // table. So a second lookup in the same document does no rebuilding.
        final Instruction addHash2 = new LetInstruction
          ("hashTable",
           new FunctionCallInstruction
             ("build_key_hash$" + keyName,
              new Instruction[] { new IdentifierInstruction("__current__") }),
           new LetInstruction
             ("docNumb",
                  new NewJavaObjectInstruction(new Instruction[] {
                    new GetDocNumberInsruction
                          (new IdentifierInstruction("__current__"))}, // The Cursor
                      new JavaObjectType("java.lang.Integer")),
              new LetInstruction
                ("resTable",
                 new JavaDowncastInstruction
                   (new JavaMethodInvocationInstruction
                     ("get", new IdentifierInstruction("hashTable"),
                      new Instruction[] { new IdentifierInstruction("docNumb") },
                      new JavaObjectType("java.lang.Object")),
                    new JavaObjectType("java.util.HashMap")),
  	    new ChooseInstruction
                  (new PrimitiveEqualityInstruction
                    (LiteralInstruction.nullLiteral(new JavaObjectType("java.util.HashMap")),
                    new IdentifierInstruction("resTable")),
                 new LetInstruction
                   ("hash",
                    new FunctionCallInstruction
                      ("build_key$" + keyName,
                       new Instruction[] { new IdentifierInstruction("__current__") }),
                    new BeginInstruction
                      (new Instruction[] {
                        new JavaMethodInvocationInstruction
                        ("put", new IdentifierInstruction("hashTable"),
                         new Instruction[] {
                           new IdentifierInstruction("docNumb"),
                           new IdentifierInstruction("hash")
                         },
                         new JavaObjectType("java.lang.Object")),
                       new IdentifierInstruction("hash") })),
                 new IdentifierInstruction("resTable")))));

        // select_key_table calls this function by the name "get_cached_table$" plus the key name.
        Function get =
          new Function
            ("get_cached_table$" + keyName,
             new Binding[] { new Binding("__current__", CursorType.s_cursorType) },
             addHash2);
        getModule().addFunction(get);
    // Always returns false.
    return false;
  }

    /**
     * Sends a global reference through the functor-parameter module when one is configured and it
     * declares a function with this name. Otherwise the reference is a local function call by the
     * same name.
     */
    protected Instruction compileGlobalVariableReference(String qnameString,
                                                Instruction [] fn_args) {
        // Both the functor local name and the signature lookup must succeed for the module call to
        // be used.
        if (m_xsltc.getFunctorParamLocalName() != null && m_xsltc.getFunctorParamSignature().getFunctionSignature(qnameString) != null) {
            return new ModuleFunctionCallInstruction(m_xsltc.getFunctorParamLocalName(),
                                                     qnameString,
                                                     fn_args);
        } else {
            return new FunctionCallInstruction(qnameString,
                                               fn_args);
        }
    } // compileGlobalVariableReference

    /**
     * Splits at the first colon: a prefix is resolved in expr's namespace scope, and a name
     * without a colon gets the empty namespace. For example "p:f" gives the namespace bound to p
     * and local part "f". A prefix that does not resolve raises ERR_RESOLVE_NAMESPACE.
     */
    static QName createQName(Expr expr, String uri) {
      int index = uri.indexOf(':');
      String namespace;
      String prefix;
      String local;
      // With no colon, the prefix and namespace are both empty and the whole string is the local
      // part.
      if (index < 0) {
        namespace = "";
        prefix = "";
        local = uri;
      }	else {
        prefix = uri.substring(0, index);
        namespace = expr.lookupNamespace(prefix);
        local = uri.substring(index+1);
      }
      // Only a prefixed name can reach this error, since the unprefixed case sets the namespace to
      // "".
      if (namespace == null) {
          throw new StaticError("ERR_RESOLVE_NAMESPACE", prefix);
      }
      return new QName(namespace, local);
    } // createQName
    
    /**
     * Checks a repeated declaration's string attribute, such as infinity or NaN, against the
     * stored value. source must hold attname, which the full defaults in decimalFormat ensure.
     */
    private static void df_checkSameStringValue(DecimalFormatting df,
                    Map source,
                    String attname) {
        // An attribute the repeated declaration omits is not compared.
        if (!df.hasAttribute(attname)) return; // we know the attribute has been defaulted
        String newValue = df.getAttribute(attname);
        String oldValue = (String)source.get (attname);
        // Unequal strings raise ERR_DECIMAL_FORMAT_ATT_DIFF with the attribute and the format
        // name.
        if (!oldValue.equals(newValue)) {
          throw new StaticError
            ("ERR_DECIMAL_FORMAT_ATT_DIFF",
               "@"+attname,
               df.getAttribute ("name"));
          }
        }

    /**
     * Checks a one-character attribute: the new value must be exactly one character and must equal
     * the stored Character.
     */
    private static void df_checkSameCharValue(DecimalFormatting df,
                    Map source,
                    String attname) {
        if (! df.hasAttribute(attname)) return; // we know the attribute has been defaulted
        String newValueString = df.getAttribute(attname);
        // A value that is not exactly one character fails with ERR_DECIMAL_FORMAT_ATT before any
        // comparison.
        if (newValueString.length() != 1) {
          throw new StaticError
            ("ERR_DECIMAL_FORMAT_ATT",
                       "@"+attname);
          }
        char newValue = newValueString.charAt(0);
        Character oldValue = (Character)source.get(attname);
        // Unequal characters raise ERR_DECIMAL_FORMAT_ATT_DIFF.
        if (!oldValue.equals(new Character(newValue))) {
          throw new StaticError
            ("ERR_DECIMAL_FORMAT_ATT_DIFF",
               "@"+attname,
               df.getAttribute ("name"));
        }
      }

    /**
     * Records one xsl:decimal-format. The first declaration of a name stores the defaults,
     * overlaid with its attributes. A later declaration of the same name only checks that the
     * attributes it sets agree with the stored ones. For example, an unnamed format with
     * grouping-separator "," followed by one with "." fails, while one that omits the attribute
     * passes.
     */
    public boolean decimalFormat(Expr decimalFormatExpr) {
        s_logger.debug("decimalFormat ENTER");
        DecimalFormatting df = (DecimalFormatting)decimalFormatExpr;

        QName dfName;

        // Named formats are resolved to a QName in the element's namespace scope.
        if (df.hasAttribute("name")) {
          dfName = createQName(decimalFormatExpr, df.getAttribute("name"));
        } else {
          // An unnamed format uses QName("",""), which commitDecimalFormats treats as the default
          // format.
          dfName = new QName("","");
        };
        
        // A repeated name is checked field by field and nothing is stored.
        if (m_decimalFormats.containsKey(dfName)) {
          Map destValues =
            (Map)m_decimalFormats.get(dfName);
          df_checkSameCharValue(df, destValues, DF_DECIMAL);
          df_checkSameCharValue(df, destValues, DF_GROUPING);
          df_checkSameStringValue(df, destValues, DF_INFINITY); // may be 'arbitrary non-blank-string
          df_checkSameCharValue(df, destValues, DF_MINUS);
          df_checkSameStringValue(df, destValues, DF_NAN);  // may be 'arbitrary non-blank-string
          df_checkSameCharValue(df, destValues, DF_PERCENT);
          df_checkSameCharValue(df, destValues, DF_PERMILLE);
          df_checkSameCharValue(df, destValues, DF_ZERO);
          df_checkSameCharValue(df, destValues, DF_DIGIT);
          df_checkSameCharValue(df, destValues, DF_PATTERN);
          // Returns false here, as on the first declaration.
          return false;
        }

        // Starts from all ten defaults, so every stored map holds every key.
        Map values = getDefaultDecimalFormatProperties ();

        // One-character attributes must be exactly one character long.
        if (df.hasAttribute(DF_DECIMAL)) {
            String decimal = df.getAttribute(DF_DECIMAL);
            s_logger.debug("xsl:decimalFormat/@decimal-separator='" + decimal + "'");
            if (decimal.length() != 1) {
                throw new StaticError("ERR_DECIMAL_FORMAT_ATT",
                                      "@"+DF_DECIMAL);
            }
            values.put(DF_DECIMAL, new Character(decimal.charAt(0)));
        }
    
        if (df.hasAttribute(DF_GROUPING)) {
            String grouping = df.getAttribute(DF_GROUPING);
            s_logger.debug("xsl:decimalFormat/@grouping-separator='" + grouping + "'");
            if (grouping.length() != 1) {
                throw new StaticError("ERR_DECIMAL_FORMAT_ATT",
                                      "@"+DF_GROUPING);
            }
            values.put(DF_GROUPING, new Character(grouping.charAt(0)));
        }
    
        // infinity is taken as any string, with no length check.
        if (df.hasAttribute(DF_INFINITY)) {
            String infinity = df.getAttribute(DF_INFINITY);
            s_logger.debug("xsl:decimalFormat/@infinity='" + infinity + "'");
            values.put(DF_INFINITY, infinity);
        }

        if (df.hasAttribute(DF_MINUS)) {
            String minus = df.getAttribute(DF_MINUS);
            s_logger.debug("xsl:decimalFormat/@minus-sign='" + minus + "'");
            if (minus.length() != 1) {
                throw new StaticError("ERR_DECIMAL_FORMAT_ATT",
                                      "@"+DF_MINUS);
            }
            values.put(DF_MINUS, new Character(minus.charAt(0)));
        }

        // NaN is also stored as any string.
        if (df.hasAttribute(DF_NAN)) {
            String nan = df.getAttribute(DF_NAN);
            s_logger.debug("xsl:decimalFormat/@NaN='" + nan + "'");
            values.put(DF_NAN, nan);
        }

        if (df.hasAttribute(DF_PERCENT)) {
            String percent = df.getAttribute(DF_PERCENT);
            s_logger.debug("xsl:decimalFormat/@percent='" + percent + "'");
            if (percent.length() != 1) {
                throw new StaticError("ERR_DECIMAL_FORMAT_ATT",
                                      "@"+DF_PERCENT);
            }
            values.put(DF_PERCENT, new Character(percent.charAt(0)));
        }

        if (df.hasAttribute(DF_PERMILLE)) {
            String permille = df.getAttribute(DF_PERMILLE);
            s_logger.debug("xsl:decimalFormat/@per-mille='" + permille + "'");
            if (permille.length() != 1) {
                throw new StaticError("ERR_DECIMAL_FORMAT_ATT",
                                      "@"+DF_PERMILLE);
            }
            values.put(DF_PERMILLE, new Character(permille.charAt(0)));
        }

        if (df.hasAttribute(DF_ZERO)) {
            String zero = df.getAttribute(DF_ZERO);
            if (zero.length() != 1) {
                throw new StaticError("ERR_DECIMAL_FORMAT_ATT",
                                      "@"+DF_ZERO);
            }
            values.put(DF_ZERO, new Character(zero.charAt(0)));
        }

        if (df.hasAttribute(DF_DIGIT)) {
            String digit = df.getAttribute(DF_DIGIT);
            s_logger.debug("xsl:decimalFormat/@digit='" + digit + "'");
            if (digit.length() != 1) {
                throw new StaticError("ERR_DECIMAL_FORMAT_ATT",
                                      "@"+DF_DIGIT);
            }
            values.put(DF_DIGIT, new Character(digit.charAt(0)));
        }

        // TODO: pattern-separator can also be an arbitrary non-blank-string
        if (df.hasAttribute(DF_PATTERN)) {
            // pattern-separator must be exactly one character long.
            String ps = df.getAttribute(DF_PATTERN);
            s_logger.debug("xsl:decimalFormat/@pattern-separator='" + ps + "'");
            if (ps.length() != 1) {
                throw new StaticError("ERR_DECIMAL_FORMAT_ATT",
                                      "@"+DF_PATTERN);
            }
            values.put(DF_PATTERN, new Character(ps.charAt(0)));
        }

        // The map is stored under its QName, ready for commitDecimalFormats.
        m_decimalFormats.put(dfName, values);
        s_logger.debug("decimalFormat LEAVE");

        // Returns false on the first declaration too.
        return false;
    } // decimalFormat

    /**
     * A fresh map each call, so callers can change it without affecting other formats.
     */
    private static Map getDefaultDecimalFormatProperties () {
      Map values = new HashMap(DF_SIZE);
      values.put(DF_DECIMAL, new Character('.'));
      values.put(DF_GROUPING, new Character(','));                
      values.put(DF_INFINITY, "Infinity");
      values.put(DF_MINUS, new Character('-'));
      values.put(DF_NAN, "NaN");
      values.put(DF_PERCENT, new Character('%'));
      values.put(DF_PERMILLE, new Character('\u2030'));
      values.put(DF_ZERO, new Character('0'));
      values.put(DF_DIGIT, new Character('#'));
      values.put(DF_PATTERN, new Character(';'));
      return values;
    } // getDefaultDecimalFormatProperties

    /**
     * Builds a decimalformat_t constructor call with ten arguments in this order: decimal,
     * grouping, infinity, minus, NaN, percent, per-mille, zero, digit, pattern. Character fields
     * become char literals and infinity and NaN become character streams. A key missing from
     * values falls back to defaultValues.
     */
    private static Instruction makeDecimalFormat (Map values, Map defaultValues) {
      final Instruction decimalFormatInitializers [] = new Instruction [DF_SIZE];
      {
        // Each block looks up a value and, when it is missing, uses the default map's value.
        Object obj = values.get(DF_DECIMAL);
        if (obj == null) { obj = defaultValues.get(DF_DECIMAL); }
        decimalFormatInitializers [0] = new LiteralInstruction(CharType.s_charType, obj);
      }
      {
        Object obj = values.get(DF_GROUPING);
        if (obj == null) { obj = defaultValues.get(DF_GROUPING); }
        decimalFormatInitializers [1] = new LiteralInstruction(CharType.s_charType, obj);
      }
      {
        // infinity is a string, so it becomes a character stream rather than a char literal.
        Object obj = values.get(DF_INFINITY);
        if (obj == null) { obj = defaultValues.get(DF_INFINITY); }
        decimalFormatInitializers [2] = new StreamInstruction((String)obj);
      }
      {
        Object obj = values.get(DF_MINUS);
        if (obj == null) { obj = defaultValues.get(DF_MINUS); }
        decimalFormatInitializers [3] = new LiteralInstruction(CharType.s_charType, obj);
      }
      {
        Object obj = values.get(DF_NAN);
        if (obj == null) { obj = defaultValues.get(DF_NAN); }
        decimalFormatInitializers [4] = new StreamInstruction((String)obj);
      }
      {
        Object obj = values.get(DF_PERCENT);
        if (obj == null) { obj = defaultValues.get(DF_PERCENT); }
        decimalFormatInitializers [5] = new LiteralInstruction(CharType.s_charType, obj);
      }
      {
        Object obj = values.get(DF_PERMILLE);
        if (obj == null) { obj = defaultValues.get(DF_PERMILLE); }
        decimalFormatInitializers [6] = new LiteralInstruction(CharType.s_charType, obj);
      }
      {
        Object obj = values.get(DF_ZERO);
        if (obj == null) { obj = defaultValues.get(DF_ZERO); }
        decimalFormatInitializers [7] = new LiteralInstruction(CharType.s_charType, obj);
      }
      {
        Object obj = values.get(DF_DIGIT);
        if (obj == null) { obj = defaultValues.get(DF_DIGIT); }
        decimalFormatInitializers [8] = new LiteralInstruction(CharType.s_charType, obj);
      }
      {
        Object obj = values.get(DF_PATTERN);
        if (obj == null) { obj = defaultValues.get(DF_PATTERN); }
        decimalFormatInitializers [9] = new LiteralInstruction(CharType.s_charType, obj);
      }
      // The slot order must match the decimalformat_t constructor fields.
      return new ConstructorInstantiationInstruction("decimalformat_t", decimalFormatInitializers);
    } // makeDecimalFormat

    /**
     * This method generates methods that represent decimal formats
     * decls, as well as the top level function for selecting among
     * those methods based on format name.
     */
    public void commitDecimalFormats() {
      // Emits the decimal-format lookup functions. Call it once, after every decimalFormat call.
      s_logger.debug("commitDecimalFormats() ENTER");

      // handle the default dfs.
      QName defaultName = new QName("","");
      // The unnamed format, or the built-in defaults when none was declared, becomes the default
      // format.
      Map defaultValues = (Map)m_decimalFormats.get(defaultName);
      if (defaultValues == null) {
        defaultValues = getDefaultDecimalFormatProperties ();
      } else {
        // The default is removed from the map, so it is not also turned into a named case.
        m_decimalFormats.remove(defaultName);
      }

      // $xsltc-decimal-format$get-default takes no arguments and returns the default format.
      m_module.addFunction
        (new Function
                 ("$xsltc-decimal-format$get-default",
                  new Binding[0],
                  makeDecimalFormat (defaultValues, defaultValues)));

      // One case per named format declared.
      ChooseInstruction.Case [] cases = new ChooseInstruction.Case [m_decimalFormats.size()];
      {
        int index = 0;
        for (Iterator iter = m_decimalFormats.keySet().iterator();iter.hasNext();) {
          QName name = (QName)iter.next();
          // A case matches only when both the namespace and the local part equal the format's
          // QName parts.
          final Instruction ifNamespace = new DeepEqualityInstruction
             (new IdentifierInstruction("ns"),
              StreamInstruction.charStreamLiteral(name.getNamespaceURI()));
          final Instruction ifLocalname = new DeepEqualityInstruction
            (new IdentifierInstruction ("local"),
             StreamInstruction.charStreamLiteral(name.getLocalPart()));
          // Both tests must hold for the case to match.
          final Instruction and = new AndInstruction(ifNamespace,
                                                     ifLocalname);
          Map values = (Map)m_decimalFormats.get(name);
          final Instruction then =
            makeDecimalFormat (values, defaultValues);
          cases[index++] = new ChooseInstruction.Case(and, then);
        }
      }
      
      // The not-found message names the format as "local" when ns is empty, and as "{ns}local"
      // otherwise, e.g. "{u}f".
      final Instruction elseSelect =
        new LocalizeMessageInstruction
          (StreamInstruction.charStreamLiteral("com.ibm.xtq.xslt.runtime.res.RuntimeMessages"),
           StreamInstruction.charStreamLiteral("DECIMAL_FORMAT_NOT_FOUND"),
           new Instruction[] {
             new ChooseInstruction
               (new PrimitiveEqualityInstruction
                 (LiteralInstruction.integerLiteral(0),
                  new LengthInstruction(new IdentifierInstruction("ns"))),
                new IdentifierInstruction("local"),
                new StreamInstruction
                  (CharType.s_charType,
                   new Instruction [] {
                     StreamInstruction.charStreamLiteral("{"),
                     new IdentifierInstruction("ns"),
                     StreamInstruction.charStreamLiteral("}"),
                     new IdentifierInstruction("local") }))
              });

      // An unknown format name ends the run with that message. The decimalformat_t type keeps the
      // choose's branches type-compatible.
      final Instruction terminate =
        new TerminateInstruction
          (elseSelect,
           LiteralInstruction.booleanTrueLiteral(),
           new NamedType("decimalformat_t"));

      // Runs the named cases and terminates when none matches.
      final Instruction body =
        new ChooseInstruction(cases, terminate, true);
      
      // $xsltc-decimal-format$get-for takes the namespace and local name of the format.
      m_module.addFunction
        (new Function
                 ("$xsltc-decimal-format$get-for",
                  new Binding[] { new Binding("ns"),
                                     new Binding("local")
                                   },
                  body));
      // Clearing the map means a second call would find neither the named formats nor a declared
      // default.
      m_decimalFormats.clear();
      s_logger.debug("commitDecimalFormats() LEAVE");
    }

    /**
     * Handles an xsl:collator-decl; not implemented.
     */
    public boolean collatorDeclaration(Expr collatorDeclaration) {
      Assert.assertNotImplemented();
      s_logger.warn("Warning: collatorDeclaration not implemented in Xylem yet!");
      return false;
    } // collatorDeclaration    

    /**
     * Toplevel function for generating whitespace merging
     * rules.  Called by the visitor automatically for each
     * xsl:strip-space or xsl:preserve-space.
     */
    public void addWhitespaceRules(List elements) {
        // Rules are appended in call order. setupOutput reads the list when visitTree calls it, so
        // rules added later are not emitted.
        m_whitespaceRules.addAll(elements);
    } // addWhitespaceRules
    
    public void generateGlobals(XTQProgram program) {
        
      // Each global in the static context is compiled to its "$var$" function, in the map's value
      // order. Without globals nothing is added.
      if (_staticContext.hasGlobals()) {
        Map globals = _staticContext.getGlobals();

        Iterator iter = globals.values().iterator();
        while (iter.hasNext()) {
            VariableBase var = (VariableBase)iter.next();
	    // Each global becomes its own memoized function in the module.
	    generateGlobal(var);
        } // while
      } // if
    } // generateGlobals
    
    /**
     * Compiles a template into its function unless a function of that name already exists.
     */
    protected void compileTemplate(Template template) {
        String name = generateTemplateFunctionName(template);

        // The existence check keeps a template that was already compiled from being built twice.
        if (getModule().getFunction(name) != null) return;
        Function fun = compileTemplateIntoFunction(template, name);
        getModule().addFunction(fun, false);
    }

    /**
     * Read by generateGlobal, so set it before compileStylesheet builds the globals.
     */
    public void setDisableSetParameter(boolean disableSetParameter) {
	m_disableSetParameter = disableSetParameter;
    } // setDisableSetParameter

  /**
   * Key names registered by key, in registration order; select_key_table is built from the same
   * list.
   */
  public ArrayList getKeyBuilders() {
    return m_keyBuilders;
  } // getKeyBuilders


} // class XSLTTranslator
