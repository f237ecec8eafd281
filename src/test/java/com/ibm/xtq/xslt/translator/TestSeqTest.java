/*
 * Builds a Mode from the templates of a parsed stylesheet and checks how Mode sorts patterns into
 * one TestSeq per node type, and what reduce leaves in each. Templates are added in document
 * order, and list t keeps that same order so that the sequences can be compared with it.
 */
package com.ibm.xtq.xslt.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.nodes.Template;
import com.ibm.xtq.ast.nodes.XTQProgram;
import com.ibm.xtq.xslt.drivers.XSLTCompiler;
import com.ibm.xtq.xslt.parser.XSLTParser;
import com.ibm.xtq.xslt.translator.v1.TranslatorConstants;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The order of a mode's patterns and TestSeq.reduce.
 */
public class TestSeqTest {
    @Test
    public void orderAndReduce() throws Exception {
      File file = File.createTempFile("testseq", ".xsl");
      file.deleteOnExit();
      FileWriter out = new FileWriter(file);
      // The five templates are t0 *, t1 item[1], t2 item, t3 item with priority -1, and t4 *.
      // Their default priorities come out as 0.5 for item[1], 0 for item and -0.5 for *.
      out.write("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='*'/><xsl:template match='item[1]'/><xsl:template match='item'/>"
                + "<xsl:template match='item' priority='-1'/><xsl:template match='*'/></xsl:stylesheet>");
      out.close();
      XTQProgram program = new XSLTParser().parse(file);
      Mode mode = new Mode(new XSLTCompiler());
      List t = new ArrayList();
      for (int i = 0; i < program.jjtGetNumChildren(); i++) {
        if (program.jjtGetChild(i) instanceof Template) {
          t.add(program.jjtGetChild(i));
          mode.addTemplate((Template)program.jjtGetChild(i));
        }
      }
      TestSeq[] seqs = mode.getTestSeq();
      // The slot at index NTYPES holds the item patterns followed by the element wildcards.
      assertEquals(TranslatorConstants.NTYPES + 1, seqs.length);
      TestSeq items = seqs[TranslatorConstants.NTYPES];
      // Patterns are ordered by priority, highest first, and among equal priorities the later
      // template comes first: item[1] at 0.5, item at 0, then t4 before t0 at -0.5, and last item
      // at -1.
      assertEquals(Arrays.asList(new Object[] { t.get(1), t.get(2), t.get(4), t.get(0), t.get(3) }),
                   templates(items));
      // The sequence takes its priority from its first pattern, item[1], and the expected position
      // 1 equals that template's index in t.
      assertEquals(0.5, items.getPriority(), 0);
      assertEquals(1, items.getPosition());
      // After reduce, item[1] stays as a test because of its predicate. The plain item always
      // matches, so it becomes the default, and the patterns after it are dropped.
      items.reduce();
      assertEquals(Arrays.asList(new Object[] { ((Template)t.get(1)).getPattern() }), items.getPatterns());
      assertSame(t.get(2), items.getDefault());
      TestSeq elements = seqs[TranslatorConstants.ELEMENT];
      // The element sequence holds only the two wildcards; t4, which comes first and has no
      // condition, becomes the default with no patterns left, so the priority is -0.5.
      elements.reduce();
      assertEquals(0, elements.getPatterns().size());
      assertSame(t.get(4), elements.getDefault());
      assertEquals(-0.5, elements.getPriority(), 0);
    } // orderAndReduce

    /**
     * Reads _origPatterns, the order as it was before reduce, and maps each pattern back to its
     * template.
     */
    private static List templates(TestSeq seq) {
      List result = new ArrayList();
      for (int i = 0; i < seq._origPatterns.size(); i++) {
        result.add(XSLTCHelper.getTemplateForPattern((Expr)seq._origPatterns.get(i)));
      }
      return result;
    } // templates
} // class TestSeqTest
