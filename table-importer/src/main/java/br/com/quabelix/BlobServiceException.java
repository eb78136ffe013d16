/*
 * Unchecked exception built from either a message or an IOException cause, letting I/O failures
 * propagate without checked-exception declarations.
 */
package br.com.quabelix;

import java.io.IOException;

public class BlobServiceException extends RuntimeException {
    private static final long serialVersionUID = 4991296051321998922L;

    public BlobServiceException(String msg) {
        super(msg);
    }

    public BlobServiceException(IOException ioex) {
        super(ioex);
    }
}
