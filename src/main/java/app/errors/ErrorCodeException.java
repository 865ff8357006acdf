/*
 * Checked exception pairing a wrapped cause with a public, immutable integer error code.
 */
package app.errors;

/**
 * 带错误码的异常
 */
public final class ErrorCodeException extends Exception {

  /** 表示错误码 */
  public final int errorCode;

  public ErrorCodeException(int code, Exception cause) {
    super(cause);
    this.errorCode = code;
  }
}
