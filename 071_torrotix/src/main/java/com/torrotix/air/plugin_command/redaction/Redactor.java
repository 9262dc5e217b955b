package com.torrotix.air.plugin_command.redaction;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Streaming masker. Unprocessed characters stay in input across calls, so a secret split over two
 * calls is still matched.
 */
@Deprecated
public class Redactor {
    public static final String MASK = "****";
    
    /**
     * The set of secure properties to redact from the input
     */
    private TreeSet<String> secureProperties;
    
    /**
     * The data given to redact()
     */
    private String input = "";
    
    /**
     * The index of the redactor's scanner
     */
    private int index = 0;
    
    /**
     * Integer to track how many secure values we have items attached to
     * Used to ensure we repeat the mask the required number of times
     */
    private int secureValuesFound = 0;
    /**
     * Lookahead in characters, recomputed on every redact() call. Until end of input, a position
     * is only emitted when more than this many characters follow it.
     */
    int possibleRedactionRange = -1;
    
    /**
     * helper comparator to sort properties in the set
     * sorts by longest string first
     */
    private Comparator<String> secValComparator = new Comparator<String>() {
        // Longest first, with equal lengths broken by reverse natural order. Distinct strings
        // therefore never compare equal, so the TreeSet keeps all of them, and first() is always a
        // longest value.
        @Override
        public int compare(String s1, String s2) {
            int compVal;
            if (s2.length() > s1.length()) {
                compVal = 1;
            }
            else if (s2.length() < s1.length()) {
                compVal = -1;
            }
            else {
                compVal = s2.compareTo(s1);
            }
            return compVal;
        }
    };
    
    /**
     * Constructs a Redactor that will look for and redact the given secure values.
     * @param secureValues the secret strings to redact
     */
    public Redactor(Collection<String> secureValues) {
        // since we do not yet know the max size, we need to hold onto all secure values and ensure that as we iterate
        // we prioritize by the largest of the strings
        this.secureProperties = new TreeSet<String>(secValComparator);
        addAll(secureValues);
    }
    
    /**
     * Constructs a Redactor with an empty set of secure properties.
     */
    public Redactor() {
        // since we do not yet know the max size, we need to hold onto all secure values and ensure that as we iterate
        // we prioritize by the largest of the strings
        this.secureProperties = new TreeSet<String>(secValComparator);
    }
    
    /**
     * replaces the configured secure properties with the given ones and redacts
     * the input string by replacing any occurrence of any of them with the mask '****'.
     * 
     * @param secureValues the secure values to use from now on
     * @param src the string to redact
     * 
     * @return the redacted String
     */
    public String redact(Set<String> secureValues, String src) {
        // Replaces the whole set, then redacts at end of input, so any text buffered by earlier
        // calls is flushed too.
        clearSecureProperties();
        addAll(secureValues);
        return redact(src, true);
    }
    
    /**
     * redacts the input string by replacing any occurrence of any of the
     * configured secure properties with a mask
     * 
     * @param src the string to redact
     * 
     * @return the redacted String
     */
    public String redact(String src) {
        return redact(src, true);
    }

    /**
     * redacts the input string by replacing any occurrence of any of the
     * configured secure properties with a mask
     * 
     * @param src the string to redact
     * @param atEndOfInput if the scanner is at end of input and should flush data
     * 
     * @return the redacted String
     */
    public String redact(String src, boolean atEndOfInput) {
        updateInput(src);
        
        StringBuilder sb = new StringBuilder();
        
        updatePossibleRedactionRange();
        
        // nothing to do
        if (secureProperties.size() == 0 || getLongestValue() == 0) {
            String result = input;
            
            input = "";
            index = 0;
            
            return result;
        }
        
        CharSequence reading;
        CharSequence secureValue;
        
        while (canRead(atEndOfInput)) {
            reading = substring(input, index);
            // Secure properties are iterated longest first, so this is the longest secret starting
            // at index.
            secureValue = findMatch(reading);
            
            if (secureValue != null) {
                // Null means the match is not yet followed by enough lookahead. Scanning stops,
                // and the text from index on is kept for the next call.
                secureValue = resolveOverlappingSecureValues(secureValue, atEndOfInput);
                
                if (secureValue != null) {
                    // One mask per secret chained into the match. Two overlapping secrets give
                    // "********".
                    for (int i = 0; i < secureValuesFound; i++) {
                        sb.append(MASK);
                    }
                    
                    // evaluated and complete, reset
                    secureValuesFound = 0;
                    
                    index += secureValue.length();
                    continue;
                }
                else {
                    // if secureValue == null, this is a "canRead" only failure and we need to end processing of input
                    break;
                }
            }
            
            if (reading.length() == 0) {
                break;
            }
            else {
                sb.append(input.charAt(index));
                index++;
            }
        }
        
        // keep only the characters that have not been processed yet
        trimInput();
        
        String result = sb.toString();
        
        return result;
    }
    
