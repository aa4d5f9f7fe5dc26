/*
 * Unchecked exception for this library; each constructor just forwards its message and/or cause to
 * `RuntimeException`.
 */
package com.valrofen.tgv.lib;

public class TGVRuntimeException extends RuntimeException {

    public TGVRuntimeException() { }
    public TGVRuntimeException(String s) { super(s); }
    public TGVRuntimeException(String s, Throwable t) { super(s, t); }
    public TGVRuntimeException(Throwable t) { super(t); }
}
