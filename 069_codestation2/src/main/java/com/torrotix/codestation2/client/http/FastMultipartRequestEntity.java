package com.torrotix.codestation2.client.http;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * The multipart entity of a {@link BasicPostRequest}, passed to the client as it is.
 */
public class FastMultipartRequestEntity extends HttpEntityWrapper {

    public FastMultipartRequestEntity(HttpEntity entity) {
        super(entity);
    }
}
