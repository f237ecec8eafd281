package com.ibm.xylem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An instruction of the Xylem intermediate language. Each instruction keeps
 * its parts (sub-instructions, arrays of them, names, types, literal values,
 * numbers, bindings) in constructor order; this class dumps, copies and
 * scope-checks any instruction from its parts alone.
 */
public abstract class Instruction implements Cloneable {

    /** The parts in constructor order; a List is kept as an Instruction[]. */
    protected Object[] m_parts;

    /**
     * Shared empty result of subs for parts with no sub-instructions; nothing writes to it, so one
     * instance serves every caller.
     */
    private static final Instruction[] s_none = new Instruction[0];

    protected Instruction(Object[] parts) {
        for (int i = 0; i < parts.length; i++) {
            // Converts List parts in the caller's own array, which then becomes m_parts.
            // Afterwards every sub-instruction part is an Instruction or an Instruction[], the
            // only two forms that subs, dump and the copy look for.
            if (parts[i] instanceof List) {
                // A list holding anything but instructions makes toArray throw ArrayStoreException
                // here.
                parts[i] = ((List) parts[i]).toArray(new Instruction[0]);
            }
        }
        m_parts = parts;
    } // Instruction

    /** Returns an instruction of the given type that fails if it is ever run. */
    public static Instruction shouldNeverReach(Type type) {
        return new ShouldNeverReach(type);
    }

    /** The instruction that must never be run. */
    private static class ShouldNeverReach extends Instruction {
        ShouldNeverReach(Type type) { super(new Object[] { type }); }
    }

    /**
     * Returns a deep copy: a fresh tree of instructions sharing the names,
     * types and values.
     */
    public Instruction cloneWithoutTypeInformation() {
        Instruction copy;
        try {
            // Object.clone copies fields shallowly, so the copy starts out sharing m_parts with
            // this instruction.
            copy = (Instruction) clone();
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so this branch is not reached through it.
            throw new IllegalStateException(e.toString());
        }
        // Without a fresh array, the loop below would write the copied children into this
        // instruction's own parts.
        copy.m_parts = m_parts.clone();
        for (int i = 0; i < m_parts.length; i++) {
            Object part = m_parts[i];
            if (part instanceof Instruction) {
                copy.m_parts[i] = ((Instruction) part).cloneWithoutTypeInformation();
            } else if (part instanceof Instruction[]) {
                // The array is cloned before its items are replaced, so the original keeps its own
                // children; null items stay null.
                Instruction[] items = ((Instruction[]) part).clone();
                for (int j = 0; j < items.length; j++) {
                    if (items[j] != null) items[j] = items[j].cloneWithoutTypeInformation();
                }
                copy.m_parts[i] = items;
            }
        }
        return copy;
    } // cloneWithoutTypeInformation

    /**
     * The names that part number <code>part</code> binds in its own
     * sub-instructions, or null; binders override this.
     */
    protected Object[] boundIn(int part) {
        return null;
    }

    /**
     * Checks that every identifier below is bound, by a name of
     * <code>bound</code> or by an enclosing binder.
     */
    public void checkScope(Set bound) throws TypeCheckException {
        for (int i = 0; i < m_parts.length; i++) {
            // Names bound by a part reach only that part's sub-instructions, not the sibling
            // parts. The caller's set is copied, never changed, so a binder's names go out of
            // scope once the part is done.
            Set inner = bound;
            Object[] names = boundIn(i);
            if (names != null) {
                inner = new HashSet(bound);
                inner.addAll(Arrays.asList(names));
            }
            // Names, types and values yield no subs and are skipped.
            Instruction[] subs = subs(m_parts[i]);
            for (int j = 0; j < subs.length; j++) {
                if (subs[j] != null) subs[j].checkScope(inner);
            }
        }
    } // checkScope

    /** The dump of a leaf written bare, or null for the (kind ...) form. */
    protected String atom() {
        return null;
    }

    /**
     * Appends the dump: <code>(kind part ...)</code>, non-instruction parts
     * inline, each sub-instruction on its own line, indented two more spaces.
     */
    public void dump(StringBuffer out, int indent) {
        String atom = atom();
        if (atom != null) {
            out.append(atom);
            return;
        }
        // All inline parts come first, then the sub-instructions, whatever their order in m_parts.
        // For example, the parts ("x", sub, 3) dump as (kind x 3, followed by sub on the next
        // line.
        out.append('(').append(kind());
        for (int i = 0; i < m_parts.length; i++) {
            Object part = m_parts[i];
            if (!(part instanceof Instruction || part instanceof Instruction[])) {
                out.append(' ').append(word(part));
            }
        }
        for (int i = 0; i < m_parts.length; i++) {
            Instruction[] subs = subs(m_parts[i]);
            for (int j = 0; j < subs.length; j++) {
                out.append('\n');
                for (int k = 0; k < indent + 2; k++) out.append(' ');
                // A null item is printed as null, so the positions of the other items in an array
                // stay visible.
                if (subs[j] == null) out.append("null");
                else subs[j].dump(out, indent + 2);
            }
        }
        out.append(')');
    } // dump

    public String toString() {
        StringBuffer out = new StringBuffer();
        dump(out, 0);
        return out.toString();
    }

    /** The class name less "Instruction", lower case with hyphens. */
    private String kind() {
        // For example, ForEachInstruction becomes for-each and ShouldNeverReach becomes
        // should-never-reach.
        String name = getClass().getSimpleName();
        if (name.endsWith("Instruction")) {
            name = name.substring(0, name.length() - "Instruction".length());
        }
        StringBuffer kind = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // No hyphen is put inside a run of capitals, so XPath becomes xpath.
            if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(name.charAt(i - 1))) {
                kind.append('-');
            }
            kind.append(Character.toLowerCase(c));
        }
        return kind.toString();
    } // kind

    private static Instruction[] subs(Object part) {
        if (part instanceof Instruction) return new Instruction[] { (Instruction) part };
        return part instanceof Instruction[] ? (Instruction[]) part : s_none;
    }

    /**
     * Writes a non-instruction part: an array as [a, b]; a String bare when
     * it is printable ASCII without blanks, parentheses, quotes or
     * backslashes, else quoted, as is the String "null", which so reads
     * apart from no part.
     */
    protected static String word(Object part) {
        // Arrays nest: {"a", {"b", 3}} is written as [a, [b, 3]].
        if (part instanceof Object[]) {
            Object[] items = (Object[]) part;
            StringBuffer out = new StringBuffer("[");
            for (int i = 0; i < items.length; i++) {
                out.append(i > 0 ? ", " : "").append(word(items[i]));
            }
            return out.append(']').toString();
        }
        String text = String.valueOf(part);
        // The character class excludes blank, the double quote, the apostrophe, parentheses,
        // backslash and all non-ASCII. So k is written bare, while "a b" and "it's" are quoted. A
        // non-String part is never quoted, so the Integer 3 and the String "3" are both written as
        // 3.
        return part instanceof String && (!text.matches("[!#-&*-\\[\\]-~]+") || text.equals("null"))
            ? quote(text, '"') : text;
    } // word

    /** Java-quotes a text with the given quote character. */
    protected static String quote(String text, char q) {
        StringBuffer out = new StringBuffer().append(q);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == q || c == '\\') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else if (c == '\t') out.append("\\t");
            else if (c == '\r') out.append("\\r");
            else if (c < ' ' || c > '~') out.append(String.format("\\u%04x", Integer.valueOf(c)));
            else out.append(c);
        }
        return out.append(q).toString();
    } // quote

} // class Instruction
