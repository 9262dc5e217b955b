package com.torrotix.commons.util.crypto;

import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;

import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.Set;

/**
 * Encoded values have the form prefix{body}, where the prefix selects a registered
 * CryptStringAlgorithm. Strings not in that form, or whose prefix is not registered, are treated
 * as plain text.
 */
public class CryptStringUtil {
    private static final String OPEN_BRACKET = "{"; //$NON-NLS-N$
    private static final String CLOSE_BRACKET = "}"; //$NON-NLS-N$
    private static final char OPEN_CHAR = OPEN_BRACKET.charAt(0);
    private static final char CLOSE_CHAR = CLOSE_BRACKET.charAt(0); 

    private static final AlgRegistry REGISTRY = new AlgRegistry();

    private static CryptStringUtil instance = null;
    
    /**
     * @deprecated Use {@link #getDefaultInstance()} instead.
     * @return The default instance.
     */
    @Deprecated
    public static CryptStringUtil getInstance() {
        return getDefaultInstance();
    }
    
    /**
     * Created lazily under the class lock. After setDefaultInstance(null), the next call builds a
     * fresh instance.
     */
    public static synchronized CryptStringUtil getDefaultInstance() {
        if(instance == null) {
            instance = new CryptStringUtil();
        }
        return instance;
    }
    
    public static synchronized void setDefaultInstance(CryptStringUtil instance) {
        CryptStringUtil.instance = instance;
    }
    
    public static void registerCryptStringAlgorithm(CryptStringAlgorithm alg) {
        REGISTRY.addCryptStringAlgorithm(alg);
    }
    
    public static Set<String> getRegistredAlogrithmPrefixes() {
        return REGISTRY.getAlogrithmPrefixes();
    }
    
    public static Set<CryptStringAlgorithm> getRegistredAlogrithms() {
        return REGISTRY.getAlogrithms();
    }
    
    /**
     * Find the CryptStringAlgorithm correpsonding to prefix.  If not found or prefix is null, returns null.
     */
    protected static CryptStringAlgorithm lookupAlg(String algPrefix) {
        return REGISTRY.getAlg(algPrefix);
    }

    /**
     * 
     * Shortcut for CryptStringUtil.getDefaultInstance().getEncryptedValue(value);
     * @param value The value to encrypt
     * @return The encrypted value
     * @throws GeneralSecurityException
     */
    public static String encrypt(String value) throws GeneralSecurityException {
        return getDefaultInstance().getEncryptedValue(value);
    }
    
    /**
     * 
     * Shortcut for CryptStringUtil.getDefaultInstance().encryptPBE(String value)
     * @param value The value to scramble
     * @return The scrambled value 
     * @throws GeneralSecurityException
     */
    public static String scramble(String value) throws GeneralSecurityException {
        return getDefaultInstance().encryptPBE(value);
    }
    
    public static String unscrambleOnce(String value) throws GeneralSecurityException {
        return getDefaultInstance().decryptPBE(value);
    }
    
    /**
     * 
     * Shortcut for CryptStringUtil.getDefaultInstance().getHashedValue(value)
     * @param value
     * @return
     * @throws GeneralSecurityException
     */
    public static String hash(String value) throws GeneralSecurityException {
        return getDefaultInstance().getHashedValue(value);
    }
    
    /**
     * 
     * Shortcut for CryptStringUtil.getDefaultInstance().getDecryptedValue(cryptValue)
     * @param cryptValue
     * @return
     * @throws GeneralSecurityException
     */
    public static String decrypt(String cryptValue) throws GeneralSecurityException {
        return getDefaultInstance().getDecryptedValue(cryptValue);
    }
    
    public static String decryptOnce(String cryptValue) throws GeneralSecurityException {
        return getDefaultInstance().getDecryptedValueOnce(cryptValue);
    }
    
    public static String keyName(String cryptValue) throws GeneralSecurityException {
        return getDefaultInstance().getKeyName(cryptValue);
    }
    
    public static boolean validate(String value, String encoded) throws GeneralSecurityException {
        return getDefaultInstance().validate0(value, encoded);
    }
    
