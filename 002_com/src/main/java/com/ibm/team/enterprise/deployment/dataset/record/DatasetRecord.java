package com.ibm.team.enterprise.deployment.dataset.record;

/**
 * One record (line) of an input dataset of a toolkit REXX program.
 */
public interface DatasetRecord {

	String getRecord();

}
