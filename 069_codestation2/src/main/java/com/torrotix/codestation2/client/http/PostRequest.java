package com.torrotix.codestation2.client.http;

import java.io.IOException;

/**
 * A POST of parameters, headers and multipart parts to the artifact store.
 */
public interface PostRequest {

    BasicPostResponse execute() throws IOException;
}
