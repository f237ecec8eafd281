package com.ibm.xtq.xslt.drivers;

import com.ibm.xtq.xslt.parser.XSLTParser;
import com.ibm.xylem.Module;
import com.ibm.xylem.ModuleSignature;

import java.util.ArrayList;
import java.util.List;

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
    protected List m_namesIndex = new ArrayList();
    protected List m_namespaceIndex = new ArrayList();
    protected boolean m_xhtmlCompatability = false;
    protected boolean m_serializationTrace = false;
    protected String m_functorParamLocalName;
    protected ModuleSignature m_functorParamSignature;

    public static void main(String[] args) {
      throw new UnsupportedOperationException("XSLTCompiler.main");
    } // main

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
      throw new UnsupportedOperationException("XSLTCompiler.getRuntimeLibrary");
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
} // class XSLTCompiler
