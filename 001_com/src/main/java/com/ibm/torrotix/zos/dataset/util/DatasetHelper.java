/*
 * Wraps JZOS catalog and DSCB calls for z/OS datasets. Catalog searches turn a name pattern into
 * dataset names and their volumes. The DSCB chain read from a named volume supplies the
 * organization, used to list PDS members, and the record format, returned as text. Member patterns
 * are turned into Java regexes before matching, and dataset names reach ZFile in the //'NAME' form
 * built by getSlashSlashQuotedDSN. If a DSCB is neither format 1 nor format 8, the JVM exits with
 * status 1.
 */
package com.ibm.torrotix.zos.dataset.util;

import com.ibm.jzos.CatalogSearch;
import com.ibm.jzos.CatalogSearchField;
import com.ibm.jzos.DSCB;
import com.ibm.jzos.Format1DSCB;
import com.ibm.jzos.Format8DSCB;
import com.ibm.jzos.PdsDirectory;
import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.jzos.ZUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DatasetHelper {

	@SuppressWarnings("unused")
	public static Map<String, String> searchNonVsamDataset(String pattern) {

		// max starts at -1, so the guard below is skipped and every dataset entry found goes into
		// the map.
		int max = -1;
		CatalogSearch catSearch = new CatalogSearch(pattern);

		catSearch.setEntryTypes(new String("A"));

		catSearch.addFieldName("ENTNAME");
		catSearch.addFieldName("VOLSER");

		catSearch.search();

		// The map is keyed by trimmed dataset name, so a name seen twice keeps the volume of the
		// later entry.
		Map<String, String> result = new HashMap<String, String>();

		while (catSearch.hasNext()) {

			CatalogSearch.Entry entry = (CatalogSearch.Entry) catSearch.next();

			// Entries that are not dataset entries are skipped before their fields are read.
			if (!entry.isDatasetEntry())
				continue;

			CatalogSearchField datasetName = entry.getField("ENTNAME");
			CatalogSearchField volume = entry.getField("VOLSER");

			if (max >= 0) {
				if (max <= 0 || result.size() > max)
					break;
			}

			result.put(datasetName.getFString().trim(), volume.getFString()
					.trim());
		}
		return result;
	}

	@SuppressWarnings("unused")
	public static List<String> getMembers(String datasetName, String volume,
			String memberPattern) throws Exception {

		List<String> result = new ArrayList<String>();

		// The regex is built before the DSCB read, and it must later match the whole member name:
		// "AB*" becomes "AB.*", which matches ABC but not XABC.
		String pattern = makeRegexPattren(memberPattern);

			DSCB[] dscb = ZFile.readDSCBChain(
					getSlashSlashQuotedDSN(datasetName), volume);
			// DSORG from the format 1 or format 8 DSCB tells a sequential dataset from a PDS
			int dsorg = 0;

			// A failed cast to Format1DSCB throws and is caught, so the Format8DSCB cast is tried
			// next; if that cast also fails, the process exits.
			try {
				dsorg = ((Format1DSCB) dscb[0]).getDS1DSORG();
			} catch (Exception e) {
				try {
					dsorg = ((Format8DSCB) dscb[0]).getDS1DSORG();
				} catch (Exception e1) {
					System.out
							.println("DSCB found was neither of Format1DSCB nor Format8DSCB");
					e1.printStackTrace();
					System.exit(1);
				}
			}

			// The value 16384 returns the dataset itself as the only entry, the value 512 reads
			// the PDS directory, and any other value leaves the list empty.
			if (dsorg == 16384) {
				result.add(getSlashSlashQuotedDSN(datasetName));
			} else if(dsorg == 512) {
				//check to not run this part if member pattern is not provided
				if(!isNullOrEmpty(memberPattern.trim())) {
				// Each member name is tested with String.matches against the whole regex, and each
				// match is added as //'DSN(MEMBER)'.
				PdsDirectory pds = new PdsDirectory(getSlashSlashQuotedDSN(datasetName));

				for (Iterator iterator = pds.iterator(); iterator.hasNext();) {
					PdsDirectory.MemberInfo member = (PdsDirectory.MemberInfo) iterator
							.next();
						String memberName = member.getName();
						if (memberName.matches(pattern)) {
						result.add(getSlashSlashQuotedDSN(datasetName + "("
									+ memberName + ")"));
					}
				}
				pds.close();
			}
		}

		return result;
	}

	/**
	 * Deletes the dataset when it exists; a missing dataset is not an error.
	 */
	public static void deleteDataset(String datasetName) throws ZFileException {
		String zFileDsn = getSlashSlashQuotedDSN(datasetName);
		if (ZFile.dsExists(zFileDsn)) {
			ZFile.remove(zFileDsn);
		}
	}

	/**
	 * Tracks (56664 bytes each) for a dataset that holds the file: one up to a full track, else one per
	 * full track, the rest going to the secondary extents.
	 */
	public static int determineDatasetSpace(String filePath) {
		// For example, 120000 bytes gives 120000 / 56664 = 2 tracks, while 56664 bytes or less
		// gives 1, as does a missing file, whose length is 0.
		long bytes = new File(filePath).length();
		return bytes <= 56664 ? 1 : (int) (bytes / 56664);
	}

	public static String getSlashSlashQuotedDSN(String datasetName) {
		// The true flag marks the name as fully qualified, so it is quoted as given: A.B becomes
		// //'A.B'.
		return ZFile.getSlashSlashQuotedDSN(datasetName, true);
	}

	/**
	 * Escapes $, -, ( and ) and turns each * into .*, so "A$*" becomes "A\$.*"; all other
	 * characters pass through unchanged.
	 */
	public static String makeRegexPattren(String memberPattern) {
		String pattern = memberPattern;
		pattern = pattern.replace("$", "\\$");
		pattern = pattern.replace("-", "\\-");
		pattern = pattern.replace("(", "\\(");
		pattern = pattern.replace(")", "\\)");
		pattern = pattern.replace("*", ".*");

		return pattern;
	}

	public static String getDatasetRecFM(String dsnName) {

		// These two values are compared with the search's own return code when the outer
		// RcException arrives with code 4.
		int INVALID_FILTER_KEY = 0x7A;
		int CATALOG_ERROR = 0x64;

		// These are the RECFM values mapped to text below, e.g. FBS gives "F,B,S"; any other value
		// leaves recFM as it was.
		final int FB = 0x90;
		final int VB = 0x50;
		final int U = 0xC0;
		final int FBS = 0x98;
		final int VBS = 0x58;

		String recFM = "";
		Integer intRecFM = 0;

		String filterKey = dsnName.toUpperCase();
		CatalogSearch catSearch = new CatalogSearch(filterKey, 64000);

			try {

				catSearch.addFieldName("ENTNAME");
				catSearch.addFieldName("VOLSER");

				catSearch.search();

				// Every matching dataset entry is processed, so when several entries match, the
				// returned text comes from the last one whose RECFM is recognized.
				while (catSearch.hasNext()) {

					CatalogSearch.Entry entry = (CatalogSearch.Entry) catSearch
							.next();

					if (entry.isDatasetEntry()) {

						CatalogSearchField field = entry.getField("ENTNAME");
						String dsn = field.getFString().trim();
						String qdsn = "'" + dsn + "'";
						field = entry.getField("VOLSER");
						String volser = field.getFString().trim();

						// An entry without a volume cannot have its DSCB read, so it is skipped.
						if (volser == null || volser.length() == 0)
							continue;
						String resolvedName = volser;
						// A VOLSER containing & holds system symbols, which are resolved first; if
						// resolution fails, the entry is skipped.
						if (volser.indexOf('&') != -1)
							try {
								resolvedName = ZUtil.substituteSystemSymbols(
										volser, true);
							} catch (RcException rce) {
								System.out
										.println("Could not resolve symbolic VOLSER '"
												+ volser + "'.  Skipping...");
								continue;
							}
						try {

							DSCB[] dscb = ZFile.readDSCBChain(qdsn,
									resolvedName);

							try {
								intRecFM = ((Format1DSCB) dscb[0])
										.getDS1RECFM();
							} catch (Exception e) {
								try {
									intRecFM = ((Format8DSCB) dscb[0])
											.getDS1RECFM();
								} catch (Exception e1) {
									System.out
											.println("DSCB found was neither of Format1DSCB nor Format8DSCB");
									e1.printStackTrace();
									System.exit(1);
								}
							}

							switch (intRecFM) {
							case FB:
								recFM = "F,B";
								break;
							case VB:
								recFM = "V,B";
								break;
							case U:
								recFM = "U";
								break;
							case FBS:
								recFM = "F,B,S";
								break;
							case VBS:
								recFM = "V,B,S";
								break;
							}
						} catch (RcException rce) {
							// Return codes 4 and 8 from the DSCB read only add a reason to the
							// printed message, and the loop moves on to the next entry.
							String reason = "";
							if (rce.getRc() == 4)
								reason = " Volume not mounted";
							else if (rce.getRc() == 8)
								reason = " Volume does not contain a format 1 DSCB for dataset";
							System.out.println(qdsn + " on " + resolvedName
									+ reason);
						}
					}
				}
			} catch (RcException rce) {
				// Code 4 with INVALID_FILTER_KEY only prints the key. Code 4 with CATALOG_ERROR
				// walks the remaining entries and prints each one's own code and reason. Any other
				// failure is rethrown. In the first two cases the method returns whatever recFM
				// was gathered before the failure.
				if (rce.getRc() == 4
						&& catSearch.getRc() == INVALID_FILTER_KEY) {
					System.out.println("Invalid filter key provided: "
							+ filterKey);
				} else if (rce.getRc() == 4
						&& catSearch.getRc() == CATALOG_ERROR) {
					try {
					while (catSearch.hasNext()) { 
                        CatalogSearch.Entry entry = (CatalogSearch.Entry)catSearch.next(); 
                        if (entry.hasError()) { 
                                // single entry error 
                                System.out.println("Entry Exception: ENTRY_RC="+entry.getRc()+", ENTRY_Reason="+entry.getReason()); 
                        } 
                } 
				}catch(RcException rce2) {
                        throw rce2; 
				}
				} else {
					throw rce;
				}
			} 

		return recFM;
	}
	
	/**
	 * Whitespace-only strings count as empty, so "  " returns true.
	 */
	public static boolean isNullOrEmpty(String str) {
		if (str == null || str.trim().isEmpty())
			return true;

		return false;
	}
	
}