    public static boolean shouldReencode(String encoded) throws GeneralSecurityException {
        return getDefaultInstance().isWeakerThanDefault(encoded);
    }
    
    public static boolean isEncrypted(String value) throws GeneralSecurityException {
        return !getDefaultInstance().isPlainText(value);
    }
    
    private CryptStringAlgorithm defaultCryptAlg = null;
    private CryptStringAlgorithm defaultHashAlg = null;
    
    /**
     * The registry defaults are read once here. Later changes to what the registry returns do not
     * reach this instance.
     */
    public CryptStringUtil() {
        defaultCryptAlg = REGISTRY.getDefaultCrypt();
        defaultHashAlg = REGISTRY.getDefaultHash();
    }
    
    public void setDefaultCryptAlg(CryptStringAlgorithm defaultCryptAlg) {
        // Values from getEncryptedValue must be decodable by getDecryptedValue, so a one-way
        // algorithm is rejected here. The hash default has no such check.
        if (!defaultCryptAlg.isDecodeSupported()) {
            throw new IllegalArgumentException("Default Encryption algorithm must support decrypting: " + defaultCryptAlg);
        }
        this.defaultCryptAlg = defaultCryptAlg;
    }
    
    public CryptStringAlgorithm getDefaultCryptAlg() {
        return defaultCryptAlg;
    }

    public void setDefaultHashAlg(CryptStringAlgorithm defaultHashAlg) {
        this.defaultHashAlg = defaultHashAlg;
    }

    public CryptStringAlgorithm getDefaultHashAlg() {
        return defaultHashAlg;
    }

    /**
     * Encrypts the supplied String, returning the encrypted value as a new String.  If value
     * is null, null is returned.
     * 
     * @param value The String.
     * @return The encrypted String value.
     * @throws GeneralSecurityException The value could not be encrypted.
     * @see #getDecryptedValue(String)
     */
    public String getEncryptedValue(String value) throws GeneralSecurityException {
        if (value == null) {
            return null;
        }
        return getEncodedValue(defaultCryptAlg, value);
    }
    
    /**
     * <p>
     * Decrypts the supplied crypted value, returning the decrypted value as a new String.
     * If the crypted value is a non-encrypted String value, then it is returned as is.
     * </p>
     * 
     * <p>
     * The algorithm prefix will be determined based on the format of the encoded value before attempting decryption. 
     * If the encoded value was encoded using an algorithm that has been removed, the
     * encoded value will be returned.  
     * </p>
     * 
     * <p>
     * If the crypted value has been encrypted more than once, the value will be decrypted one encryption at a time.  
     * If intermediate decryption results are encoded values that are not supported, the encoded value will be 
     * returned as the decrypted value.  Note that this means the decrypted returned value may be encrypted by 
     * algorithms that are not recognized, or that are no longer supported.  However, if an algorithm that has 
     * been disabled, but not removed, is found during the decryption this will result in a UnsupportedOperationException.
     * </p>
     * @param cryptValue The encrypted value.
     * @return The decrypted String value.
     * @throws GeneralSecurityException The value could not be decrypted.
     * @throws UnsupportedOperationException If the value is encrypted using a type explicitly disabled. 
     * @see #getEncryptedValue(String)
     */
    public String getDecryptedValue(String cryptValue) throws GeneralSecurityException {
        int count = 0;
        String value = null;
        // Peels one layer per pass until a pass returns its input unchanged. That happens for
        // plain text, an unknown prefix or a body the algorithm cannot decode. At most 100 passes
        // are made. A null input returns null at once, because value also starts as null.
        while (!Objects.equals(value, cryptValue) && count < 100) {
            value = cryptValue;
            cryptValue = decryptValueOnce(cryptValue);
            count++;
        }
        return value;
    }
    
