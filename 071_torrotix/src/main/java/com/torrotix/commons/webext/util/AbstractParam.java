package com.torrotix.commons.webext.util;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * A REST parameter resolved from its string form on first getValue(). Any failure surfaces there
 * as a WebApplicationException whose cause is the failure: the response of one thrown by parse is
 * kept, any other failure answers 404.
 */
public abstract class AbstractParam<T> {
    private final String param;
    private T value;
    private boolean parsed;

    public AbstractParam(T value) {
        this.param = null;
        this.value = value;
        this.parsed = true;
    }

    public AbstractParam(String param) throws WebApplicationException {
        this.param = param;
    }

    protected abstract T parse(String param) throws Throwable;

    public T getValue() throws WebApplicationException {
        if (!parsed) {
            try {
                value = parse(param);
            }
            catch (WebApplicationException e) {
                throw new WebApplicationException(e, e.getResponse());
            }
            catch (Throwable t) {
                throw new WebApplicationException(t, Response.Status.NOT_FOUND);
            }
            parsed = true;
        }
        return value;
    }
}
