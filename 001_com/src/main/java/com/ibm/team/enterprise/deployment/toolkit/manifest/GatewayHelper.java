/*
 * Copies a text file into a new cataloged sequential dataset of fixed 80-byte records.
 * createDatasetFromFile generates a random, time-stamped name under the HLQ, allocates the dataset
 * with space sized from the file length, and writes each line as one padded record.
 * deleteTempRexxDataset removes the dataset; the write path also calls it before exiting with code
 * 1 on failure. dsnPrefix, datasetName and slashSlashQuotedDSN are shared across these steps, so
 * the name must exist before allocation.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import com.ibm.jzos.RecordWriter;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.jzos.ZUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class GatewayHelper {
		private String fileName;
		private String dsnPrefix;
		private String datasetName;
		private String slashSlashQuotedDSN;
		/**
		 * BLKSIZE holds ten records of AVAILABLE_RECLEN, fitting the fixed-blocked layout.
		 */
		private final int ERR_CODE = 1;
		private final int AVAILABLE_RECLEN = 80;
		private final int BLKSIZE = 800;

		/**
		 * <p>
		 * Constructor initializing following parameters
		 * </p>.
		 * 
		 * @param fileName : contains name of the input text file
		 * @param dsnPrefix : contains HLQ
		 * 
		 */
		public GatewayHelper(String fileName, String dsnPrefix) {
			this.fileName = fileName;
			this.dsnPrefix = dsnPrefix;
		}

		
		/**
		 * <p>
		 * Creates a sequential temporary dataset
		 * </p>.
		 * 
		 * @param none
		 * @return String : Name of the dataset 
		 */

		public String createDatasetFromFile()
		{
			if (dsnPrefix == null || dsnPrefix.isEmpty()) {
				dsnPrefix = ZFile.getDefaultHLQ(); // fall back to the default HLQ
			}
				
			datasetName = tempDatasetNameGenerator();
			slashSlashQuotedDSN = ZFile.getSlashSlashQuotedDSN(datasetName, true);
			
			// Allocation reads slashSlashQuotedDSN, so it must follow the two assignments above.
			createTempDatasetForRexx();
			
			BufferedReader bufReader = null;
			RecordWriter recordWriter = null;
			try {
				bufReader = new BufferedReader(new FileReader(fileName));
				recordWriter = RecordWriter.newWriter(slashSlashQuotedDSN, 1);
				
				int lineCount =0;				
				byte recBuf[] = null;
				String record = null;
				String platformEncoding = ZUtil.getDefaultPlatformEncoding();
				String line;
				while ((line = bufReader.readLine()) != null) {
					lineCount++;
				
					// Replace all trailing spaces
					record = line.replaceAll("\\s+$", "");
					// %-80s pads to 80 characters but never truncates: ABC becomes ABC plus 77
					// spaces, while an 85-character line stays 85 characters and fails the check
					// below.
					record = String.format("%-80s", record);
					recBuf = record.getBytes(platformEncoding);
					
					// An overlong line stops the copy: both streams are closed and the partly
					// written dataset is deleted before exit.
					if (recBuf.length > AVAILABLE_RECLEN) {
						System.out.println( " [ERROR] Line number " + lineCount + " in input text exceeds available record length of dataset " + AVAILABLE_RECLEN);
						bufReader.close();
						recordWriter.close();
						deleteTempRexxDataset(datasetName);
						System.exit(ERR_CODE);
					}
					
					recordWriter.write(recBuf, 0, recBuf.length);
				}
				
				bufReader.close();
				recordWriter.close();
			}
			catch (IOException ioe1) {
				if(bufReader!=null) {
					try {
						bufReader.close();
					} catch (IOException ioe2) {
						ioe2.printStackTrace();
						deleteTempRexxDataset(datasetName);
						System.exit(ERR_CODE);
					}
				}
				ioe1.printStackTrace();
				deleteTempRexxDataset(datasetName);
				System.exit(ERR_CODE);
			}
			catch (Exception e) {
				if(recordWriter!=null) {
					try {
						recordWriter.close();
					} catch (ZFileException zfe) {						
						zfe.printStackTrace();
						deleteTempRexxDataset(datasetName);						
						System.exit(ERR_CODE);
					}
				}
				e.printStackTrace();
				deleteTempRexxDataset(datasetName);
				System.exit(ERR_CODE);
			}
			return datasetName;
		}

		
		/**
		 * <p>
		 * Removes a temporary dataset
		 * </p>.
		 * 
		 * @param datasetName : Name of the temporary dataset to be deleted
		 * @return none
		 */
		public void deleteTempRexxDataset(String datasetName) {
			// Only an existing dataset is removed, so a name that was never allocated is skipped;
			// a removal error exits with ERR_CODE.
			String zFileDsn = ZFile.getSlashSlashQuotedDSN(datasetName, true);
			try{
				if (ZFile.dsExists(zFileDsn)) {
					ZFile.remove(zFileDsn);
				}
			} catch (ZFileException e) {
				e.printStackTrace();
				System.exit(ERR_CODE);
			}
		}

		
		/**
		 * <p>
		 * Creates a temporary dataset
		 * </p>.
		 * 
		 * @param none
		 * @return none
		 */
		
		private void createTempDatasetForRexx() {
			try {
				File rexxFile = new File(fileName);	
				// A missing path or a directory ends the program before any allocation.
				if (!rexxFile.exists() || !rexxFile.isFile()) {
					System.out.println(" [Error] File " + rexxFile.getCanonicalPath() + " is either does not exist or not a file");
					System.exit(ERR_CODE);
				}	
				
				long bytes = rexxFile.length();
				int trks = 0;
				// Space is estimated at 56664 bytes per track: 120000 bytes gives 120000/56664 = 2
				// tracks by integer division, and anything up to 56664 bytes gets 1. Primary and
				// secondary space use the same count.
				if (bytes <= 56664) {
					trks = 1; // Since file is less than 1 trk size, allocate 1 trk.
				} else  {
					trks = (int)(bytes/56664); // 1 trk = 56664 bytes
				}
				
				String fullyQualifiedDsn =ZFile.getFullyQualifiedDSN(slashSlashQuotedDSN); 
				String tempDD = ZFile.allocDummyDDName();		
				// Allocates the dataset as new and cataloged, with PS organization, LRECL 80 and
				// RECFM FB, then frees the temporary DD at once; the dataset stays cataloged, so
				// RecordWriter can open it by name.
				ZFile.bpxwdyn("alloc fi(" + tempDD 
								+ ") da(" + fullyQualifiedDsn + ") reuse "
								+ "new " 
								+ "dsorg(ps) "  
								+ "lrecl(" + AVAILABLE_RECLEN + ") recfm(f,b) "
								+ "tracks space(" + trks + "," + trks + ") blksize(" + BLKSIZE +") "
								+ "catalog msg(wtp)" );
				ZFile.bpxwdyn("free fi(" + tempDD + ") msg(wtp)");		
				
				// Checks existence by name to confirm that the allocation took effect.
				if (!ZFile.dsExists(slashSlashQuotedDSN)) {
					System.out.println( " [Error] Failed to create temporary rexx dataset - " + fullyQualifiedDsn);
					System.exit(ERR_CODE);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				System.exit(ERR_CODE);
			}
		}
		
		/**
		 * <p>
		 * Generates a random temporary dataset name
		 * </p>.
		 * 
		 * @param none
		 * @return String : name of the dataset 
		 */
		private String tempDatasetNameGenerator() {
			// Example: prefix USER1, random 42 and time 14:03:27.045 give
			// USER1.UCDRECV.R42.T140327.M045; substring(0,6) keeps HHmmss and substring(7,10) the
			// milliseconds after the dot.
			Random rand = new Random();
			
			// The suffix is stored back into the dsnPrefix field, so a second call on the same
			// instance appends another suffix to the already-extended prefix.
			dsnPrefix = dsnPrefix + ".UCDRECV.R" + rand.nextInt(1000000);
			
			SimpleDateFormat sdfDate = new SimpleDateFormat("HHmmss.SSS");
			Date now = new Date();
			String strDate = sdfDate.format(now);
			return dsnPrefix + ".T" + strDate.substring(0,6) + ".M" + strDate.substring(7,10);
		}
}
