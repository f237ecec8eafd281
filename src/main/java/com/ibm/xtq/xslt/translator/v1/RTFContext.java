package com.ibm.xtq.xslt.translator.v1;

import com.ibm.xtq.xslt.xylem.types.SAXEventsLibrary;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.StreamInstruction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A context that gathers the SAX events of a result tree.
 */
public class RTFContext extends TranslatorContext {
    protected List m_events = new ArrayList();

    protected RTFContext(Set constraints, String prefix) {
      super(constraints, prefix);
    } // RTFContext

    /**
     * Adds an instruction yielding SAX events (one event or a stream).
     */
    public void addSAXEvents(Instruction events) {
      m_events.add(events);
    } // addSAXEvents

    /**
     * One stream of all the events added, in order.
     */
    public Instruction getSAXEvents() {
      return new StreamInstruction(SAXEventsLibrary.getSAXEvent(), m_events);
    } // getSAXEvents
} // class RTFContext
