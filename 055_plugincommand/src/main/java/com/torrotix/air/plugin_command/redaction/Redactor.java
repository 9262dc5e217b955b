package com.torrotix.air.plugin_command.redaction;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * This redactor is used as an attempt to replace ever-increasing number of secure property values (passwords, tokens,
 * etc) from strings. <br>
 * The trick is to instantiate this class with a set of secure values, then for each input line, call
 * <code>redact(inputLine)</code> which returns, if this contains any secure values, the input line with the secure value
 * masked. <br>
 * Once the end of input has been reached, call <code>flush()</code> or <code>redact(input, true)</code> which will flush
 * any remaining chars not yet decided on <br>
 * The idea is to determine when a secure value is located in the input stream and redact it rather than printing it to
 * output.
 * 
 */

@Deprecated
public class Redactor {
    
    /**
     * One mask is printed per secret value, not per character.
     */
    public static final String MASK = "****";

    private TreeSet<String> secureProperties;

    private String input = "";

    private int index = 0;

    private int secureValuesFound = 0;

    int possibleRedactionRange = -1;

    /**
     * Longer values sort first, ties by reverse natural order, so first() is the longest value and
     * findMatch tries longer values before their prefixes. Equal strings compare as 0, so
     * duplicates collapse.
     */
    private Comparator<String> secValComparator = new Comparator<String>() {
        public int compare(String s1, String s2) {
            int compVal;
            if(s2.length() > s1.length()) {
                compVal = 1;
            }
            else if(s2.length() < s1.length()) {
                compVal = -1;
            }
            else {
                compVal = s2.compareTo(s1);
            }
            return compVal;
        }
    };

    public Redactor(Collection<String> secureValues) {
        secureProperties = new TreeSet<String>(secValComparator);
        addAll(secureValues);
    }

    public Redactor() {
        secureProperties = new TreeSet<String>(secValComparator);
    }

    /**
     * Redact the String, removing any secure values, and keeping the line endings the same, clear the previous
     * secureValues, and use the passed in Set
     * 
     * @param secureValues
     *            Secure values to redact
     * @param src
     *            String in with secureValues to redact
     * @return the input String with secureValues redacted with *stars*
     */
    public String redact(Set<String> secureValues, String src) {
        clearSecureProperties();
        addAll(secureValues);
        return redact(src, true);
    }

    /**
     * Redacts the input, treating it as the end of input, so all buffered input is flushed.
     * 
     * @param src
     *            the remaining input string
     * @return the input String with secure values redacted with *stars*
     */
    public String redact(String src) {
        return redact(src, true);
    }

    /**
     * The result of this call will be the stream of input so far, with any secureValues replaced.
     * 
     * In order to support multi-line secure values, some input will usually be buffered in case it matches the start of
     * a secure value. The condition that determines whether input should be buffered is:
     * 
     * 'could the current portion of input end up redacted?' If the answer is yes, then the next call to redact will be
     * required to decide on the redaction or not.
     * 
     * 
     * @param src
     *            Input string to be redacted.
     * @param atEndOfInput
     *            whether this is the end of the whole input. If true, all input is treated as a potential secure value.
     * @return the input decided on so far, with secure values redacted
     */
    public String redact(String src, boolean atEndOfInput) {
        updateInput(src); // add the input string to the internal buffer
        StringBuilder result = new StringBuilder();
        updatePossibleRedactionRange(); // the characters after the whole redaction length that could be unsure

        // With nothing to redact, all buffered input is released at once.
        if (secureProperties.size() == 0 || getLongestValue() == 0) {
            String toRet = input;
            input = "";
            index = 0;
            return toRet; // no secure values - shortcutting.
        }

        // Unless at end of input, a character is decided only while more than
        // possibleRedactionRange characters remain unread, so a secret split across calls is still
        // caught.
        while (canRead(atEndOfInput)) {

            CharSequence reading = substring(input, index); // the rest of the unread input

            CharSequence secureVal = findMatch(reading); // secure value starting at the current position

            // redaction
            if (secureVal == null) {
                if (reading.length() != 0) { // input remains.
                                             // If no secure property was found then just read one character
                    result.append(input.charAt(index)); // append one character at a time
                    index++;
                }
                else {
                    break; // nothing to read
                }
            }
            else { // secure val is not null - found one.
                // redaction of that string and append and move index pointer to end of secure string
                secureVal = resolveOverlappingSecureValues(secureVal, atEndOfInput);
                if (secureVal != null) { // can read this secure val
                    // found secure val in buffer length could end up being redacted.
                    for (int i = 0; i < secureValuesFound; ++i) {
                        result.append(MASK); // print a mask for every secure value found
                    }
                    secureValuesFound = 0;
                    index += secureVal.length(); // move the index pointer along to signal all characters read that make up the secure value
                }
                else {
                    // The span can't be decided yet; unread input stays buffered for the next
                    // call.
                    break; // won't know whether secure val can be read till later.
                }
            }
        }
        // Keeps only undecided characters for the next call.
        trimInput();
        return result.toString();
    }

