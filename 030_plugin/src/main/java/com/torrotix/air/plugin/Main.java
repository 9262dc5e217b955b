package com.torrotix.air.plugin;

import com.torrotix.air.securedata.BadEnvelopeException;
import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.air.securedata.SecretContainer;
import com.torrotix.air.securedata.SecretContainerImpl;
import com.torrotix.air.securedata.SecureBlob;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.Properties;

public class Main {
    
    /**
     * Only the value "true", in any letter case, turns on encrypted property files. Unset or any
     * other value means plaintext.
     */
    private static final String UCD_ENCRYPT_PROPERTIES_ENV_VAR = "UCD_USE_ENCRYPTED_PROPERTIES";
    
    /**
     * Key in the properties read from standard input whose value is the Base64-encoded secret.
     */
    private static final String UCD_SECRET_VAR = "ucd.properties.secret";
    
    private final String[] args;

    /**
     * Entry-point for the plugin.
     * 
     * @param args The plugin arguments. This plugin expects three arguments. The first should be the name of the command that should be
     * executed on the agent. The second should be the file path to the input properties. The third should be the file path to the output properties.
     */
    public static void main(String[] args) {
        Main main = new Main(args);
        System.exit(main.execute());
    }
    
    /**
     * Standard input can be read only once, so the secret is cached after the first read and
     * reused when the output file is written.
     */
    private boolean hasReadStdInProps = false;
    
    private String secret = null;

    /**
     * Creates a new Main object.
     * @param args
     */
    private Main(String[] args) {
        this.args = args;
    }
    
    /**
     * Returns the exit code passed to System.exit: the command's own return value, or 1 when
     * setup, the command or file handling fails.
     */
    private int execute() {
        // The code that executed. Determines the exit code for the plugin.
        // 0 == success
        // 1 == failure
        int result = 0;
        
        // The output file is written only after the command returns normally, whatever code it
        // returns. Any exception leaves no output file.
        try {
            // Require three arguments to the plugin.
            if (args.length != 3) {
                throw new PluginExecutionException("Unexpected number of plugin arguments. Expected arguments: Command class name, input properties file, output properties file");
            }

            // Pull out the name of the command (corresponds to a class in the "command" package)
            String commandClassName = args[0];
            
            // The path to the input properties file.
            String inputPropertiesPath = args[1];
            
            // The path to the output properties file.
            String outputPropertiesPath = args[2];
            
            // Create a File for the input properties.
            File inputPropertiesFile = new File(inputPropertiesPath);

            // Load the properties for the step
            Properties inputProperties = loadInputProperties(inputPropertiesFile);
            
            // Create an output properties map. The "execute" method of the command will place outputs in it.
            Properties outputProperties = new Properties();
            
            // Create a handle to the class for the command. Dynamic reflection to instantiate the correct command implementation.
            // Perform some error handling to make sure the class and methods exist.
            
            Class<?> commandClass = null;
            
            // Commands must live in the command subpackage of this class's package, e.g.
            // "DatasetWriter" resolves to com.torrotix.air.plugin.command.DatasetWriter.
            String fullClassName = this.getClass().getPackage().getName()
                    + ".command." + commandClassName;
            
            Constructor<?> constructor = null;
            try {
                commandClass = Class.forName(fullClassName);// Get the class from it's name
            }
            catch (ClassNotFoundException e) {
                throw new PluginExecutionException("No class found at " + fullClassName);
            }
            
            // getConstructor finds only a public constructor taking exactly (Properties,
            // Properties).
            try {
                // Get the constructor from the command class. Make sure there is a constructor for it.
                constructor = commandClass.getConstructor(Properties.class, Properties.class);
            }
            catch (NoSuchMethodException e) {
                throw new PluginExecutionException("No constructor found for class " + commandClass
                        + " matching signature: public " + commandClass.getSimpleName()
                        + "(Properties inputProperties, Properties outputProperties)");
            }
            
            // Instantiate an instance of the command. Pass the constructor the input and output properties.
            Object commandInstance = constructor.newInstance(inputProperties, outputProperties);
            
            Method executeMethod = null;
            
            // getMethod finds only a public no-argument execute, inherited ones included.
            try {
                // Get the execution method. The execution method has a specific signature.
                executeMethod = commandClass.getMethod("execute");
            }
            catch (NoSuchMethodException e) {
                throw new PluginExecutionException("No method found in class " + commandClass
                        + " matching signature: public int execute()");
            }
            
            // Make sure the execute method returns an int. It might be Integer. Make sure to check for that so we don't get 
            // a cast error when we run invoke
            if (executeMethod.getReturnType() != Integer.TYPE &&
                executeMethod.getReturnType() != Integer.class) {
                // A null Integer return fails unboxing and is reported through the generic handler
                // with exit code 1.
                throw new PluginExecutionException("execute() method in class " + commandClass
                        + " does not return type int or Integer.");
            }
            
            // Run the command by invoking the execute method.
            result = (Integer) executeMethod.invoke(commandInstance);
            
            // Create the output properties file.
            File outputPropertiesFile = new File(outputPropertiesPath);
            
            // Write the output properties back to disk so that the plugin driver can read them.
            writeProperties(outputProperties, outputPropertiesFile);
        }
        // Don't output the full stack trace if it's a PluginExecutionException. The message contained in it should be clear and contain
        // information pertinent to the user. Instead, just output the message and exit. 
        catch (PluginExecutionException e) {
            System.out.println(e.getMessage());
            result = 1;
        }
        catch (Exception e) {
            // Exceptions thrown by the command itself arrive wrapped in InvocationTargetException
            // and end here.
            e.printStackTrace();
            result = 1;
        }
        
        return result;
    }
    