    /**
     * Decrypts the supplied crypted value, returning the decrypted value as a new String. If the crypted value is a
     * non-encrypted String value, then it is returned as is.
     * 
     * <p>
     * The algorithm prefix will be determined based on the format of the encoded value before attempting decryption. If
     * the encoded value was encoded using an algorithm that has been removed, the encoded value will be returned.
     * </p>
     * 
     * <p>
     * If the crypted value has been encrypted more than once, only one encryption level will be removed.
     * </p>
     * 
     * @param cryptValue The encrypted value.
     * @return The decrypted String value.
     * @throws GeneralSecurityException The value could not be decrypted.
     * @throws UnsupportedOperationException If the value is encrypted using a type explicitly disabled.
     * @see #getDecryptedValue(String)
     */
    public String getDecryptedValueOnce(String cryptValue) throws GeneralSecurityException {
        if (cryptValue == null) {
            return null;
        }
        return decryptValueOnce(cryptValue);
    }

    /**
     * Fetch the key name associated with the supplied crypted value, or null if the value requires no key name. If the
     * crypted value is a non-encrypted String value, then null is returned.
     * 
     * <p>
     * The algorithm prefix will be determined based on the format of the encoded value before attempting retrieval. If
     * the encoded value was encoded using an algorithm that has been removed, null will be returned.
     * </p>
     * 
     * @param cryptValue The encrypted value.
     * @return The key name String value, or null if the value uses no key name or is a non-encrypted value.
     * @throws GeneralSecurityException The key name could not be retrieved.
     * @throws UnsupportedOperationException If the value is encrypted using a type explicitly disabled.
     * @see #getEncryptedValue(String)
     */
    public String getKeyName(String cryptValue) throws GeneralSecurityException {
        if (cryptValue == null || !cryptValue.endsWith(CLOSE_BRACKET)) {
            return null;
        }
        
        // The first '{' splits prefix from body, so the prefix never contains '{' while the body
        // may. For example, "A{B{x}}" gives prefix "A" and body "B{x}".
        int bodyStart = cryptValue.indexOf(OPEN_BRACKET); 
        if (bodyStart == -1 || !cryptValue.endsWith(CLOSE_BRACKET)) {
           return null;
        }
        
        String algPrefix = cryptValue.substring(0, bodyStart);
        String body = cryptValue.substring(bodyStart + 1, cryptValue.length() - 1);

        if ("null".equals(body)) {
            // This will never encode to a non-null value
            return null;
        }
        
        // Find a matching algorithm.  If there is no matching algorithm, we have a valid plain-text value.
        CryptStringAlgorithm alg = lookupAlg(algPrefix);
        if (alg == null) {
            return null;
        }
        // A prefix that is registered but disabled throws instead of being treated as plain text.
        if (!alg.isSupported()) {
            throw new UnsupportedOperationException("Found unsupported algorithm " + algPrefix); //$NON-NLS-1$
        }
        return alg.getKeyName(body);
    }

    /**
     * Hashes the supplied String, returning the hashed value as a new String. If the value is null, null will be returned.
     * 
     * @param value The String.
     * @return The hashed String value.
     * @throws GeneralSecurityException The content could not be hashed.
     */
    public String getHashedValue(String value) throws GeneralSecurityException {
        if (value == null) {
            return null;
        }
        return getEncodedValue(defaultHashAlg, value);
    }
    
    /**
     * Returns true if the supplied <code>plainText</code> matches the 
     * encoded value <code>token</code>
     * 
     * <p>
     * If a encoded value cannot be decoded, then a comparison after encoding 
     * <code>plainText</code> is performed. 
     * </p>
     * 
     * @param plainText
     * @param token
     * @return
     * @throws GeneralSecurityException
     */
    public boolean isValid(String plainText, String token) throws GeneralSecurityException {
        return validate0(plainText, token);
    }
    
    /**
     * Returns true if the token cannot be identified as a CryptStringAlgorithm encoded value,
     * in which case it is assumed to be a plain text value.
     * @param token The String token value.
     * @return true if the token cannot be identifed as a CryptStringAlgorithm encoded value.
     * @throws GeneralSecurityException
     */
    public boolean isPlainText(String token) throws GeneralSecurityException {
        return getAlgorithmForToken(token) == null;
    }
    
