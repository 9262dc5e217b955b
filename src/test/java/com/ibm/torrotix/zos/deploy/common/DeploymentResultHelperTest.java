/*
 * Writes a package manifest, container mapper and rollback manifest into a temporary directory and
 * checks what DeploymentResultHelper reads back for one release, application and version.
 */
package com.ibm.torrotix.zos.deploy.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeploymentResultHelperTest {

    @TempDir
    Path base;

    /**
     * Files go under deploy/r1/app/1.0 of the temporary base, the place the helper calls below
     * name by base, "r1", "app" and "1.0".
     */
    private void write(String name, String xml) throws Exception {
        Path version = Files.createDirectories(base.resolve("deploy/r1/app/1.0"));
        Files.write(version.resolve(name), xml.getBytes(XmlHelper.ENCODING_CP037));
    }

    @Test
    void readsDeployedDatasetsThroughTheMapperAndTheRollbackSections() throws Exception {
        write("packageManifest.xml", "<manifest><container name=\"DEV.LOAD\" type=\"PDS\" deployType=\"LOAD\">"
                + "<resource name=\"B\" type=\"Load\"/><resource name=\"A\" deployType=\"CICS\"/></container>"
                + "<deleted><container name=\"DEV.LOAD\" type=\"PDS\"><resource name=\"C\"/></container></deleted></manifest>");
        write("containerMapper.xml", "<maps><map><sourceContainer name=\"DEV.LOAD\"/><targetContainer name=\"PROD.LOAD\"/></map></maps>");
        write("rollbackManifest.xml", "<rollback><updated><container name=\"A.PDS\" type=\"PDS\"><resource name=\"M\" missing=\"true\"/>"
                + "</container><container name=\"A.SEQ\" type=\"sequential\"/></updated><created/></rollback>");

        List<DataSet> deployed = new ArrayList<>(DeploymentResultHelper.getDeployedDataSets(base.toString(), "r1", "app", "1.0"));
        assertEquals(2, deployed.size());
        // Members report the mapped data set PROD.LOAD. A comes first although written second, and
        // A keeps its own deployType CICS while B takes the container's LOAD.
        assertEquals(List.of("A PROD.LOAD CICS", "B PROD.LOAD LOAD"), deployed.get(0).getMembers().stream()
                .map(m -> m.getName() + " " + m.getDataSetName() + " " + m.getDeployType()).collect(Collectors.toList()));
        // The second data set comes from the deleted section and carries the mapped name.
        assertTrue(deployed.get(1).isDelete() && "PROD.LOAD".equals(deployed.get(1).getName()));

        Map<String, Set<DataSet>> rollback = DeploymentResultHelper.getRollbackStructure(base.toString(), "r1", "app", "1.0");
        // The empty created section still appears as a key.
        assertEquals(Set.of("updated", "created"), rollback.keySet());
        assertEquals(2, rollback.get("updated").size());
        DataSet pds = rollback.get("updated").stream().filter(d -> "PDS".equals(d.getType())).findFirst().get();
        assertTrue(pds.getMembers().iterator().next().isMissing());
        // Version 2.0 has no directory under the base.
        assertThrows(IllegalArgumentException.class,
                () -> DeploymentResultHelper.getRollbackStructure(base.toString(), "r1", "app", "2.0"));
    }
}
