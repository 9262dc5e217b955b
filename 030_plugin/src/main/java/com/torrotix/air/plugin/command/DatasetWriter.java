/*
 * Writes a block of text into a z/OS dataset, one record per line, through the JZOS ZFile and
 * RecordWriter classes. The constructor stores the step's input and output properties, and
 * execute() reads every parameter before doing anything else. When allocation is requested, it can
 * delete the old dataset, then builds a BPXWDYN allocation command; if a member was given, it
 * reads the resolved name back through the DD. It then records the final name in outputProperties,
 * works out the usable record length from the dataset's attributes, and writes each line padded to
 * that length in the platform encoding. It returns 0 on success and 1 on any validation failure or
 * exception.
 */
package com.torrotix.air.plugin.command;

import com.ibm.jzos.RecordWriter;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZUtil;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Properties;

public class DatasetWriter {
    
    private Properties inputProperties;
    private Properties outputProperties;

    public DatasetWriter(Properties inputProperties, Properties outputProperties) {
        this.inputProperties = inputProperties;
        this.outputProperties = outputProperties;
    }
    
    public int execute() {
        //constants
        int ERR_CODE = 1;
        String SLASH_SLASH_PREFIX = "//";
        String DD_PREFIX = "DD:";
        
        try {
            
            
            //fetch parameter values from inputProperties
            String inputText = inputProperties.getProperty("inputText");
            // Calling trim() on a missing property throws NullPointerException, which the outer
            // catch turns into exit code 1; so each trimmed or parsed property here is effectively
            // required.
            String zDataset = inputProperties.getProperty("zDataset").trim().toUpperCase();
            String allocateDataset = inputProperties.getProperty("allocateDataset").trim().toUpperCase();
            String deleteExistingDataset = inputProperties.getProperty("deleteExistingDataset").trim().toUpperCase();
            String volumeSerial = inputProperties.getProperty("volumeSerial").trim();
            String spaceUnit = inputProperties.getProperty("spaceUnit");
            String averRecUnit = inputProperties.getProperty("averRecUnit");
            int primaryQuantity = Integer.parseInt(inputProperties.getProperty("primaryQuantity").trim());
            int secondaryQuantity = Integer.parseInt(inputProperties.getProperty("secondaryQuantity").trim());
            String recordFormat = inputProperties.getProperty("recordFormat");
            int recordLength = Integer.parseInt(inputProperties.getProperty("recordLength").trim());
            int blockSize = Integer.parseInt(inputProperties.getProperty("blockSize").trim());
            // Only a case-insensitive "true" enables append; any other value overwrites the
            // dataset.
            boolean isAppend = inputProperties.getProperty("isAppend").toUpperCase().equals("TRUE");

            //Check if the input text is null or empty
            if (isNullOrEmpty(inputText)) {
                System.out.println(" [ERROR] Input Text cannot be null or empty");
                return ERR_CODE;
            }

            //Check if the dataset name is null or empty
            if (isNullOrEmpty(zDataset)) {
                System.out.println(" [ERROR] Dataset name cannot be null or empty");
                return ERR_CODE;
            }

            //append //' or //" and ' or " to Dataset name
            String zFileDataset = ZFile.getSlashSlashQuotedDSN(zDataset, true);
            
            //check if dataste is to be allocated 
            if(allocateDataset.equals("TRUE")){
                
                //delete the dataset if it exists
                if(deleteExistingDataset.equals("TRUE")){
                    // The existence check and delete run only when allocation is also requested;
                    // with allocateDataset false, deleteExistingDataset is ignored.
                    if(ZFile.dsExists(zFileDataset)){
                        System.out.println(" [INFO] Deleting existing dataset");
                        ZFile.remove(zFileDataset);
                    }
                    else{
                        System.out.println(" [INFO] Dataset does not exist");
                    }
                }

                //allocate Dataset
                System.out.println(" [INFO] Allocating Dataset with passed paramters");
                String ddName = ZFile.allocDummyDDName();
                // For example, a name "A.B", lrecl 80, blksize 800, space 1,1 and unit TRACKS give
                // "alloc fi(<dd>) da(A.B) dsorg(PS) lrecl(80) blksize(800) space(1,1) TRACKS
                // RECFM(FB)  dir(0) reuse new catalog msg(wtp) ".
                String createDatasetAlloc = "alloc fi("+ddName + ") da(" 
                + zDataset + ") dsorg(PS) lrecl(" + recordLength 
                + ") blksize(" + blockSize + ") space(" + primaryQuantity + "," 
                + secondaryQuantity + ") " + spaceUnit + " RECFM(" + recordFormat 
                + ")  dir(0) reuse new catalog msg(wtp) ";
                
                // The value "---" means no average-record unit was chosen, so no avgrec clause is
                // added.
                if (!averRecUnit.equals("---")){
                    createDatasetAlloc += "avgrec("+averRecUnit+") ";
                }
                    
                if (!isNullOrEmpty(volumeSerial)) {
                    createDatasetAlloc += "vol("+volumeSerial+") ";
                }
                
                //create dataset
                ZFile.bpxwdyn(createDatasetAlloc);
                
                //check for member and update dataset name with member
                if (zDataset.contains("(")) {
                    // Opening by "//DD:" plus the allocated DD name reads the dataset through the
                    // new allocation, and getActualFilename() returns the name as the system
                    // resolved it.
                    String fileDDname = SLASH_SLASH_PREFIX + DD_PREFIX + ddName;                
                    try{
                        ZFile zFile = new ZFile(fileDDname,"r");            
                        zDataset = zFile.getActualFilename();
                        zFile.close();                
                    }
                    catch(Exception e){
                        // The DD is freed here because the early return skips the free call after
                        // this block.
                        ZFile.bpxwdyn("free fi("+ddName+") msg(wtp)");                    
                        e.printStackTrace();
                        return ERR_CODE;
                    }
                    
                    // The quoted form must be rebuilt from the resolved name, because the
                    // existence check and writer below use it.
                    zFileDataset = ZFile.getSlashSlashQuotedDSN(zDataset, true);                    
                }
                
                //free file
                ZFile.bpxwdyn("free fi("+ddName+") msg(wtp)");                

            }
            
            // The name is stored before the existence check, so it reaches the output file even
            // when 1 is returned, since Main writes the output properties whatever the result.
            outputProperties.put("DatasetName", zDataset);
             
            //check if dataset exists
            if(!ZFile.dsExists(zFileDataset)){
                System.out.println(" [ERROR] Dataset "+zDataset+" does not exist");
                return ERR_CODE;
            }
        
            //determine the record length available for data
            int availableRecLen = 0;
            // The dataset is opened only to read its record format and length, and it is closed in
            // the finally block before writing starts.
            ZFile zfile = new ZFile(zFileDataset, "rb,type=record");            
            
            try{
                int recfmBits = zfile.getRecfmBits();
                int lrecl = zfile.getLrecl();
                // When bit 2 of the record-format bits is set, four bytes are not available for
                // data; for example, an lrecl of 84 leaves 80.
                if ((2 & recfmBits) != 0) {
                    lrecl -= 4;
                }

                availableRecLen = lrecl;
            }finally{
                zfile.close();
            }
            
            RecordWriter recordWriter = null;            
            
            //Write input text into dataset
            try {
                
                //open mode depends on append value
                if (isAppend){
                    // The flag passed to newWriter is the only difference between appending and
                    // overwriting.
                    recordWriter =  RecordWriter.newWriter(ZFile.getSlashSlashQuotedDSN(zDataset, true), 8);                    
                }
                else{
                    recordWriter =  RecordWriter.newWriter(ZFile.getSlashSlashQuotedDSN(zDataset, true), 4);
                }                                                
            
                BufferedReader bufReader = new BufferedReader(new StringReader(inputText));
                String line;
                int lineCount = 0;
                byte[] recBuf = null;         
                
                //get the java representation default character set like Cp1047
                String platformEncoding = ZUtil.getDefaultPlatformEncoding();
                
                while( (line=bufReader.readLine()) != null ) {
                    lineCount = lineCount + 1;                    
                    // Trailing whitespace is stripped, then the line is left-justified and padded
                    // to the record length; with 80, "ABC   " becomes "ABC" followed by 77 spaces.
                    String record = String.format("%-"+availableRecLen+ "s",line.replaceAll("\\s+$",""));
                    
                    //get the byte[] representation of input in platform Encoding
                    recBuf = record.getBytes(platformEncoding);
                    
                    // Padding never shortens a line, so a line longer than the record length fails
                    // here. An 85-character line with 80 available stops the write at that line,
                    // and any records written earlier stay in the dataset.
                    if(recBuf.length > availableRecLen){
                        System.out.println(" [ERROR] Line number "+lineCount+" in input text exceeds available record length of dataset "+availableRecLen);
                        recordWriter.close();
                        return ERR_CODE;
                    }
                    
                    recordWriter.write(recBuf, 0, recBuf.length);
                }            
                
            } finally {
                recordWriter.close();
            }
            
            if (isAppend) {
                System.out.println(" [INFO] Input Text is successfully appended to dataset "+zDataset);                                
            }
            else {
                System.out.println(" [INFO] Input Text is successfully written to dataset "+zDataset);                                                
            }

        } catch (Exception e) {
            e.printStackTrace();
            return ERR_CODE;
        }
        return 0;
    }
    
    /**
     * A string of only whitespace counts as empty.
     */
    private boolean isNullOrEmpty(String str) {
        if (str == null || str.trim().isEmpty()) {
            return true;
        }
        else {
            return false;
        }
    }    
}
