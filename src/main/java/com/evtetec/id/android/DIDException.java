/*
 * Unchecked SDK exception whose message holds a message id, ERROR_INTERNAL by default or the
 * string for a result code. getLocalizedMessage turns that id into localized text through
 * DIDErrorStrings.
 */
package com.evtetec.id.android;

public class DIDException extends RuntimeException {
    static final long serialVersionUID = 1L;

    public DIDException() {
        super(DIDErrorStrings.DEFAULT_ERROR);
    }

    public DIDException(String message) {
        super(message);
    }

    public DIDException(int resultCode) {
        super(DIDWebUtils.getResultCodeStr(resultCode));
    }

    public DIDException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public DIDException(Throwable throwable) {
        super(throwable);
    }

    @Override
    public String getLocalizedMessage() {
        return DIDErrorStrings.getString(getMessage());
    }
}