    /**
     * If characters are found that might be secure properties, they are held onto until enough characters
     * are read either to eliminate the discovery as a secure property, or to identify that it is secure.
     * This method should be used to flush characters in the case that the scanner will not continue reading
     * (e.g. when the stream is closing).  If there are characters that look like redaction candidates, they will be
     * returned and redacted if required.
     * 
     * @return the redacted String
     */
    public String flush() {
        // Redacting an empty string at end of input empties the buffer, redacting whatever it
        // still held.
        return redact("");
    }
    
    public void addSecureProperty(String secureProp) {
        // Null and empty values are ignored. An empty value would match at every position.
        if (secureProp != null && secureProp.length() > 0) {
            secureProperties.add(secureProp);
        }
        
        return;
    }
    
    public void removeSecureProperty(String secureProp) {
        secureProperties.remove(secureProp);
    }
    
    public void clearSecureProperties() {
        secureProperties.clear();
    }
    
    public void addAll(Collection<String> secureProps) {
        for (String secureProp : secureProps) {
            addSecureProperty(secureProp);
        }
    }
    
    public boolean canRead(boolean atEnd) {
        // True at end of input, or when more than possibleRedactionRange characters remain after
        // index. With longest value 5 the range is 9: input length 12 with index 2 leaves 10, so
        // it reads; index 3 leaves 9, so it holds.
        return canRedactThisValue("", atEnd);
    }

    /**
     * This method is used to prevent us from finding smaller overlapping secure values within longer ones.
     * As the scanner reads in characters, we need to continue to recognize whether larger values exist at any
     * given moment.
     * 
     * For example, if we have secure values "PASSWORD" and "PASSWORD1234", 
     * when this method evaluates the string "PASSWORD1234", after analyzing "PASSWORD",
     * it must recognize that the string "PASSWORD1234" exists in the secure property set and return that as the
     * matched value.
     * 
     * Each further secure value that starts inside the current match extends the match and adds
     * one more mask to the output.
     * 
     * @param initialSecureVal
     * @param atEnd 
     * @return the non-null secure value string if it can be redacted, null otherwise
     */
    private CharSequence resolveOverlappingSecureValues(CharSequence initialSecureVal, boolean atEnd) {
        CharSequence secureValue = initialSecureVal;
        
        // The loop bound is re-read each pass, so each extension lets later offsets inside the
        // new, longer match be checked too, chaining any number of overlapping secrets.
        for (int i = 0; i < secureValue.length(); i++) {
            for (String secVal : secureProperties) {
                // ignore the secVal we started with
                if (!contains(secureValue, secVal)) {
                    // if a secure value starts before the end of the current secureValue string
                    if (startsWith(input, secVal, index + i)) {
                        secureValue = substring(input, index, index + secVal.length() + i);
                        
                        secureValuesFound++;
                        // At most one extension per offset. Because the set is longest first, it
                        // is the longest secret starting there.
                        break;
                    }
                }
            }
            
            continue;
        }
        
        // The whole extended match must still leave more than the lookahead range after it unless
        // at end of input. Otherwise the mask count is discarded and the match is retried on the
        // next call.
        if (canRedactThisValue(secureValue, atEnd)) {
            return secureValue;
        }
        else {
            // reset secure values found, as this was a failure at this point
            secureValuesFound = 0;
            
            return null;
        }
    }
    
