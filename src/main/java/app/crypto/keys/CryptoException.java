/*
 * Checked exception that carries an integer error code and a message alongside the standard cause
 * chain. Each constructor derives the code differently: the caller passes it, it is zero for a
 * message-only error, or it is taken from the wrapped cause. RsaAesEncryptor uses codes 1, 3 and 4
 * for null streams, missing files and unreadable files.
 */
package app.crypto.keys;

import javax.crypto.BadPaddingException;

/**
 * The Class CryptoException.
 */
public class CryptoException extends Exception {

	/** The error code. */
	int errorCode;
	
	/** The error message. */
	String errorMessage;

	/**
	 * Gets the error code.
	 *
	 * @return the errorCode
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Instantiates a new encryption exception.
	 *
	 * @param errorCode the error code
	 * @param errorMessage the error message
	 */
	public CryptoException(int errorCode, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	/**
	 * Instantiates a new encryption exception.
	 *
	 * @param errorCode the error code
	 * @param e the cause
	 */
	public CryptoException(int errorCode, Exception e) {
		super(e);
		this.errorCode = errorCode;
		// The message mirrors the cause's own message, so it is null when the cause was built
		// without one.
		this.errorMessage = e.getMessage();
	}

	/**
	 * Instantiates a new encryption exception.
	 *
	 * @param e the cause
	 */
	public CryptoException(Exception e) {
		super(e);
		// A BadPaddingException always maps to code 5; every other wrapped cause takes its code
		// from its hash code.
		this.errorCode = (e instanceof BadPaddingException) ? 5 : e.hashCode();
		this.errorMessage = e.getMessage();
	}

	/**
	 * Sets the error code.
	 *
	 * @param errorCode the errorCode to set
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Instantiates a new encryption exception.
	 *
	 * @param errorMessage the error message
	 */
	public CryptoException(String errorMessage) {
		super(errorMessage);
		// Zero marks an error raised with a message only, such as the invalid-parameter and
		// not-initialized cases in RsaAesEncryptor.
		this.errorCode = 0;
		this.errorMessage = errorMessage;
	}

	/**
	 * Gets the error message.
	 *
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Sets the error message.
	 *
	 * @param errorMessage the errorMessage to set
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
