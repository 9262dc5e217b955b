/*
 * Holds one delete or update action and renders it as a semicolon-separated line whose eight
 * columns follow the order of getHeader(): type, action, source, target, member, deploy type, date
 * and user.
 */
package com.ibm.torrotix.zos.dataset.util;

public class ActionRecord
{
    public static final String DELETE_ACTION = "DELETE";
    public static final String UPDATE_ACTION = "UPDATE";

    private static final String SEMICOLON = ";";
    private static final String PDS = "PDS";
    private static final String SEQUENTIAL = "SEQ";

    private final String action;

    private String datasetType = "";
    private String sourceDataset = "";
    private String targetDataset = "";
    private String pdsMember = "";
    private String deployType = "";
    private String modifiedDate = "";
    private String modifiedUser = "";

    public ActionRecord(String action)
    {
        this.action = action;
    }

    /**
     * Unset fields render as empty columns, so a DELETE record after
     * setSequentialTargetDataset("A.B") becomes "SEQ;DELETE;;A.B;;;;" with seven separators.
     */
    public String getRecord()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(datasetType).append(SEMICOLON);
        sb.append(action).append(SEMICOLON);
        sb.append(sourceDataset).append(SEMICOLON);
        sb.append(targetDataset).append(SEMICOLON);
        sb.append(pdsMember).append(SEMICOLON);
        sb.append(deployType).append(SEMICOLON);
        sb.append(modifiedDate).append(SEMICOLON);
        sb.append(modifiedUser);

        return sb.toString();
    }

    /**
     * The type column reflects whichever of the two setters ran last; this one leaves any member
     * set earlier in place.
     */
    public void setSequentialTargetDataset(String datasetName)
    {
        targetDataset = datasetName;
        datasetType = SEQUENTIAL;
    }

    public void setTargetPdsWithMember(String datasetName, String member)
    {
        targetDataset = datasetName;
        pdsMember = member;
        datasetType = PDS;
    }

    public static String getHeader()
    {
        return "DSNtype;Action;SrceDSN;TargDSN;PDSmem;DepType;MDate;MUser";
    }
}
