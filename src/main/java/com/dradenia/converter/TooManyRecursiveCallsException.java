package com.dradenia.converter;

/**
 * Exception thrown when a recursive algorithm makes too many recursive calls
 */

public class TooManyRecursiveCallsException extends RuntimeException {
  /**
   * Unchecked, so recursive code can throw it without declaring it. The fixed serial version keeps
   * serialized instances compatible while the class fields stay unchanged.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Instantiates a new TooManyRecursiveCallsException
   */
  public TooManyRecursiveCallsException() {
    super();
  }

  /**
   * Instantiates a new TooManyRecursiveCallsException
   * @param detailMessage
   * @param throwable
   */
  public TooManyRecursiveCallsException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  /**
   * Instantiates a new TooManyRecursiveCallsException
   * @param detailMessage
   */
  public TooManyRecursiveCallsException(String detailMessage) {
    super(detailMessage);
  }

  /**
   * Instantiates a new TooManyRecursiveCallsException
   * @param throwable
   */
  public TooManyRecursiveCallsException(Throwable throwable) {
    super(throwable);
  }

}
