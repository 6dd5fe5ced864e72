/*
 * Unchecked wrapper that reuses its cause's message, so a null cause throws NullPointerException.
 */
package es.cylevel.odoocrm.odooxmlrpc;

/**
 * Error of an XML-RPC call: the server's fault, or a failure to reach or read the server.
 * Unchecked, so callers only catch it where they show the error.
 */
public class XMLRPCException extends RuntimeException {

    public XMLRPCException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
