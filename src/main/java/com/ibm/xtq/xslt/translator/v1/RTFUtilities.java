/*
 * Wraps a body in the bindings it needs to run once per node of a cursor.
 */
package com.ibm.xtq.xslt.translator.v1;

import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.ForEachInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LengthInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;

/**
 * Utilities for compiling result trees.
 */
public class RTFUtilities {
    /**
     * For each node of the cursor, the body with __current__,
     * __contextposition__, __contextlast__ and __currentTemplRule__ bound.
     */
    public static Instruction createContextForEach(Instruction cursor, Instruction body,
                                                   int currentTemplRule) {
      // The cursor is bound once to __nodes__, so the length and the loop both read the same
      // value. __contextlast__ is set outside the loop, so for a three-node cursor each of the
      // three body runs sees 3. __current__, __contextposition__ and the literal
      // __currentTemplRule__ are bound anew on each run.
      return new LetInstruction
        ("__nodes__", cursor,
         new LetInstruction
           ("__contextlast__", new LengthInstruction(new IdentifierInstruction("__nodes__")),
            new ForEachInstruction
              (new IdentifierInstruction("__nodes__"), "__current__", "__contextposition__",
               new LetInstruction("__currentTemplRule__",
                                  LiteralInstruction.integerLiteral(currentTemplRule), body),
               CursorType.s_cursorType)));
    } // createContextForEach
} // class RTFUtilities
