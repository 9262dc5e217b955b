package com.ibm.cics.ucd.properties;

import com.ibm.cics.ucd.msg.CICSUCDMessage;

public class DataSetNameProperty extends StringProperty {
	static final String COPYRIGHT = "Licensed Materials - Property of Example Corp. All Rights Reserved.";

	public final static String REGEX_DATASET_ALLOWABLE_CHARS = "[A-Za-z0-9\\$@#\\.\\-]*"; 

	public final static String DATASET_ALLOWABLE_CHARS = "A-Z, 0-9, $@#.-"; //$NON-NLS-1$

	public static final String REGEX_DATASET_FIRST_CHARS = "[A-Z]";

	public final static String DATASET_FIRST_CHARS = "A-Z"; //$NON-NLS-1$

	// Maximum length of a DataSet name is 44 characters, split into max. 8 character sections delimited by periods

	static final int DEFAULT_MAX_DATASET_LENGTH = 44;

	
	
	/**
	 * Construct an instance of dataset name property validation 
	 * @param labelName
	 */
	public DataSetNameProperty(String labelName,boolean required) throws PropertyException {
		super(labelName,required, DEFAULT_MAX_DATASET_LENGTH);
	}

	
	/**
	 * maxLength replaces the 44-character default used by the other constructor.
	 */
	public DataSetNameProperty(String labelName,boolean required, Integer maxLength) throws PropertyException {
		super(labelName,required, maxLength);
	}
	
	@Override
	protected String validate(String propertyValue) throws ParsePropertyException {
		// first all the characters must be allowed characters
		propertyValue = propertyValue.toUpperCase();
		// The value is uppercased before the checks, so lowercase input still passes the
		// uppercase-only first-character check, and the uppercased form is what gets returned.
		stringValidator.validateCharactersRegex(label, propertyValue, REGEX_DATASET_ALLOWABLE_CHARS, DATASET_ALLOWABLE_CHARS);
		stringValidator.validateFirstCharacterRegex(label, propertyValue, REGEX_DATASET_FIRST_CHARS, DATASET_FIRST_CHARS);
		validateLengthofSection(propertyValue);
		return propertyValue;
	}

	

	private void validateLengthofSection(String propertyValue) throws ParsePropertyException {
		// Each period-delimited section may hold at most 8 characters, so "PROD.ABCDEFGHI" fails
		// on its 9-character second section.
		String[] splitString = propertyValue.split("[.]");
		for (String s : splitString) {
			if (s.length() > 8) {
				throw new ParsePropertyException(CICSUCDMessage.InvalidFormat);
			}
		}
	}

}
