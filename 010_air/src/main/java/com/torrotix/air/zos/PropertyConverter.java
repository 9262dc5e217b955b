/*
 * Command-line tool that takes an agent directory and ensures the server token in
 * conf/agent/installed.properties is stored encrypted. It then writes a second copy,
 * installed.properties.1047, in the IBM-1047 EBCDIC encoding with the token decrypted. main
 * requires exactly one argument and exits with status 1 when convert returns false. convert loads
 * the file once, may rewrite it in place, and then writes the copy. The read and store helpers
 * close their stream even when loading or storing throws.
 */
package com.torrotix.air.zos;

import com.torrotix.air.agent.AgentConstants;
import com.torrotix.commons.util.SortedProperties;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;

public class PropertyConverter implements AgentConstants
{
    public static void main(String[] args) {
        // With no argument or more than one, main prints a message and exits with status 1. On
        // success it falls through and the JVM ends normally.
        if(args.length != 1) {
            System.out.println("invalid parameter");
            System.exit(1);
        } else {
            if(!(new PropertyConverter().convert(args[0])))
                System.exit(1);
        }
    }

    PropertyConverter() {
        
    }


    public boolean convert(final String agentDirectory) 
    {

        File installed     = new File(agentDirectory, "conf/agent/installed.properties");
        File installed1047 = new File(agentDirectory, "conf/agent/installed.properties.1047");

        // A missing source file is reported, and convert returns false without creating the .1047
        // copy.
        if (installed.exists()) {
            try {
                SortedProperties props = readProperties(installed);
                
                String zosServerTokenProp = props.getProperty(ZOS_SERVER_TOKEN);
                if (zosServerTokenProp != null && zosServerTokenProp.trim().length() > 0 ) {
                    // Only a non-blank plaintext token causes the source file to be rewritten. For
                    // example, server.token=abc is replaced by its encrypted form and the file is
                    // stored again. A blank or already encrypted token leaves the file untouched.
                    if (!CryptStringUtil.isEncrypted(zosServerTokenProp)) {
                        props.setProperty(ZOS_SERVER_TOKEN, CryptStringUtil.encrypt(zosServerTokenProp));
                        storeProperties(props, installed);
                    }
                }
                // The value is read back so that the encrypted token is decrypted in memory only.
                // The source file keeps the encrypted form while the copy receives plaintext, so
                // token abc ends up as abc in the .1047 file.
                zosServerTokenProp = props.getProperty(ZOS_SERVER_TOKEN);
                if (zosServerTokenProp != null && zosServerTokenProp.trim().length() > 0) { 
                    if (CryptStringUtil.isEncrypted(zosServerTokenProp)) {
                        props.setProperty(ZOS_SERVER_TOKEN, CryptStringUtil.decrypt(zosServerTokenProp));
                    }
                }                

                storeProperties1047(props, installed1047);
                
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return false;
            } catch (GeneralSecurityException e) {
                System.out.println("Exception trying to decrypt or encrypt the server token");
                e.printStackTrace();
                return false;
            }
        } else {
            System.out.println("File does not exist "+installed.getPath());
            return false;
        }
        return true;
    }

    
    protected SortedProperties readProperties(File confFile) throws IOException {
        SortedProperties props = null;
        InputStream in = new FileInputStream(confFile);
        try {
            props = new SortedProperties();
            props.load(in);
        }
        finally {
            in.close();
        }
        
        return props;
    }

    protected void storeProperties(SortedProperties props, File confFile) throws IOException {
        FileOutputStream out = new FileOutputStream(confFile);
        try {
            props.store(out);
        }
        finally {
            out.close();
        }
    }
    
    protected void storeProperties1047(SortedProperties props, File confFile) throws IOException {
        FileOutputStream out = new FileOutputStream(confFile);
        OutputStreamWriter writer = new OutputStreamWriter(out, "IBM-1047");
        try {
            props.store(writer, null);
            // The writer is flushed, but only the underlying stream is closed. This flush is
            // therefore what pushes the encoded characters out; without it they could stay in the
            // writer's buffer.
            writer.flush();
        }
        finally {
            out.close();
        }
    }
}
