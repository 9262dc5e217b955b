package com.torrotix.air.plugin_command.redaction;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Streaming redactor. Text arrives in chunks, and the tail of each chunk is held back so that a
 * secure value split across two chunks is still masked. One MASK is written per secure value
 * found, whatever the value's length.
 */
public class Redactor {
	public final static String MASK = "****";
	
    // Variables that hold Secure Property values for which a  match 
	// is to be looked for. This is sorted with longer values first so 
	// that overlapping values can be resolved. 
	// For instance: if input = abc and secure values = {ab, abc} where
	// both secure values 'ab' and 'abc' are subsets of the input,
	// we want the value 'abc' to be matched first before matching 'ab'.
    private TreeSet<String> secureProperties;                       
    
	// The buffered input we will be applying the redaction to.
	private String input = "";
	
	// The current reading position
	private int index = 0;
	
	private int secureValuesFound = 0;
	
	/**
	 * Number of trailing characters held back for the next call. It is set to 2 * longest value -
	 * 1 before each scan, so a longest value of 4 gives 7. It stays -1 only until the first
	 * redact.
	 */
	int possibleRedactionRange = -1;
	
	// A comparator for sorting secure vals by length,
	// and then alphabetically. The longest values
	// will appear first in the list of secure values.
	private Comparator<String> secValComparator =  
		new Comparator<String> (){
		// Longer strings sort first, and equal lengths sort in reverse alphabetical order. It
		// returns 0 only for equal strings, so the TreeSet drops duplicates. Adding null throws
		// NullPointerException on length().
		public int compare (String s1, String s2){
			int compVal;
			if (s2.length() > s1.length())
				compVal = 1;
			else if (s2.length() < s1.length())
				compVal = -1;
			else 
				compVal = s2.compareTo(s1);
			return compVal;
		}
	};
	
	/**
	 * Constructor
	 * @param secureValues. A collection of secure values
	 */
	public Redactor(Collection<String> secureValues){
		this.secureProperties = new TreeSet<String>(secValComparator);
		this.secureProperties.addAll(secureValues);
	}
	
	public Redactor(){
		this.secureProperties = new TreeSet<String>(secValComparator);
	}
	
	/**
	 * Convenience Method.
	 * Creates a new set of secure properties, and calls redact.
	 * @param secureValues. A collection of secure values for redaction
	 * @param input. A string to apply redaction to.
	 */
	public String redact(Set<String> secureValues, String input){
		// Replaces the whole set rather than merging the new values into it.
		this.clearSecureProperties();
		this.secureProperties.addAll(secureValues);
		// Treated as end of input, so all buffered text is scanned and returned, including text
		// held back by earlier streaming calls.
		return redact(input, true);
	}
	
	public String redact(String input){
		return redact(input, true);
	}
	
	/**
	 * Scans and redacts the input character by character.
	 * @return the current input with the scan section 
	 * replaced with mask.
	 */
	public String redact(String input, boolean isEndOfInput) {
		// Appends the new text to whatever the previous call left unscanned.
		updateInput(input);
		StringBuilder result = new StringBuilder();
		int secVallength = 0;
		// Recomputed on every call, because values may have been added or removed since the last
		// one.
		updatePossibleRedactionRange();
		// Short-circuit if we have no values to scan, 
		// or if all values to scan are of length 0.
		if ((secureProperties.size() == 0) || (getLongestValue() == 0)) {
			// Hands back the buffer unredacted and empties it, so nothing is left held back.
			String unredacted = this.input;
			this.input = "";
			index = 0;
			return unredacted;
		}
        // Unless this is the end of input, scanning stops once no more than possibleRedactionRange
        // characters remain past index. Those characters stay buffered.
        while (canRead(isEndOfInput)) {
        	CharSequence reading = substring(this.input, index);
        	CharSequence match = findMatch(reading);
        	if (match != null){
        		// null means the extended match ends too close to the end of the buffer. The loop
        		// stops without advancing, and the match is tried again on the next call with more
        		// input.
        		match = resolveOverlappingSecureValues(match, isEndOfInput);
            	if (match != null){
            		// One MASK per secure value merged into the match. Values "abc" and "cde" over
            		// "abcde" give two masks.
            		for (int i = 0; i < secureValuesFound; i++){
            			result.append(MASK);
            		}
            		secureValuesFound = 0;
            		
            		secVallength = match.length();				
            		index = index + secVallength;
            		continue;
            	}
            	else
            		break;
        	}
        	
        	if (reading.length() != 0){
        		result.append(this.input.charAt(index));
        		index++;
        	} else {
        		break;
        	}
        }
        trimInput();
        return result.toString();
	}
	
	/**
	 * Redacts whatever input is still buffered, treating it as
	 * the end of the input.
	 * @return the flushed and scanned input.
	 */
	public String flush(){
		// An empty chunk marked as end of input releases everything still held back.
		return redact("");
	}
	
	/**
	 * Adds secure property to the scanner.
	 */
	public void addSecureProperty(String secureProp){
		secureProperties.add(secureProp);
	}
	
	/**
	 * Removes a secure property from the scanner.
	 */
	public void removeSecureProperty(String secureProp){
		secureProperties.remove(secureProp);
	}
	
