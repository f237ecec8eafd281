package com.ibm.xylem;

/** A Xylem program that does not type check. */
public class TypeCheckException extends Exception {
    public TypeCheckException(String message) {
        super(message);
    }
}
