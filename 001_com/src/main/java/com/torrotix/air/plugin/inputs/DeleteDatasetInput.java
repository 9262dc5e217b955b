/*
 * Reads and checks the inputs of a dataset-delete step: dataset names one per line, an optional
 * member list, a prefix for temporary dataset names and the ISPF gateway path. validateInputs
 * rejects empty required values, relative GDG references and wildcards. It also rejects dataset
 * and member combinations that leave the target ambiguous.
 */
package com.torrotix.air.plugin.inputs;

import com.ibm.jzos.ZFile;

import java.util.Properties;
import java.util.regex.Pattern;

public class DeleteDatasetInput
{
    private static final String LINE_SEPARATOR = System.lineSeparator();

    private final String datasets;
    private final String members;
    private final String tempDsnPrefix;
    private final String ispfGatewayBinariesPath;
    
    public DeleteDatasetInput(Properties inputProperties)
    {
        // Each property key must be present, since every value is trimmed at once; a blank temp
        // prefix falls back to the user's default high-level qualifier.
        this.datasets = inputProperties.getProperty("datasetName").trim();
        this.members = inputProperties.getProperty("membersList").trim();
        this.tempDsnPrefix = inputProperties.getProperty("tempDsnPrefix").trim().isEmpty() ? 
        		ZFile.getDefaultHLQ() : inputProperties.getProperty("tempDsnPrefix").trim();
        this.ispfGatewayBinariesPath = inputProperties.getProperty("ispfGatewayPath").trim();
    }

    public void validateInputs()
    {
        if (datasets.isEmpty())
        {
            throw new MissingInputException("Datasets cannot be empty.");
        }

        // MULTILINE lets ^ match at each line start, so any listed name ending in a signed or
        // unsigned number in parentheses, such as PROD.GDG(-1) or PROD.GDG(0), is refused.
        if (Pattern.compile("^.+\\([+-]?\\d+\\)", Pattern.MULTILINE).matcher(datasets).find())
        {
            throw new InvalidInputException("GDG dataset with relative generation number is not supported.");
        }
        
        checkForAnyWildcards();

        // This check must run before the next one: Pattern.matches needs the whole string to match
        // and . does not cross line breaks, so the next check only works on single-line input.
        if (hasMultipleDatasetsWithMemberList())
        {
            throw new InvalidInputException("Datasets must contain only one PDS for deleting members specified in members list.");
        }

        if (hasDatasetWithMemberAlongWithMemberList())
        {
            throw new InvalidInputException("Datasets contain member along with member list.");
        }
        
        if (ispfGatewayBinariesPath.isEmpty())
        {
        	throw new MissingInputException("ISPF Gateway Path cannot be empty.");
        }
    }
    
    private void checkForAnyWildcards()
    {
    	if ((members.contains("*")) || members.contains("%"))
    	{
    		throw new InvalidInputException("Wildcards (*) or (%) are not allowed in the member names to be deleted.");
    	}
    	
    	if ((datasets.contains("*")) || datasets.contains("%"))
    	{
    		throw new InvalidInputException("Wildcards (*) or (%) are not allowed in the datasets to be deleted.");
    	}
    }

    private boolean hasDatasetWithMemberAlongWithMemberList()
    {
        // True for A.PDS(MEM1) with a non-empty member list, since members would then be named in
        // two places.
        return Pattern.matches(".+\\(.+\\).*", datasets) && !members.isEmpty();
    }

    private boolean hasMultipleDatasetsWithMemberList()
    {
        return datasets.contains(LINE_SEPARATOR) && !members.isEmpty();
    }

    public String getDatasets()
    {
        return datasets;
    }

    public String getMembers()
    {
        return members;
    }

    public String getDsnPrefix()
    {
        return tempDsnPrefix;
    }
    
    public String getIspfGatewayBinariesPath() 
    {
		return ispfGatewayBinariesPath;
	}
}
