package com.elrora.data;

/**
 * Checked exception, so methods throwing it must declare it; the class is final.
 */
public final class NewVersionCodeException extends Exception {
    private static final long serialVersionUID = -3305839180028650987L;

    /**
     * Constructs a {@code NewVersionCodeException} with no detail message.
     */
    public NewVersionCodeException() {
    }

    /**
     * Constructs a {@code NewVersionCodeException} with the specified detail
     * message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public NewVersionCodeException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * With only a cause, the detail message becomes the cause's toString(), or null if the cause
     * is null.
     */
    public NewVersionCodeException(Throwable throwable) {
        super(throwable);
    }

    public NewVersionCodeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