	/**
	 * Removes all secure properties from the scanner.
	 */
	public void clearSecureProperties(){
		secureProperties.clear();
	}
	
	/**
	 * Adds a collection of strings to be tested as secure properties
	 */
	public void addAll(List<String> secureProps){
		for (String secureProp:secureProps){
			addSecureProperty(secureProp);
		}
	}
	
	/**
	 * Convenience method. If there is enough to read,
	 * then returns true
	 * @return true if the redactor can read
	 */
	public boolean canRead(boolean isEndOfInput){
		return canRedactThisValue("", isEndOfInput);
	}
	
	/**
	 * Checks the postfix of the initial Secure Value, and extends the length of
	 * the secure value if the following characters also match other secure values.
	 * Note, that this method does not currently verify that the extended string entirely 
	 * matches another secure value, only that the initial secure property matches the 
	 * start of the string and that its length is extended. ie. input = xyz, secureVal = xy,
	 * resolvedVal = x, where x also matches the start of another secure value say ab, 
	 * but xy did not.
	 * @param initialSecureVal
	 * @return the largest string that matches a secureValue.
	 */
	private CharSequence resolveOverlappingSecureValues(CharSequence initialSecureVal, 
			boolean isEndOfInput){
		// The loop bound re-reads returnVal.length(), so positions newly covered by an extension
		// are checked too and overlaps chain. A value already contained in returnVal is skipped,
		// so it neither extends nor counts twice.
		CharSequence returnVal = initialSecureVal;
		
		// Check the postfix of initialSecureVal to determine if any 
		// other secure values should be redacted starting at this position
		// ie. if desc0 is a secure property, and we are reading "desc2"
		// then we should only substitute desc2. 
		for (int i=0; i<returnVal.length(); i++){
			for (String s:secureProperties){
				if ((!contains(returnVal, s)) && 
						startsWith(input, s, index+i)){
					// Extends to index + i + s.length(). startsWith has already shown this end
					// lies within input.
					returnVal = substring(input, index, (index+s.length()+i));
					secureValuesFound++;
					break;
				}
			}
		}
		
		if (!canRedactThisValue(returnVal, isEndOfInput)){
			secureValuesFound = 0;
			return null;
		}
		
		return returnVal;
	}
	
	/**
	 * Checks if there is enough input for us to redact this value.
	 * @return true if the value can be redacted now
	 */
	private boolean canRedactThisValue(CharSequence secValue, boolean isEndOfInput){
		// Example: buffer of 20, index 5, value length 4, range 7 gives 11 > 7, so the value can
		// be redacted now.
		return (isEndOfInput || input.length() - index - secValue.length() > 
			possibleRedactionRange);
	}
	
	/**
	 * Compares the input string with the secure property value, starting at the current 
	 * reading position. 
	 * @return the first secure property value the input starts with, or null
	 */
	private String findMatch(CharSequence reading){
		// Iteration is longest first, so the longest value at the current position wins.
		for (String value:secureProperties){
			if (value.length() != 0 && startsWith(reading, value, 0)){
				secureValuesFound = 1;
				return value;
			}
		}
		return null;
	}
	
	/* Quick implementation of String.substring using 
	 * different implementations of CharSequences
	 * Does not have error checking!
	 */
	private CharSequence substring(CharSequence orginalSeq, int start){
		CharSequence result = new CharSubSequence(orginalSeq, start, orginalSeq.length());
		return result;
	}
	private CharSequence substring(CharSequence orginalSeq, int start, int end){
		CharSequence result = new CharSubSequence(orginalSeq, start, end);
		return result;
	}
	
	private boolean startsWith(CharSequence in, CharSequence prefixSeq, int toffset) {
		char ta[] = in.toString().toCharArray();
		char pa[] = prefixSeq.toString().toCharArray();
        int to = toffset;
        int po = 0;
        int pc = pa.length;
        // A negative offset, or a prefix that runs past the end, gives false instead of an index
        // error.
        if ((toffset < 0) || (toffset > ta.length - pc)) {
            return false;
        }
        while (--pc >= 0) {
            if (ta[to++] != pa[po++]) {
                return false;
            }
        }
        return true;
    }
	
	private boolean contains(CharSequence s1, CharSequence s2) {
	    if (s1 == null || s2 == null){
	    	return false;
	    }
		String str1 = s1.toString();
		String str2 = s2.toString();
	    return str1.indexOf(str2) >= 0;
	}
	
	/**
	 * Removes the characters that have already been scanned
	 */
	private void trimInput() {
		// Keeps only the unscanned characters, so the next call starts again at 0.
		this.input = this.input.substring(index);
		index = 0;
	}
	
	/**
	 * @return the length of the longest string to be scanned. 
	 */
	private int getLongestValue(){
		if (secureProperties.size() == 0)
			return 0;
		// first() is the longest value because of the comparator's ordering.
		String longest = secureProperties.first();
		if (longest == null)
			return 0;
		return longest.length();
	}
	
	private void updateInput(String input) {
		this.input = this.input + input;
	}
	
	private void updatePossibleRedactionRange(){
		possibleRedactionRange = (2 * getLongestValue() - 1);
	}
}
