/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package es.cylevel.odoocrm.exceptions;

/**
 * The server answered a custom method with {"error": text}; the text is the message.
 */
public class ErrorResponseOdooException extends Exception {

    public ErrorResponseOdooException(String message) {
        super(message);
    }
}
