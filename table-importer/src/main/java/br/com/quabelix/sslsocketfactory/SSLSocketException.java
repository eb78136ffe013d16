package br.com.quabelix.sslsocketfactory;

/**
 * A classe <i>SSLSocketException</i> é uma classe excessão para erros do
 * socket.
 * 
 * @see RuntimeException
 */
public class SSLSocketException extends RuntimeException {

	/** serialVersionUID. */
	private static final long serialVersionUID = 8773428637636922396L;

	/**
	 * Construtor.
	 * 
	 * @param exRef {@link Exception}
	 */
	public SSLSocketException(Exception exRef) {
		// Keeps the original exception as cause; message becomes its toString(), or null when
		// null.
		super(exRef);
	}

}
