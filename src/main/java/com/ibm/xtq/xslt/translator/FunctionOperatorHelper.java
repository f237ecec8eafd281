/*
 * Builds six module functions, one per XPath comparison operator, that look at the run-time types
 * of both operands and then compare them. For each operator, generateFunctions makes a two-level
 * type match: the outer case binds a as x by its type, the inner case binds b as y, and compare
 * picks the instruction for each of the 25 type pairs. Node-set comparisons are sent to functions
 * of the xslt1 module, with the node-set passed first. Strings, numbers and booleans are compared
 * inline by comparePrimitive, which callers can also use directly when both types are known.
 */
package com.ibm.xtq.xslt.translator;

import com.ibm.xtq.xslt.xylem.instructions.CoerceInstruction;
import com.ibm.xtq.xslt.xylem.instructions.NodeSetInstruction;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xtq.xslt.xylem.types.SAXEventsLibrary;
import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.instructions.DeepEqualityInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.ModuleFunctionCallInstruction;
import com.ibm.xylem.instructions.NotInstruction;
import com.ibm.xylem.instructions.NumericalComparisonInstruction;
import com.ibm.xylem.instructions.PrimitiveEqualityInstruction;
import com.ibm.xylem.instructions.TypeMatchInstruction;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DoubleType;

import java.util.Arrays;

/**
 * The functions that compare operands whose types are known only at
 * run time, one per comparison operator, by the rules of XPath 1.0 3.4.
 * Operators are NumericalComparisonInstruction's codes.
 */
public class FunctionOperatorHelper {
    /**
     * The index of each operator is its code, and s_names at the same index gives the function
     * suffix; this order makes 5 - op the mirror of op, e.g. < (0) and > (5), <= (1) and >= (4).
     */
    private static final String[] s_operators = { "<", "<=", "=", "!=", ">=", ">" };
    private static final String[] s_names = { "lt", "le", "eq", "ne", "ge", "gt" };
    private static final Type BOOL = BooleanType.s_booleanType;
    private static final Type DBL = DoubleType.s_doubleType;
    /** The runtime types of values: node-sets first, then the primitives. */
    private static final Type[] s_types = { CursorType.s_cursorType,
      SAXEventsLibrary.getSAXEventStream(), CharType.s_charType.getStreamType(), DBL, BOOL };

    /**
     * The code of an XPath comparison operator, or -1.
     */
    public static int getOperator(String op) {
      // An unknown operator string such as "<>" gives -1, and getFunctionName would throw
      // ArrayIndexOutOfBoundsException for it.
      return Arrays.asList(s_operators).indexOf(op);
    } // getOperator

    public static String getFunctionName(int op) {
      // For example, code 2 ("=") gives "$xsltc-compare$eq".
      return "$xsltc-compare$" + s_names[op];
    } // getFunctionName

    /**
     * Adds the comparison functions, each of two untyped arguments a, b.
     */
    public static void generateFunctions(Module module) {
      for (int op = 0; op < s_names.length; op++) {
        TypeMatchInstruction.Match[] outer = new TypeMatchInstruction.Match[s_types.length];
        for (int i = 0; i < s_types.length; i++) {
          TypeMatchInstruction.Match[] inner = new TypeMatchInstruction.Match[s_types.length];
          for (int j = 0; j < s_types.length; j++) {
            inner[j] = new TypeMatchInstruction.Match(s_types[j], "y", compare(i, j, op));
          }
          // The outer case binds a as x and then matches on b; a value of no type in s_types
          // reaches shouldNeverReach.
          outer[i] = new TypeMatchInstruction.Match
            (s_types[i], "x", new TypeMatchInstruction(new IdentifierInstruction("b"), inner,
                                                        Instruction.shouldNeverReach(BOOL)));
        }
        module.addFunction
          (new Function(getFunctionName(op), new Binding[] { new Binding("a"), new Binding("b") },
                        new TypeMatchInstruction(new IdentifierInstruction("a"), outer,
                                                 Instruction.shouldNeverReach(BOOL))), false);
      }
    } // generateFunctions

    /**
     * x, of the i-th type in s_types, op y, of the j-th.
     */
    private static Instruction compare(int i, int j, int op) {
      // Result trees (type 1) are read as node-sets through node, so both node-set kinds share the
      // cases below.
      Instruction x = node(i, "x"), y = node(j, "y");
      if (i < 2 && j < 2) return runtime("compare-nodesets", x, y, op);
      if (i >= 2 && j >= 2) return comparePrimitive(x, s_types[i], y, s_types[j], op);
      // Both-primitive pairs were handled above, so this is a boolean against a node-set; the
      // node-set is coerced to boolean and two booleans are compared.
      if (i == 4 || j == 4) {
        return comparePrimitive(i < 2 ? new CoerceInstruction(x, BOOL) : x, BOOL,
                                j < 2 ? new CoerceInstruction(y, BOOL) : y, BOOL, op);
      }
      // What is left is one node-set against a string (index 2) or a number (3). The node-set
      // always goes first, so when it was the right operand the operator is mirrored: "3 < $ns"
      // becomes $ns > 3, with code 5 - 0 = 5. = and != are symmetric and are kept as they are.
      boolean left = i < 2;
      return runtime((left ? j : i) == 2 ? "compare-nodeset-string" : "compare-nodeset-number",
                     left ? x : y, left ? y : x,
                     left || op == NumericalComparisonInstruction.EQ || op == NumericalComparisonInstruction.NE
                     ? op : 5 - op);
    } // compare

    /**
     * The value bound to name, a result tree as a node-set.
     */
    private static Instruction node(int type, String name) {
      Instruction id = new IdentifierInstruction(name);
      // Only type 1, a result tree, needs the node-set wrapper.
      return type == 1 ? new NodeSetInstruction(id) : id;
    } // node

    private static Instruction runtime(String function, Instruction nodes, Instruction other, int op) {
      // The operator code is passed to the runtime function as an integer literal in the third
      // argument.
      return new ModuleFunctionCallInstruction
        ("xslt1", function, new Instruction[] { nodes, other, LiteralInstruction.integerLiteral(op) });
    } // runtime

    /**
     * Compares two strings, numbers or booleans of the given types.
     */
    public static Instruction comparePrimitive(Instruction a, Type ta, Instruction b, Type tb, int op) {
      // Equality tests booleans first, then numbers, and otherwise compares the values as strings.
      if (op == NumericalComparisonInstruction.EQ || op == NumericalComparisonInstruction.NE) {
        Instruction equal;
        if (ta.equals(BOOL) || tb.equals(BOOL)) {
          equal = new PrimitiveEqualityInstruction(coerce(a, ta, BOOL), coerce(b, tb, BOOL));
        } else if (ta.equals(DBL) || tb.equals(DBL)) {
          // This returns directly because the numeric comparison takes op itself, so != needs no
          // NotInstruction here.
          return new NumericalComparisonInstruction(coerce(a, ta, DBL), coerce(b, tb, DBL), op);
        } else {
          equal = new DeepEqualityInstruction(a, b);
        }
        return op == NumericalComparisonInstruction.NE ? new NotInstruction(equal) : equal;
      }
      // The operators <, <=, >= and > always compare doubles, so two strings are converted to
      // numbers.
      return new NumericalComparisonInstruction(coerce(a, ta, DBL), coerce(b, tb, DBL), op);
    } // comparePrimitive

    private static Instruction coerce(Instruction value, Type from, Type to) {
      // No coercion is added when the value already has the target type.
      return from.equals(to) ? value : new CoerceInstruction(value, to);
    } // coerce
} // class FunctionOperatorHelper
