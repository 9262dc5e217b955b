package com.ibm.team.enterprise.deployment.mappings;

/**
 * Unchecked; thrown for a dataset mapping rule that is not "source,target".
 */
public class InvalidDatasetMappingException extends RuntimeException {

	public InvalidDatasetMappingException(String message) {
		super(message);
	}

}
