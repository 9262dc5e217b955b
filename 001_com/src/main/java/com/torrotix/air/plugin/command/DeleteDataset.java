/*
 * Runs a deploy step that deletes z/OS datasets, or members of one PDS, named in step properties
 * that AirPluginTool reads using the two command-line arguments. datasetName holds one name per
 * line, and membersList optionally holds one member name per line. Wildcards and relative GDG
 * references stop the step with status 1 before anything is deleted. With no members listed, each
 * named dataset that exists is removed; with members listed, each existing member of the single
 * PDS is removed.
 */
package com.torrotix.air.plugin.command;

import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.torrotix.zos.common.util.GenericHelper;
import com.torrotix.airplugins.AirPluginTool;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Properties;
import java.util.regex.Pattern;

public class DeleteDataset {
	
	/** 
     * DeleteDataset step. 
     */ 
    public static void main(String[] args) {
    	
    	// Success exits with ERR_CODE - 1, which is 0, while each caught exception falls through
    	// to the final exit with status 1.
    	int ERR_CODE = 1;
    	
    	try {
    		
    		AirPluginTool apTool = new AirPluginTool(args[0], args[1]);
            final Properties inputProperties = apTool.getStepProperties();
            
    		// A missing property makes trim throw NullPointerException, which the generic catch
    		// turns into a stack trace and status 1.
    		String inDatasetNames = inputProperties.getProperty("datasetName").trim();
    		String membersList = inputProperties.getProperty("membersList").trim();
    		
    		if (GenericHelper.isNullOrEmpty(inDatasetNames)) {
    			System.out.println(" [Error] Dataset Name cannot be empty.");
    			System.exit(1);
    		}

    		// Wildcards are checked across the whole text, so a single * on any line rejects every
    		// name before anything is deleted.
    		if (inDatasetNames.contains("*") || inDatasetNames.contains("%")) {
				System.out.println(" [Error] Wildcards (*) or (%) are not allowed in the dataset names to be deleted.");
				System.exit(1);
			}

			if (membersList.contains("*") || membersList.contains("%")) {
				System.out.println(" [Error] Wildcards (*) or (%) are not allowed in the member names to be deleted.");
				System.exit(1);
			}
			
    		BufferedReader bufReader = new BufferedReader(new StringReader(inDatasetNames));
    		
    		String line;
	        int lineNo = 0;
            
            while ((line = bufReader.readLine()) != null) {
            	
            	lineNo++;
            	
            	if (GenericHelper.isNullOrEmpty(line)) {
        			continue;
        		}
            	
            	// Matches any line with parentheses that hold only an optional sign and digits,
            	// such as A.B(-1), A.B(+2), A.B(0) or A.B(); a member reference such as A.B(MEM)
            	// passes.
            	if (Pattern.matches(".*\\([+-]?\\d*\\).*", line)) {
            		System.out.println(" [Error] Found GDG dataset with relative generation number at line no " + lineNo + " and is not supported.");
        			System.exit(1);
            	} 
            	
                String datasetName = getResolvedDataset(line);
                
                // An empty members list deletes whole datasets, and a dataset that does not exist
                // only gets a warning before the loop continues.
                if (GenericHelper.isNullOrEmpty(membersList)) {
                    
                    String zFileDsn = ZFile.getSlashSlashQuotedDSN(datasetName, true);
                    
                	if (!ZFile.dsExists(zFileDsn)) {
                		System.out.println(" [Warning] Dataset " + datasetName + " at line no " + lineNo + " does not exist.");
            			continue;
            		}
                	
                	ZFile.remove(zFileDsn);
                	
            		System.out.println(" [Info] Deleted " + datasetName);
            		
                } else {

					// Reading one more line enforces a single dataset in member mode: any further
					// line, even a blank one, fails the step. Because the loop breaks after the
					// member deletes, no line after the first is ever processed.
					if (bufReader.readLine() != null) {
						System.out.println(" [Error] Dataset name must contain only one PDS for deleting members specified in members list");
						System.exit(1);
					}

					deleteDatasetMembers(datasetName, membersList);
					
					break;
	                    
                }
            }   
            
            System.exit(ERR_CODE - 1);
            
        }
        catch(ZFileException zfe) {
        	// A ZFile failure prints the failing name and the errno text, then falls through to
        	// exit with status 1.
        	System.out.println(" [Error] Operation failed for dataset - " + zfe.getFileName());
        	System.out.println(zfe.getErrnoMsg());
    	} 
        catch(Exception e) {
    		e.printStackTrace();
    	}
    
    	System.exit(ERR_CODE);
    	
    } 

    /**
     * A quoted name has every quote replaced by a space and is then trimmed, so 'A.B' gives A.B;
     * an unquoted name is qualified by ZFile.getFullyQualifiedDSN.
     */
    private static String getResolvedDataset(String name) {

		name = name.trim();
    	
		String datasetName;

		if (name.startsWith("'"))
			datasetName = name.replace('\'', ' ').trim();
		else
			datasetName = ZFile.getFullyQualifiedDSN(name);
		
		return datasetName;
	}
    
    private static void deleteDatasetMembers(String datasetName, String membersList) throws Exception {

		// A missing PDS only warns and returns, so the step still ends with status 0.
		String zPdsDsn = ZFile.getSlashSlashQuotedDSN(datasetName, true);
		
		if (!ZFile.dsExists(zPdsDsn)) {
			System.out.println(" [Warning] Dataset " + datasetName + " does not exist.");
			return;
		}
		
		System.out.println("....Deleting members in PDS " + datasetName );
		
		BufferedReader reader = new BufferedReader(new StringReader(membersList));
		
		String member;

		while ((member = reader.readLine()) != null) {
			
			if (GenericHelper.isNullOrEmpty(member)) {
    			continue;
    		}
			
			member = member.trim();
			
			// Each trimmed member line is appended as DSN(MEMBER), so A.PDS and MEM1 give
			// A.PDS(MEM1), and the member is removed only if it exists.
			String pdsMember = datasetName + '(' + member + ')';
			String zFileDsn = ZFile.getSlashSlashQuotedDSN(pdsMember, true);
			
			if (!ZFile.dsExists(zFileDsn)) {
				System.out.println(" [Warning] Skipped deleting " + member + " as member does not exist.");
				continue;
			}
					
			ZFile.remove(zFileDsn);
			System.out.println(" [Info] Deleted " + member);
				
		}
		
	}
}
