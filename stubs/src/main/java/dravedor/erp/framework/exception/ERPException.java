/*
 * Stand-in for the Dravedor ERP framework's runtime exception.
 */
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ERPException(String message) {
		super(message);
	}

	public ERPException(String message, Throwable cause) {
		super(message, cause);
	}

	public ERPException(ERPExceptionType type, String message, Throwable cause) {
		super(message, cause);
	}
}
