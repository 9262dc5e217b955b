/*
 * Turns a Properties object into an in-memory HTTP body by writing it with Properties.store, which
 * writes ISO-8859-1 and escapes other characters, and labels the body with that charset.
 */
package com.torrotix.air.devilfish.https;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

/**
 * Request body holding properties in the properties file format.
 */
public class PropertiesEntity extends ByteArrayEntity {

    public PropertiesEntity(Properties properties) {
        super(toBytes(properties), ContentType.create("text/plain", "ISO-8859-1"));
    }

    private static byte[] toBytes(Properties properties) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // A null comment means only the timestamp comment line comes before the entries.
            properties.store(out, null);
        }
        catch (IOException e) {
            // Wrapped unchecked because the call sits inside the constructor's super argument.
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
