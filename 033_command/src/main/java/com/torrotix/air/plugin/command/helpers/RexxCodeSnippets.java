package com.torrotix.air.plugin.command.helpers;

/**
 * Builds Rexx source text. Each NEW_LINE-separated line becomes one record when it is written to a
 * PDS member.
 */
public final class RexxCodeSnippets {

    private static final String NEW_LINE = System.lineSeparator();

    /**
     * This is a final class since it contains only constants and methods relating to those constants, and there is no reason to be able to inherit or override
     * methods available in it.
     */
    private RexxCodeSnippets() {
        throw new IllegalStateException("Do not instantiate this class");
    }

    /**
     * @param datasetToStoreOutputProperty the dataset to store output properties output by the Rexx Program.
     * @return a Rexx Program to store output properties output by the Rexx Program in a temporary location that is dynamically allocated in the catalog, so
     *         that the plugin can read them from.
     */
    public static String getSetPropertyProgram(String datasetToStoreOutputProperty) {
        // KEY takes the first word of the argument and VALUE takes the rest, so calling SETPROP
        // with "BUILD ok 12" appends the record BUILD=ok 12. MOD appends, so repeated calls add
        // lines instead of replacing earlier ones, and FINIS closes the file after every write.
        return "/*REXX */" + NEW_LINE
                + " PARSE ARG  KEY VALUE" + NEW_LINE
                + " DROP STEMR. " + NEW_LINE
                + " PROPDS= '" + datasetToStoreOutputProperty + "'" + NEW_LINE
                + " /* WRITE TO PROPS DATASET */" + NEW_LINE
                + " STEMR.1= KEY\"=\"VALUE" + NEW_LINE
                + " ADDRESS TSO \"ALLOC F(OUTDD)  DA('\"PROPDS\"') MOD REUSE\"" + NEW_LINE
                + " ADDRESS TSO \"EXECIO * DISKW OUTDD (STEM STEMR. FINIS)\"" + NEW_LINE
                + " ADDRESS TSO \"FREE F(OUTDD)\"" + NEW_LINE;
    }

    /**
     * This Rexx Program returns the delimiter characters 'E0'X||'95'X.
     * 
     * @return the Rexx Program that returns the delimiter characters
     */
    public static String getDelimiterProgram() {
        return "  /* REXX */  " + NEW_LINE
                + " return 'E0'X||'95'X  " + NEW_LINE;
    }

    /**
     * @param singleQuotedRexxDataset the input Rexx program to run.
     * @param rexxArgument arguments to be used for the input Rexx program.
     * @return the driver Rexx program that executes the input Rexx program and stores its return code in ZISPFRC.
     */
    public static String getDriverRexxProgram(String singleQuotedRexxDataset, String rexxArgument) {

        // The EXEC host command sets rc, which is copied to ZISPFRC and put in the shared pool, so
        // the driver reports the called program's return code instead of its own. Presetting rc=0
        // keeps it defined.
        StringBuilder rexxProgram = new StringBuilder("  /* REXX */ ").append(NEW_LINE);
        rexxProgram.append("rc=0 ").append(NEW_LINE);
        if (rexxArgument.isEmpty()) {
            rexxProgram.append(" \"EXEC  ").append(singleQuotedRexxDataset).append("\" ").append(NEW_LINE);
        } else {
            // The command spans two source lines by Rexx comma continuation and ||. Arguments A B
            // yield EXEC 'PFX(INPUT)' 'A B', passing the whole argument string as one quoted
            // parameter.
            rexxProgram.append(" \"EXEC  ").append(singleQuotedRexxDataset).append(" \" ||,").append(NEW_LINE);
            rexxProgram.append("\"").append("\'").append(rexxArgument).append("\'").append("\"").append(NEW_LINE);
        }
        rexxProgram.append(" ZISPFRC=rc ").append(NEW_LINE);
        rexxProgram.append(" ADDRESS ISPEXEC \"VPUT (ZISPFRC) SHARED\"  ").append(NEW_LINE);
        rexxProgram.append(" EXIT  ").append(NEW_LINE);
        return rexxProgram.toString();
    }

    /**
     * @param tempDirectoryForStoringGatewayFilesPath the temporary directory for storing gateway files, such as the ISPZXENV file.
     * @param dsnPrefix the dataset prefix set as CGI_ISPPREF.
     * @return the ISPZXENV Rexx to set up the ISPZXENV Rexx program to run the Rexx code.
     */
    public static String getCustomIspzxenvRexx(String tempDirectoryForStoringGatewayFilesPath, String dsnPrefix) {
        // This text is written to ISPZXENV. CGI_ISPCONF points at the per-run directory, so the
        // gateway reads the generated ISPF.conf there, and ISPZINT is called only after all five
        // variables are set.
        return "/* REXX */ " + NEW_LINE
                + "STEPLIB = 'ISP.SISPLPA:ISP.SISPLOAD' " + NEW_LINE
                + "CGI_ISPCONF = '" + tempDirectoryForStoringGatewayFilesPath + "'" + NEW_LINE
                + "CGI_ISPWORK = '" + System.getenv("AGENT_HOME") + "/var/log/ispf'" + NEW_LINE
                + "_CMDSERV_CONF_HOME=CGI_ISPCONF  " + NEW_LINE + "CGI_ISPPREF = '" + dsnPrefix + "'" + NEW_LINE
                + "CALL ENVIRONMENT 'STEPLIB',STEPLIB                   " + NEW_LINE
                + "CALL ENVIRONMENT 'CGI_ISPCONF',CGI_ISPCONF            " + NEW_LINE
                + "CALL ENVIRONMENT 'CGI_ISPWORK',CGI_ISPWORK             " + NEW_LINE
                + "CALL ENVIRONMENT '_CMDSERV_CONF_HOME',_CMDSERV_CONF_HOME  " + NEW_LINE
                + "CALL ENVIRONMENT 'CGI_ISPPREF',CGI_ISPPREF            " + NEW_LINE
                + "'ISPZINT'                                          " + NEW_LINE
                + "EXIT                                                 " + NEW_LINE;
    }
}
