/*
 * Turns the datasets and members text of a delete input into DELETE action records, which
 * getActionRecords returns after load has run. When members is empty, each non-blank line of
 * datasets becomes one record: a PDS member record when it ends in NAME(MEMBER), otherwise a
 * sequential dataset record. When members is given, datasets is taken as one dataset name and each
 * non-blank member line becomes a member record for it. Quoted names have their quotes stripped;
 * unquoted names are fully qualified through ZFile.
 */
package com.ibm.torrotix.zos.common.util;

import com.ibm.jzos.ZFile;
import com.ibm.torrotix.zos.dataset.util.ActionRecord;
import com.torrotix.air.plugin.inputs.DeleteDatasetInput;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DeleteActionRecordsLoader {

    private static final String SINGLE_QUOTE = "'";

    /**
     * Each load call appends to this list, so records accumulate if load runs more than once.
     */
    private final List<ActionRecord> actionRecords = new ArrayList<ActionRecord>();
    private final String datasets;
    private final String members;

    public DeleteActionRecordsLoader(final DeleteDatasetInput deleteDatasetInput){
        this.datasets = deleteDatasetInput.getDatasets();
        this.members = deleteDatasetInput.getMembers();
    }

    public void load() throws Exception {
        if(this.members.isEmpty()) {
            this.loadRecordsForEachDataset(this.datasets);
        } else {
            this.loadRecordsForDatasetForEachMember(this.datasets,this.members);
        }
    }

    private void loadRecordsForEachDataset(final String datasets) throws Exception {
        try(final BufferedReader bufferedReader = new BufferedReader(new StringReader(datasets))) {
            String datasetLine;
            while ((datasetLine = bufferedReader.readLine()) != null) {

                if (datasetLine.trim().isEmpty()) {
                    //avoid blank lines
                    continue;
                }

                final String qualifiedDataset = this.getFullyQualifiedDataset(datasetLine.trim());

                this.actionRecords.add(this.createActionRecordWithDataset(qualifiedDataset));
            }
        }
    }

    private ActionRecord createActionRecordWithDataset(final String qualifiedDataset) {
        final ActionRecord actionRecord = new ActionRecord("DELETE");

        if (isPdsWithMember(qualifiedDataset)) {
            // For PROD.LOAD(MEMA) the parenthesis is at index 9, giving dataset PROD.LOAD and,
            // from index 10 up to the closing parenthesis, member MEMA.
            int indexOfOpenParentheses = qualifiedDataset.indexOf("(");
            final String dataset = qualifiedDataset.substring(0, indexOfOpenParentheses);
            final String member = qualifiedDataset.substring(indexOfOpenParentheses + 1, qualifiedDataset.length() - 1);
            actionRecord.setTargetPdsWithMember(dataset, member);
        } else {
            actionRecord.setSequentialTargetDataset(qualifiedDataset);
        }

        return actionRecord;
    }

    private static boolean isPdsWithMember(final String dataset) {
        // Needs at least one character before the parenthesis and inside it, with the closing
        // parenthesis last, so A() or A(B)C are treated as sequential.
        return Pattern.matches(".+\\(.+\\)$", dataset);
    }

    private String getFullyQualifiedDataset(final String inputDataset){
        String datasetName;
        // A quote anywhere makes the name count as already qualified, and every quote is removed,
        // so 'HLQ.DATA' becomes HLQ.DATA.
        if (inputDataset.contains(SINGLE_QUOTE)) {
            datasetName = removeSingleQuotes(inputDataset);
        } else {
            datasetName = ZFile.getFullyQualifiedDSN(inputDataset);
        }

        return datasetName;
    }

    private static String removeSingleQuotes(final String dataset) {
        return dataset.replace(SINGLE_QUOTE, "");
    }

    private void loadRecordsForDatasetForEachMember(final String dataset, final String members) throws Exception {
        // The whole datasets text is qualified untrimmed and unsplit, so it must hold a single
        // name.
        final String qualifiedDataset = this.getFullyQualifiedDataset(dataset);

        try(final BufferedReader reader = new BufferedReader(new StringReader(members))) {
            String member;
            while ((member = reader.readLine()) != null) {
                if (member.trim().isEmpty()) {
                    //remove blank lines
                    continue;
                }

                final ActionRecord actionRecord = new ActionRecord("DELETE");
                actionRecord.setTargetPdsWithMember(qualifiedDataset, member.trim());

                this.actionRecords.add(actionRecord);
            }
        }
    }

    public List<ActionRecord> getActionRecords() {
        return actionRecords;
    }
}