    /**
     * Returns true if the default algorithm is stronger the one the tokens present.
     * @param token The String token value.
     * @return
     * @throws GeneralSecurityException 
     */
    public boolean isWeakerThanDefault(String token) throws GeneralSecurityException {
        CryptStringAlgorithm alg = getAlgorithmForToken(token);
        String body = getBodyForToken(token);
        // Plain text and unregistered prefixes both report true, so such values are always flagged
        // for re-encoding. getBodyForToken returns the whole token when it has no braces.
        return (alg == null || alg.shouldReencode(body));
    }
    
    /**
     * Returns the CryptStringAlgorithm identified by the toke. 
     * 
     * @param token The String token value.
     * @return The CryptStringAlgorithm identified by the token or null if the token is plain text.
     * @throws GeneralSecurityException
     */
    protected CryptStringAlgorithm getAlgorithmForToken(String token) throws GeneralSecurityException {
        // Only the prefix is checked. A body the algorithm cannot decode still yields the
        // algorithm.
        if (token == null || !token.endsWith(CLOSE_BRACKET)) {
            return null;
        }
        
        int bodyStart = token.indexOf(OPEN_BRACKET); 
        if (bodyStart == -1) {
            return null;
        }

        String algPrefix = token.substring(0, bodyStart);
        return lookupAlg(algPrefix);
    }
    
    protected String getBodyForToken(String encoded) throws GeneralSecurityException {
        String result = encoded;
        if (encoded != null && encoded.endsWith(CLOSE_BRACKET)) {
            
            int bodyStart = encoded.indexOf(OPEN_BRACKET); 
            if (bodyStart != -1 && encoded.endsWith(CLOSE_BRACKET)) {
                result = encoded.substring(bodyStart + 1, encoded.length() - 1); 
            }
        }
        return result;
    }
   
    /**
     * Encodes value using alg
     * @param alg The algorithm used for encoding
     * @param value The value to encode
     * @throws GeneralSecurityException
     * @throws UnsupportedOperationException If the alg is disabled
     */
    protected String getEncodedValue(CryptStringAlgorithm alg, String value) throws GeneralSecurityException {
        if (!alg.isSupported()) {
            throw new UnsupportedOperationException("Unsupported algorithm " + alg.getAlgPrefix()); //$NON-NLS-1$
        }
        
        
        // For prefix "P" and encoded body "abc" this gives "P{abc}". Nothing checks for braces
        // inside the encoded body.
        return alg.getAlgPrefix() + OPEN_BRACKET + alg.encode(value) + CLOSE_BRACKET;
    }
    
    /**
     * Removes one level of encoding from cryptValue.
     * @param cryptValue
     * @return
     * @throws GeneralSecurityException
     */
    private String decryptValueOnce(String cryptValue) throws GeneralSecurityException {
        // "{null}" is the encoded form of null and decodes back to null.
        if (cryptValue == null || "{null}".equals(cryptValue)) { //$NON-NLS-1$
            return null;
        }
              
        // Find the encoded bits.
        if (cryptValue.isEmpty() || cryptValue.charAt(0) == OPEN_CHAR || cryptValue.charAt(cryptValue.length() - 1) != CLOSE_CHAR) {
            return cryptValue;
        }
        
        int open = cryptValue.indexOf(OPEN_CHAR);
        if (open == -1) {
            return cryptValue;
        }
        
        String algPrefix = cryptValue.substring(0, open);
        String body = cryptValue.substring(open + 1, cryptValue.length() - 1);
        if ("null".equals(body)) { //$NON-NLS-1$
            // This will never encode to a non-null value
            return null;
        }
        // Find a matching algorithm.  If there is no matching algorithm, we have a valid plain-text value.
        CryptStringAlgorithm alg = lookupAlg(algPrefix);
        if (alg == null) {
            return cryptValue;
        }
        
        if (!alg.isSupported()) {
            throw new UnsupportedOperationException("Found unsupported algorithm " + algPrefix); //$NON-NLS-1$
        }
        
        try {
            return alg.decode(body);
        }
        catch (GeneralSecurityException e) {
            // If the algorithm can't decode the body return the token so we can re-encode the token in the future.
            return cryptValue;
        }
    }
    