    /**
     * Returns the Base64 secret, or null when encryption is off or standard input has no such key.
     */
    private String getSecret() 
    throws IOException {
        if (hasReadStdInProps) {
            return secret;
        }
        
        // if we're using encryption, then we'll want to read in the properties from std in to
        // obtain the secret
        boolean useEnc = Boolean.valueOf(System.getenv(UCD_ENCRYPT_PROPERTIES_ENV_VAR));
        // When the variable is off the flag stays false, so each call re-checks it and still
        // returns null.
        Properties props = new Properties();
        if (useEnc) {
            // Consumes standard input, so a second load would see no data.
            props.load(System.in);
            secret = props.getProperty(UCD_SECRET_VAR);
            hasReadStdInProps = true;
        }
        return secret;
    }
    
    /**
     * Loads input properties from disk.
     *
     * @param inputPropsFile
     * @return The input properties.
     * @throws PluginExecutionException If there is no input file at the given path.
     */
    private Properties loadInputProperties(File inputPropsFile) 
    throws PluginExecutionException, IOException {
        // Fetched before the file is opened. A null secret means the file is read as plaintext.
        String encSecret = getSecret();
        
        Properties inputProperties = null;
        try {
            // Get a stream to the file.
            InputStream inputPropertiesStream = new FileInputStream(inputPropsFile);

            if (encSecret == null) {
                // Load the properties.
                inputProperties = loadProperties(inputPropertiesStream);
            }
            else {
                // The secret text is Base64 decoded into the key bytes for the container.
                SecretContainer secret = new SecretContainerImpl(new Base64Codec().decodeFromString(encSecret));
                inputProperties = loadEncryptedProperties(secret, inputPropertiesStream);
            }
        }
        catch (IOException e) {
            // Any IOException lands here, including a failed decryption rethrown by
            // loadEncryptedProperties, so all share this message.
            throw new PluginExecutionException("Could not locate input properties file at " + inputPropsFile.getAbsolutePath());
        }
        
        return inputProperties;
    }
    
    /**
     * Reads the whole stream into memory, decrypts it and parses the plaintext. Envelope and
     * crypto failures are rethrown as IOException.
     */
    private Properties loadEncryptedProperties(SecretContainer secret, InputStream inStream)
    throws IOException {
        try {
            SecureBlob blob = SecureBlob.fromEncryptedBytes(secret, IO.read(inStream));
            return loadProperties(new ByteArrayInputStream(blob.get()));
        }
        catch (BadEnvelopeException e) {
            throw new IOException("Couldn't read encrypted properties file", e);
        }
        catch (GeneralSecurityException e) {
            throw new IOException("Couldn't read encrypted properties file", e);
        }
        finally {
            IO.close(inStream);
        }
    }
    
    private Properties loadProperties(InputStream inStream)
    throws IOException {
        Properties props = new Properties();
        try {
            props.load(inStream);
        }
        finally {
            // Closes the stream even when parsing fails.
            IO.close(inStream);
        }
        return props;
    }

    
    /**
     * Write properties to disk.
     * 
     * @param props The properties to write to disk.
     * @param outputFile The file handle to the file to write the properties to.
     * @throws IOException
     */
    private void writeProperties(Properties props, File outputFile) 
    throws IOException {
        // Returns the value cached during loading. Standard input is already consumed, so reading
        // it again would yield null and plaintext output.
        String encSecret = getSecret();
        // Pass on the stream from the file to the next method.
        OutputStream fileOutputStream = new FileOutputStream(outputFile);
        // Output uses the same format as the input: plaintext when no secret was supplied,
        // encrypted otherwise.
        if (encSecret == null) {
            writeProperties(props, fileOutputStream);
        }
        else {
            SecretContainer secret = new SecretContainerImpl(new Base64Codec().decodeFromString(encSecret));
            writeEncryptedProperties(props, fileOutputStream, secret);
        }
    }
    
    private void writeEncryptedProperties(Properties props, OutputStream outStream, SecretContainer secret) 
    throws IOException {
        // Properties are serialized to memory first because encryption works on the full byte
        // array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // This closes the ByteArrayOutputStream, which has no effect, so toByteArray below still
        // returns the data.
        writeProperties(props, baos);
        try {
            SecureBlob blob = SecureBlob.fromUnencryptedBytes(secret, baos.toByteArray());
            outStream.write(blob.getEncryptedBytes());
        }
        catch (BadEnvelopeException e) {
            throw new IOException("Couldn't write encrypted properties file", e);
        }
        catch (GeneralSecurityException e) {
            throw new IOException("Couldn't write encrypted properties file", e);
        }
        finally {
            IO.close(outStream);
        }
    }
    
    /**
     * Write properties to disk.
     * 
     * @param props The properties to write to disk.
     * @param outStream The stream to use to write the properties to disk.
     * @throws IOException
     */
    private void writeProperties(Properties props, OutputStream outStream)
    throws IOException {
        try {
            // Write the properties to disk.
            props.store(outStream, "");
        }
        finally  {
            IO.close(outStream);
        }
    }
}
