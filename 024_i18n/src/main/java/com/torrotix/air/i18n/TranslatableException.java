package com.torrotix.air.i18n;

/**
 * An unchecked exception whose message is a translation key with %1 / %s arguments; the message
 * is translated for the current locale when the exception is made.
 */
public class TranslatableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TranslatableException(String key, Object... arguments) {
        super(TranslateUtil.i18n(key, arguments));
    }

    public TranslatableException(String key, Throwable cause, Object... arguments) {
        super(TranslateUtil.i18n(key, arguments), cause);
    }
}