    /**
     * If we are at the end of input, or if the remaining length of the input is 
     * beyond the range of possible redactable characters
     * 
     * @param secValue
     * @param atEnd
     * @return true if it is time to redact
     */
    private boolean canRedactThisValue(CharSequence secValue, boolean atEnd) {
        // With longest value 4 the range is 7: input length 20, index 5 and a 6-character value
        // leave 15 - 6 = 9 > 7, so it redacts.
        return atEnd || ((input.length() - index) - secValue.length() > possibleRedactionRange);
    }
    
    /**
     * search for a matching secure property string at the current position of the reader
     * @return null if not found, otherwise the secure property string
     */
    private String findMatch(CharSequence reading) {
        for(String value : secureProperties) {
            if (startsWith(reading, value, 0)) {
                // prime the beginning of a possible secureValues string
                secureValuesFound = 1;
                return value;
            }
        }
        
        return null;
    }
    
    private CharSequence substring(final CharSequence s, final int start) {
        // we avoid as much overhead here as possible
        return new CharSubSequence(s, start, s.length());
    }
    
    private CharSequence substring(final CharSequence s, final int start, final int end) {
        // we avoid as much overhead here as possible
        return new CharSubSequence(s, start, end);
    }

    /**
     * checks if the source string starts with the target string
     * starting at the specified offset using a char sequence
     * 
     * @param source the input string to search
     * @param target the search term
     * @param offset an int specifying the start position
     * @return true if the source starts with the target
     */
    private boolean startsWith(CharSequence source, CharSequence target, int offset) {
        int tlen = target.length();
        
        // Rejects offsets where target would run past the end of source, so charAt below never
        // goes out of bounds.
        if ((offset < 0) || (offset > source.length() - tlen)) {
            return false;
        }
        
        int ti = 0;
        int si = offset;
        
        while (ti < tlen) {
            if (source.charAt(si) != target.charAt(ti)) {
                return false;
            }
            
            ti++;
            si++;
        }
        
        return true;
    }
    
    /**
     * Checks if source CharSequence contains the target
     * 
     * @param source the input string to search
     * @param target the search term
     * @return true if the source contains the target
     */
    private boolean contains(CharSequence source, CharSequence target) {
        if (source == null || target == null) {
            return false;
        }
        
        int slen = source.length();
        int tlen = target.length();
        
        if (slen < tlen) {
            return false;
        }
        
        // An empty target counts as contained.
        if (tlen == 0) {
            return true;
        }

        char first = target.charAt(0);
        int max = (slen - tlen);

        for (int si = 0; si <= max; ++si) {
            /* Look for first character. */
            while (si <= max && source.charAt(si) != first) {
                ++si;
            }
            
            /* Found first character, now look at the rest of target */
            if (si <= max) {
                int sj = si + 1;
                int ti = 1;
                int end = sj + tlen - 1;

                while (sj < end && source.charAt(sj) == target.charAt(ti)) {
                    ++sj;
                    ++ti;
                }

                if (sj == end) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Removes the processed characters from the input buffer
     */
    private void trimInput() {
        // remove the characters "read" from the input
        input = input.substring(index);
        
        index = 0;
    }
    
    /**
     * Retrieves the length of the largest secure property
     */
    private int getLongestValue() {
        if (secureProperties.size() == 0) {
            return 0;
        }
        
        String longest = secureProperties.first();
        
        if (longest == null) {
            return 0;
        }
        else {
            return longest.length();    
        }
        
    }
    
    /**
     * Appends the given input to the Redactor's input buffer
     * 
     * @param in
     */
    private void updateInput(String in) {
        // append in case we have leftovers from a last pass, but have not finished matching secure values
        input = input + in;
    }
    
    private void updatePossibleRedactionRange() {
        // 2 times the largest range (if we are starting right before one with the largest possible range)
        // minus one
        possibleRedactionRange = (getLongestValue() * 2) - 1;
    }
}
