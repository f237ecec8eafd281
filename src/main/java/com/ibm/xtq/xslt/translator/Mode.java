package com.ibm.xtq.xslt.translator;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.nodes.OperatorExpr;
import com.ibm.xtq.ast.nodes.PathExpr;
import com.ibm.xtq.ast.nodes.Step;
import com.ibm.xtq.ast.nodes.Template;
import com.ibm.xtq.xslt.drivers.XSLTCompiler;
import com.ibm.xtq.xslt.translator.v1.TranslatorConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The templates of one mode and their test sequences, indexed by node
 * kind or expanded type (after XSLTC's Mode).
 */
public class Mode {
    /** Kernel types of the node() group and of the root pattern. */
    private static final int CHILD_NODES = -1;
    /**
     * Both kernel types are negative, so they never clash with node kinds or expanded types. ROOT
     * never gets a group; its best alternative is kept in m_rootPattern instead.
     */
    private static final int ROOT = -2;

    protected XSLTCompiler m_compiler;
    protected List m_templates = new ArrayList();
    protected TestSeq[] m_testSeq;
    protected TestSeq m_childNodeTestSeq;
    protected Expr m_rootPattern;

    /** Match alternatives, highest first. */
    protected Comparator m_order = new Comparator() {
      public int compare(Object a, Object b) {
        // The arguments are swapped so that sorting puts the highest-ranking alternative first.
        return Mode.this.compare((Expr)b, (Expr)a);
      } // compare
    };

    public Mode(XSLTCompiler compiler) {
      m_compiler = compiler;
    } // Mode

    /**
     * Adds a template; the order of adding is its position.
     */
    public void addTemplate(Template template) {
      m_templates.add(template);
    } // addTemplate

    public List getTemplates() {
      return m_templates;
    } // getTemplates

    /**
     * The test sequences by kernel type: node kinds 0..13, then expanded
     * types 14 + i of the compiler's names index.
     */
    public TestSeq[] getTestSeq() {
      // The sequences are built once, on first demand. Templates added after that are not seen.
      if (m_testSeq == null) processPatterns();
      return m_testSeq;
    } // getTestSeq

    /**
     * The node() (and id() or key()) patterns, or null.
     */
    public TestSeq getChildNodeTestSeq() {
      getTestSeq();
      return m_childNodeTestSeq;
    } // getChildNodeTestSeq

    /**
     * The highest `/` alternative, or null.
     */
    public Expr getRootPattern() {
      getTestSeq();
      return m_rootPattern;
    } // getRootPattern

    /**
     * The pattern's template's priority attribute, else the XSLT 1.0 5.5
     * default of the alternative.
     */
    public static double getPriority(Expr pattern) {
      String priority = XSLTCHelper.getTemplateForPattern(pattern).getAttribute("priority");
      // An explicit priority wins over the default. A value that is not a number throws
      // NumberFormatException.
      if (priority != null) return Double.parseDouble(priority);
      Step step = getSimpleStep(pattern);
      // Absolute, filtered, multi-step and predicated patterns all get 0.5.
      if (step == null) return 0.5;
      if (step.getLocalName() != null) return 0; // QName, processing-instruction('lit')
      // For example, prefix:* gives -0.25, while *, node() and text() give -0.5.
      return isNamespaceTest(step) ? -0.25 : -0.5;
    } // getPriority

    /**
     * The position of the pattern's template in this mode.
     */
    public int getPosition(Expr pattern) {
      // Returns -1 for a pattern whose template was not added to this mode.
      return m_templates.indexOf(XSLTCHelper.getTemplateForPattern(pattern));
    } // getPosition

    /**
     * Whether the kernel type is that of attributes: `@*` or an attribute name.
     */
    public boolean isAttributeType(int type) {
      if (type < TranslatorConstants.NTYPES) return type == TranslatorConstants.ATTRIBUTE;
      String name = (String)m_compiler.getNamesIndex().get(type - TranslatorConstants.NTYPES);
      // Names are keyed as "@local" or "uri:@local", and local names hold no colon, so the
      // character after the last colon tells. For example, "urn:a:@id" is an attribute type.
      return name.charAt(name.lastIndexOf(':') + 1) == '@';
    } // isAttributeType

    /**
     * Compares alternatives by import precedence, priority, then position.
     */
    protected int compare(Expr a, Expr b) {
      int c = XSLTCHelper.getTemplateForPattern(a).getImportPrecedence()
        - XSLTCHelper.getTemplateForPattern(b).getImportPrecedence();
      if (c == 0) c = Double.compare(getPriority(a), getPriority(b));
      // On equal precedence and priority, the later template ranks higher, so after sorting it is
      // tested first.
      return c != 0 ? c : getPosition(a) - getPosition(b);
    } // compare

    /**
     * True when the kernel type alone decides the pattern: one step, no
     * predicates, not prefix:* nor processing-instruction('lit').
     */
    static boolean isWildcard(Expr pattern) {
      Step step = getSimpleStep(pattern);
      // prefix:* still needs a namespace check and processing-instruction('lit') needs a name
      // check, so neither is decided by its kernel type.
      return step != null && !isNamespaceTest(step)
        && !(step.getNodeKind() == TranslatorConstants.PROCESSING_INSTRUCTION && step.getLocalName() != null);
    } // isWildcard

    /**
     * The step of a relative one-step path without predicates, else null.
     */
    private static Step getSimpleStep(Expr pattern) {
      if (!(pattern instanceof PathExpr) || ((PathExpr)pattern).isAbsolute()
          || ((PathExpr)pattern).getFilterExpr() != null) return null;
      List steps = ((PathExpr)pattern).getSteps();
      return steps.size() == 1 && ((Step)steps.get(0)).getPredicates().isEmpty()
        ? (Step)steps.get(0) : null;
    } // getSimpleStep

    private static boolean isNamespaceTest(Step step) {
      return (step.getNodeKind() == TranslatorConstants.ELEMENT
              || step.getNodeKind() == TranslatorConstants.ATTRIBUTE)
        && step.getLocalName() == null && step.getNamespaceURI() != null;
    } // isNamespaceTest

    /**
     * Puts each match alternative into the group of its kernel type, adds
     * node() to the element, text, PI and comment groups and `*` (`@*`)
     * to the groups of element (attribute) names, and makes the test
     * sequences.
     */
    void processPatterns() {
      Map groups = new HashMap();
      for (Iterator iter = m_templates.iterator(); iter.hasNext();) {
        Expr pattern = ((Template)iter.next()).getPattern();
        // Templates without a match pattern are skipped.
        if (pattern != null) addAlternatives(pattern, groups);
      }
      // The node() group is copied into the element group before the names loop, so it also
      // reaches every named element group. The groups are created even if no other pattern targets
      // them.
      complete(groups, TranslatorConstants.ELEMENT, CHILD_NODES, true);
      complete(groups, TranslatorConstants.TEXT, CHILD_NODES, true);
      complete(groups, TranslatorConstants.PROCESSING_INSTRUCTION, CHILD_NODES, true);
      complete(groups, TranslatorConstants.COMMENT, CHILD_NODES, true);
      List names = m_compiler.getNamesIndex();
      for (int i = 0; i < names.size(); i++) {
        // With create false, only names that already have a group get * or @* added. Other names
        // fall back to the generic element or attribute group.
        complete(groups, TranslatorConstants.NTYPES + i, isAttributeType(TranslatorConstants.NTYPES + i)
                 ? TranslatorConstants.ATTRIBUTE : TranslatorConstants.ELEMENT, false);
      }
      // The names index is read after addAlternatives has registered this mode's names, so every
      // expanded type gets a slot.
      m_testSeq = new TestSeq[TranslatorConstants.NTYPES + names.size()];
      for (Iterator iter = groups.keySet().iterator(); iter.hasNext();) {
        Integer type = (Integer)iter.next();
        List patterns = (List)groups.get(type);
        Collections.sort(patterns, m_order);
        TestSeq testSeq = new TestSeq(patterns, type.intValue(), this);
        // The node() group has a negative type and cannot be indexed, so it is kept apart.
        if (type.intValue() == CHILD_NODES) m_childNodeTestSeq = testSeq;
        else m_testSeq[type.intValue()] = testSeq;
      }
    } // processPatterns

    /**
     * Reduces the test sequences.
     */
    void reduce() {
      TestSeq[] testSeqs = getTestSeq();
      for (int i = 0; i < testSeqs.length; i++) {
        if (testSeqs[i] != null) testSeqs[i].reduce();
      }
      if (m_childNodeTestSeq != null) m_childNodeTestSeq.reduce();
    } // reduce

    private void addAlternatives(Expr pattern, Map groups) {
      // Each branch of a union is grouped and ranked separately, and nested unions are flattened.
      if (pattern instanceof OperatorExpr && "|".equals(((OperatorExpr)pattern).getOperator())) {
        for (Iterator iter = pattern.getChildren().iterator(); iter.hasNext();) {
          addAlternatives((Expr)iter.next(), groups);
        }
        return;
      }
      int type = getKernelType(pattern);
      if (type != ROOT) getGroup(groups, type).add(pattern);
      else if (m_rootPattern == null || compare(pattern, m_rootPattern) > 0) {
        m_rootPattern = pattern;
      }
    } // addAlternatives

    /**
     * Whether the pattern or one of its alternatives is `/`.
     */
    public static boolean matchesRoot(Expr pattern) {
      if (pattern instanceof OperatorExpr && "|".equals(((OperatorExpr)pattern).getOperator())) {
        for (Iterator iter = pattern.getChildren().iterator(); iter.hasNext();) {
          if (matchesRoot((Expr)iter.next())) return true;
        }
      }
      return pattern instanceof PathExpr && ((PathExpr)pattern).isAbsolute() && ((PathExpr)pattern).getSteps().isEmpty();
    } // matchesRoot

    /**
     * The kernel type of an alternative, from its last step; names and
     * namespaces of name tests are registered with the compiler.
     */
    private int getKernelType(Expr pattern) {
      // Non-path patterns such as id() or key() count as having no steps.
      List steps = pattern instanceof PathExpr ? ((PathExpr)pattern).getSteps() : new ArrayList();
      if (steps.isEmpty()) { // `/`, id(), key()
        return matchesRoot(pattern) ? ROOT : CHILD_NODES;
      }
      Step step = (Step)steps.get(steps.size() - 1);
      int kind = step.getNodeKind();
      if (kind == TranslatorConstants.NODE) { // node(), @node()
        // @node() joins the attribute group. Other node() tests join the node() group.
        return step.getAxis() == TranslatorConstants.ATTRIBUTE ? TranslatorConstants.ATTRIBUTE : CHILD_NODES;
      }
      // text(), comment() and processing-instruction() tests, with or without a literal, are keyed
      // by their node kind.
      if (kind != TranslatorConstants.ELEMENT && kind != TranslatorConstants.ATTRIBUTE) return kind;
      String uri = step.getNamespaceURI();
      if (step.getLocalName() == null) { // * or prefix:*
        if (uri != null) m_compiler.registerNamespace(uri);
        return kind;
      }
      String name = (kind == TranslatorConstants.ATTRIBUTE ? "@" : "") + step.getLocalName();
      // The key is "local", "@local", "uri:local" or "uri:@local", and an empty URI counts as
      // none. The number returned is the kernel type.
      return m_compiler.registerName(uri == null || uri.length() == 0 ? name : uri + ":" + name);
    } // getKernelType

    private static List getGroup(Map groups, int type) {
      List group = (List)groups.get(new Integer(type));
      if (group == null) groups.put(new Integer(type), group = new ArrayList());
      return group;
    } // getGroup

    /**
     * Adds the patterns of group `from` to group `type`, made if create.
     */
    private static void complete(Map groups, int type, int from, boolean create) {
      List patterns = (List)groups.get(new Integer(from));
      // A group is only made when create is true. Otherwise patterns are added only to a group
      // that already exists.
      if (patterns != null && (create || groups.containsKey(new Integer(type)))) {
        getGroup(groups, type).addAll(patterns);
      }
    } // complete
} // class Mode
