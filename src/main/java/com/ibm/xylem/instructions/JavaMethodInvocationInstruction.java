package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
/** A call of a Java method on a target object, with its result type. */
public class JavaMethodInvocationInstruction extends Instruction {
    public JavaMethodInvocationInstruction(String method, Instruction target, Instruction[] arguments, Type type) {
        super(new Object[] { method, target, arguments, type });
    }
}
