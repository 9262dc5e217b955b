package com.torrotix.airplugins;

import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.air.securedata.SecretContainer;
import com.torrotix.air.securedata.SecretContainerImpl;
import com.torrotix.air.securedata.SecureBlob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Properties;

/**
 * Reads the input properties of a plugin step with its own main and writes its output properties.
 * Both files are encrypted, as com.torrotix.air.plugin.Main reads and writes them, when the
 * environment variable UCD_USE_ENCRYPTED_PROPERTIES is "true": the Base64 secret is then the
 * property ucd.properties.secret read from standard input.
 */
public class AirPluginTool {

    private static final String ENCRYPT_PROPERTIES_ENV_VAR = "UCD_USE_ENCRYPTED_PROPERTIES";
    private static final String SECRET_PROPERTY = "ucd.properties.secret";
    private static final String AUTH_TOKEN_ENV_VAR = "AUTH_TOKEN";
    private static final String AUTH_TOKEN_USERNAME = "PasswordIsAuthToken";

    private final String inputPropertiesPath;
    private final String outputPropertiesPath;
    private final Properties outputProperties = new Properties();
    private Properties stepProperties;
    private SecretContainer secret;
    private boolean secretRead;

    public AirPluginTool(String inputPropertiesPath, String outputPropertiesPath) {
        this.inputPropertiesPath = inputPropertiesPath;
        this.outputPropertiesPath = outputPropertiesPath;
    }

    /**
     * Read on the first call and kept.
     */
    public Properties getStepProperties() throws IOException {
        if (stepProperties == null) {
            byte[] data = Files.readAllBytes(Paths.get(inputPropertiesPath));
            try {
                if (getSecret() != null) {
                    data = SecureBlob.fromEncryptedBytes(getSecret(), data).get();
                }
            }
            catch (GeneralSecurityException e) {
                throw new IOException("Couldn't read encrypted properties file", e);
            }
            Properties properties = new Properties();
            properties.load(new ByteArrayInputStream(data));
            stepProperties = properties;
        }
        return stepProperties;
    }

    public void setOutputProperty(String name, String value) {
        outputProperties.setProperty(name, value);
    }

    public void storeOutputProperties() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        outputProperties.store(data, "");
        byte[] bytes = data.toByteArray();
        try {
            if (getSecret() != null) {
                bytes = SecureBlob.fromUnencryptedBytes(getSecret(), bytes).getEncryptedBytes();
            }
        }
        catch (GeneralSecurityException e) {
            throw new IOException("Couldn't write encrypted properties file", e);
        }
        Files.write(Paths.get(outputPropertiesPath), bytes);
    }

    /**
     * The step's server credentials: this user name with the token from AUTH_TOKEN as password.
     */
    public String getAuthTokenUsername() {
        return AUTH_TOKEN_USERNAME;
    }

    public String getAuthToken() {
        return String.format("{\"token\": \"%s\"}", System.getenv(AUTH_TOKEN_ENV_VAR));
    }

    /**
     * Standard input is read once, on the first call.
     */
    private SecretContainer getSecret() throws IOException {
        if (!secretRead && Boolean.valueOf(System.getenv(ENCRYPT_PROPERTIES_ENV_VAR))) {
            Properties stdinProperties = new Properties();
            stdinProperties.load(System.in);
            String encodedSecret = stdinProperties.getProperty(SECRET_PROPERTY);
            if (encodedSecret != null) {
                secret = new SecretContainerImpl(new Base64Codec().decodeFromString(encodedSecret));
            }
        }
        secretRead = true;
        return secret;
    }
}
