/*
 * Stand-in for the Dravedor ERP framework's exception types.
 */
package dravedor.erp.framework.exception;

public enum ERPExceptionType {
	ERROR
}