    /**
     * Return a value reflecting whether encoded corresponds to the supplied clear text value.
     * @param value
     * @param encoded
     * @return
     * @throws GeneralSecurityException
     * @throws UnsupportedOperationException If the value is encrypted using a type explicitly disabled.
     */
    protected boolean validate0(String value, String encoded) throws GeneralSecurityException {
        boolean result;

        // A string that does not end in '}' is compared directly as plain text.
        if (encoded == null || !encoded.endsWith(CLOSE_BRACKET)) {
            result = SecureEquals.secureEquals(value, encoded);
        }
        else {
            int bodyStart = encoded.indexOf(OPEN_BRACKET); 
            if (bodyStart == -1 || !encoded.endsWith(CLOSE_BRACKET)) {
                result = SecureEquals.secureEquals(value, encoded);
            }
            else {
                String algPrefix = encoded.substring(0, bodyStart);
                String body = encoded.substring(bodyStart + 1, encoded.length() - 1);

                CryptStringAlgorithm alg = lookupAlg(algPrefix);
                if (alg != null) {
                    if (!alg.isSupported()) {
                        throw new UnsupportedOperationException("Found unsupported algorithm " + algPrefix); //$NON-NLS-1$
                    }
                    // For reversible algorithms the whole value is peeled first, since the stored
                    // value may nest several layers.
                    if (alg.isDecodeSupported()) {
                        String decoded = getDecryptedValue(encoded);
                        // An unchanged result means no layer could be removed, so the algorithm
                        // checks the body itself.
                        if (Objects.equals(decoded, encoded)) {
                            result = alg.validate(value, body);
                        }
                        else {
                            // The decoding of the encoded value is not a valid encoded value, but it may be 
                            // a nested encoded value.  This can happen when the decoder does not recognize 
                            // the encoding type. 
                            result = validate0(value, decoded);
                        }
                    }
                    else {
                        // Algorithms that cannot decode check the clear text against the body
                        // directly.
                        result = alg.validate(value, body);
                    }
                }
                else {
                    // A bracketed value with an unregistered prefix is compared directly as plain
                    // text.
                    result = SecureEquals.secureEquals(value, encoded);
                }
            }
        }
        return result;
    }
    
    /**
     * @deprecated
     */
    @Deprecated
    public String encryptPBE(String value) throws GeneralSecurityException {
        return getEncodedValue(AlgRegistry.PBE_ALG, value);
    }
    
    /**
     * @deprecated
     */
    @Deprecated
    public String decryptPBE(String cryptValue) throws GeneralSecurityException {
        String pbeOpenBracket = AlgRegistry.PBE_ALG.getAlgPrefix() + OPEN_BRACKET;
        String result;
        // Only a value carrying the PBE prefix is decoded, and only one layer is removed. Anything
        // else, including null, comes back unchanged.
        if (cryptValue != null && cryptValue.startsWith(pbeOpenBracket) && cryptValue.endsWith(CLOSE_BRACKET)) {
            String strippedCrypt = cryptValue.substring(pbeOpenBracket.length(), cryptValue.length() - CLOSE_BRACKET.length());
            result = AlgRegistry.PBE_ALG.decode(strippedCrypt);
        } else {
            result = cryptValue;
        }
        return result;
    }
    
    /**
     * @deprecated
     */
    @Deprecated
    /*
     * Note: will encrypt twice if the value is already encoded with this algorithm
     */
    public String encryptDESede(String value) throws GeneralSecurityException {
        return getEncodedValue(AlgRegistry.DES_ALG, value);
    }
    
    /**
     * @deprecated
     */
    @Deprecated
    public String decryptDESede(String cryptToken) throws GeneralSecurityException {
        String desOpenBracket = AlgRegistry.DES_ALG.getAlgPrefix() + OPEN_BRACKET;
        String result;
        // Only a value carrying the DES prefix is decoded, and only one layer is removed. Anything
        // else, including null, comes back unchanged.
        if (cryptToken != null && cryptToken.startsWith(desOpenBracket) && cryptToken.endsWith(CLOSE_BRACKET)) {
            String strippedToken = cryptToken.substring(desOpenBracket.length(), cryptToken.length() - CLOSE_BRACKET.length());
            result = AlgRegistry.DES_ALG.decode(strippedToken);
        } else {
            result = cryptToken;
        }
        return result;
    }
}
