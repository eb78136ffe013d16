/*
 * Unchecked exception that carries either a plain message or a wrapped IOException as its cause,
 * so callers need not declare it.
 */
package br.com.quabelix;

import java.io.IOException;

public class AuthException extends RuntimeException {
    private static final long serialVersionUID = 6079279434963636970L;

    public AuthException(String msg) {
        super(msg);
    }

    public AuthException(IOException ioex) {
        super(ioex);
    }
}