    /**
     * Trim/flush any characters failing any secure values of their full length
     * 
     * @return flushed input
     */
    public String flush() {
        // Empty input with atEndOfInput set releases everything still buffered.
        return redact("");
    }

    public void addSecureProperty(String secureProp) {
        // An empty value would match at every position without moving index forward.
        if (secureProp != null && secureProp.length() > 0) {
            secureProperties.add(secureProp);
        }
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

    public boolean canRead(boolean atEndOfInput) {
        return canRedactThisValue("", atEndOfInput);
    }

    /**
     * Grows the span while another value not already inside it starts within it. Example: values
     * "abc" and "cde" on input "abcde": "cde" starts at offset 2, the span becomes "abcde", and
     * two masks are printed. The loop bound is re-read, so the grown span is scanned too.
     */
    private CharSequence resolveOverlappingSecureValues(final CharSequence initialSecureVal, boolean atEndOfInput) {
        CharSequence secureValue = initialSecureVal;
        for (int i = 0; i < secureValue.length(); ++i) {
            for (String secVal : secureProperties) {
                if (contains(secureValue, secVal)) {
                    continue;
                }
                else {
                    if (startsWith(input, secVal, index + i)) {
                        secureValue = substring(input, index, index + secVal.length() + i);
                        secureValuesFound++;
                        break;
                    }
                }
            }

        }

        if (!canRedactThisValue(secureValue, atEndOfInput)) {
            // Counts are discarded on deferral; findMatch resets them when the position is
            // retried.
            secureValuesFound = 0;
            return null;
        }
        else {
            return secureValue;
        }

    }

    private boolean canRedactThisValue(CharSequence secValue, boolean atEndOfInput) {
        // Example: longest value 4 gives a range of 7; with 12 characters unread, a 4-character
        // value is decided since 12 - 4 = 8 > 7.
        return atEndOfInput || (input.length() - index - secValue.length() > possibleRedactionRange);
    }

    /**
     * Returns the first secure value that the passed in reading starts with, or null if there is none
     */
    private String findMatch(CharSequence reading) {
        for (String value : secureProperties) {
            if (startsWith(reading, value, 0)) {
                secureValuesFound = 1;
                return value;
            }
        }
        return null;
    }

    private CharSequence substring(CharSequence s, int start) {
        return new CharSubSequence(s, start, s.length());
    }

    private CharSequence substring(CharSequence s, int start, int end) {
        return new CharSubSequence(s, start, end);
    }

    private boolean startsWith(CharSequence source, CharSequence target, int offset) {
        int tlen = target.length();
        // False when the target would not fit at the offset, including negative offsets.
        if (offset < 0 || offset > source.length() - tlen) {
            return false;
        }
        // Test the characters. Go out early if a test fails.
        for (int ti = 0, si = offset; ti < tlen; ++ti, ++si) {
            if (source.charAt(si) != target.charAt(ti)) {
                // mismatch
                return false;
            }
        }
        return true;
    }

    private boolean contains(CharSequence source, CharSequence target) {
        if (source == null || target == null) {
            return false;
        }
        int slen = source.length();
        int tlen = target.length();
        if (slen < tlen) {
            return false;
        }
        // an empty target is always contained
        if (tlen == 0) {
            return true;
        }
        char first = target.charAt(0);
        // The end of the string where it makes sense to start looking.
        int max = slen - tlen;
        // For each character in this. (There are enough to match the whole string.)
        for (int si = 0; si <= max; si++) {
            // Find next character matching the first.
            while (si <= max && source.charAt(si) != first) {
                si++;
            }
            if (si <= max) {
                //found the first match - now match the rest of the characters
                int sj = si + 1;
                int ti = 1;
                int end = sj + tlen - 1;
                while (sj < end && source.charAt(sj) == target.charAt(ti)) {
                    sj++;
                    ti++;
                }
                // Did we match the entire string?
                if (sj == end) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Flush any 'seen' input - fully read values will already be redacted
     */
    private void trimInput() {
        input = input.substring(index);
        index = 0;
    }

    /**
     * 
     * @return the length of the longest secure value
     */
    private int getLongestValue() {
        if (secureProperties.size() == 0) {
            return 0;
        }
        String longest = secureProperties.first();
        if (longest == null) {
            return 0;
        }
        return longest.length();
    }

    private void updateInput(String in) {
        input += in;
    }

    private void updatePossibleRedactionRange() {
        // Twice the longest value minus one leaves room for a value that starts inside a match
        // plus the match itself.
        possibleRedactionRange = (getLongestValue() * 2) - 1;
    }
}
