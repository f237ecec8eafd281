/*
 * Tests the Xylem layer without any stylesheet: the function table of Module (adding, replacing,
 * renaming), Function.typeCheckReduced on hand-built bodies, and the text Module.dump writes.
 * Bodies are built from literal, let, identifier and stream instructions. A let name may be an
 * Integer or a String, and an identifier refers to either kind.
 */
package com.ibm.xylem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.IntType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

import org.junit.Test;

public class XylemTest {

    /**
     * The function has no parameters and its body is the integer literal 1; the tests use it only
     * for its identity and name.
     */
    private static Function function(String name) {
        return new Function(name, new Binding[0], LiteralInstruction.integerLiteral(1));
    }

    @Test
    public void moduleAddsReplacesAndRenames() {
        Module module = new Module("m", null, null);
        Function a = function("a");
        module.addFunction(a);
        try {
            // The one-argument addFunction rejects a name already present and keeps the first
            // function.
            module.addFunction(function("a"));
            fail("added a name twice");
        } catch (IllegalArgumentException expected) { }
        assertSame(a, module.getFunction("a"));

        Function a2 = function("a");
        // With false, the existing entry under a is replaced instead of rejected.
        module.addFunction(a2, false);
        assertSame(a2, module.getFunction("a"));

        Function b = function("b");
        module.addFunction(b);
        // Renaming onto a name already taken replaces that entry, and b no longer resolves.
        module.renameFunction(b, "a");
        assertSame(b, module.getFunction("a"));
        assertNull(module.getFunction("b"));
    } // moduleAddsReplacesAndRenames

    @Test
    public void typeCheckFindsBoundNamesAndIntegerLets() throws TypeCheckException {
        // doctypeForXML's body as XSLTTranslator.setupOutput builds it
        Function doctype = new Function("doctypeForXML", new Binding[] { new Binding("tag") },
            new LetInstruction(new Integer(2), new StreamInstruction("<!DOCTYPE "),
                new LetInstruction(new Integer(3), new StreamInstruction(" SYSTEM \"a.dtd\">"),
                    new StreamInstruction(CharType.s_charType, new Instruction[] {
                        new IdentifierInstruction(new Integer(2)),
                        new IdentifierInstruction("tag"),
                        new IdentifierInstruction(new Integer(3)) }))));
        // The test passes as long as no TypeCheckException escapes: the Integer-named lets 2 and 3
        // and the parameter tag all resolve inside the stream.
        doctype.typeCheckReduced(null, new LinkedList());
    }

    @Test
    public void typeCheckRejectsUnboundName() {
        // A let's name is in scope only in its body, not in its own value, so the y in the value
        // is unbound.
        Function f = new Function("f", new Binding[] { new Binding("x") },
            new LetInstruction("y", new IdentifierInstruction("y"), new IdentifierInstruction("x")));
        try {
            f.typeCheckReduced(null, new LinkedList());
            fail("a let's name is not bound in its value");
        } catch (TypeCheckException e) {
            // The message text is compared exactly.
            assertEquals("unbound identifier y", e.getMessage());
        }
    }

    @Test
    public void dumpsModule() {
        Module module = new Module("m", null, new ModuleSignature("m"));
        // a name is written as its binding writes it; the name null apart from no name
        Function f = new Function("f", new Binding[] { new Binding("x", IntType.s_intType), new Binding("\u00e9") },
            new LetInstruction("null", LiteralInstruction.charLiteral('\u00ff'),
                new StreamInstruction(CharType.s_charType, new IdentifierInstruction("\u00e9"))));
        // The memoize and forced settings show up as trailing words on the header line, and the
        // comment is written on its own line after a semicolon.
        f.setMemoizeResult(true);
        f.setComment("From line 3");
        module.addFunction(f);
        module.forceFunctionGeneration(f);
        StringWriter out = new StringWriter();
        module.dump(new PrintWriter(out));
        // Non-ASCII characters are written as backslash-u escapes in both names and char literals.
        // A typed parameter is written as name : type, and each nesting level indents by two
        // spaces.
        assertEquals("module m\n\nfunction f (x : int, \"\\u00e9\") memoized forced\n; From line 3\n"
                     + "  (let \"null\"\n    '\\u00ff'\n    (stream char\n      \"\\u00e9\"))\n", out.toString());
    } // dumpsModule

} // class XylemTest
