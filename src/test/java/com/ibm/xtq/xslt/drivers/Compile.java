package com.ibm.xtq.xslt.drivers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the compiler as its command line does, on stylesheets that a test writes.
 */
public class Compile {
    public File m_dir;
    public int m_status;
    public String m_err;

    public Compile() throws Exception {
      // Each Compile gets its own new temporary directory, so tests can reuse file names. Nothing
      // here deletes the directory.
      m_dir = Files.createTempDirectory("xtq").toFile();
    } // Compile

    /**
     * Writes a stylesheet: the body goes inside xsl:stylesheet.
     */
    public File write(String name, String body) throws Exception {
      File file = new File(m_dir, name);
      String text = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + body + "</xsl:stylesheet>";
      Files.write(file.toPath(), text.getBytes("UTF-8"));
      return file;
    } // write

    /**
     * Compiles the file with the flags; returns the written module's text, or null.
     */
    public String run(File file, String... flags) throws Exception {
      List args = new ArrayList(Arrays.asList(flags));
      // The output option goes first and the stylesheet last, with the caller's flags between
      // them.
      args.add(0, "-d");
      args.add(1, m_dir.getPath());
      args.add(file.getPath());
      PrintStream err = System.err;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Compiler messages go to m_err. System.err is restored in finally, even when the run
      // throws.
      System.setErr(new PrintStream(bytes, true));
      try {
        m_status = XSLTCompiler.run((String[])args.toArray(new String[0]));
      } finally {
        System.setErr(err);
      }
      m_err = bytes.toString();
      // The module is the stylesheet name with its last extension replaced: keys.xsl gives
      // keys.xylem. The tests take null as a sign that compiling failed.
      return read(file.getName().replaceFirst("\\.[^.]*$", "") + ".xylem");
    } // run

    public String read(String name) throws Exception {
      File file = new File(m_dir, name);
      // Returns null when no such file was written.
      return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
    } // read
} // class Compile
