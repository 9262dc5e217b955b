/*
 * Runs one deployment step against files already in the version's working directory, in a fixed
 * order. It validates inputs, makes or reuses packageManifest_deploy.xml, narrows it by the
 * container filter, writes the container mapper, takes the backup, deploys, and copies the results
 * to the deploy base path. Each later step reads the deploy manifest from disk, so the filter must
 * rewrite it before the mapper and the format check read it. Input errors return exit code 1;
 * anything thrown later propagates, and success returns 0.
 */
package com.torrotix.air.plugin.command.version.deployment;

import com.ibm.jzos.ZFile;
import com.ibm.torrotix.zos.deploy.common.XmlHelper;
import com.ibm.team.enterprise.deployment.mappings.DatasetMapper;
import com.ibm.team.enterprise.deployment.toolkit.manifest.GenerateRollbackManifest;
import com.ibm.team.enterprise.deployment.toolkit.manifest.MvsBackupTaker;
import com.ibm.team.enterprise.deployment.toolkit.manifest.NewFormatPackageDeployer;
import com.ibm.team.enterprise.deployment.toolkit.manifest.OldPackageFormatDeployer;
import com.ibm.urbancode.zos.common.util.DeploymentFilesHelper;
import com.ibm.urbancode.zos.common.util.ExitCodes;
import com.ibm.urbancode.zos.common.util.FileHelper;
import com.ibm.urbancode.zos.deploy.xml.utils.PackageManifest;
import com.torrotix.air.plugin.command.version.common.PackageManifestHelper;
import com.torrotix.air.plugin.inputs.DeployPackageInputs;
import com.torrotix.air.plugin.inputs.InputsValidator;
import com.torrotix.air.plugin.inputs.InvalidInputException;
import com.torrotix.air.plugin.inputs.MissingInputException;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Deploys a component version from its working directory ./resourceId/versionName (packageManifest.xml and
 * package.zip as downloaded): keeps the datasets the container filter names (all without one), maps them with the
 * PDS mapping into containerMapper.xml, takes a backup when asked, deploys the new or the old package format, then
 * keeps the deployed manifest, the mapper and, with a backup, the rollback manifest and backup.zip under
 * deployBasePath/deploy/resourceId/componentName/versionName.
 */
public class DeployPackage {

    private static final String ISPF_GATEWAY_PATH = "ispfGatewayPath";
    private static final String PACKAGE_MANIFEST_XML = "packageManifest.xml";
    private static final String PACKAGE_MANIFEST_DEPLOY_XML = "packageManifest_deploy.xml";
    private static final String CONTAINER_MAPPER_XML = "containerMapper.xml";
    private static final String DELTA_DEPLOYED_XML = "deltaDeployed.xml";
    private static final String ROLLBACK_MANIFEST_XML = "rollbackManifest.xml";
    private static final String BACKUP_ZIP = "backup.zip";
    private static final String CONTAINER_TAG = "container";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String ENCODING_IBM_1047 = "IBM-1047";

    private final Properties inputProperties;

    public DeployPackage(Properties inputProperties, Properties outputProperties) {
        this.inputProperties = inputProperties;
    }

    public int execute() throws Exception {
        DeployPackageInputs inputs = new DeployPackageInputs(inputProperties);
        // Read straight from the properties rather than through the inputs object, and trimmed, so
        // a blank value counts as empty.
        String ispfGatewayPath = inputProperties.getProperty(ISPF_GATEWAY_PATH, "").trim();
        try {
            inputs.validateInputs();
            InputsValidator.checkIfEmpty(ispfGatewayPath, "ISPF Gateway Path");
        } catch (MissingInputException | InvalidInputException exception) {
            System.out.println(" [Error] " + exception.getMessage());
            return ExitCodes.CODE_1;
        }
        // An empty temp prefix falls back to the user's default high-level qualifier from JZOS.
        String tempDsnPrefix = inputs.getTempDsnPrefix().isEmpty() ? ZFile.getDefaultHLQ() : inputs.getTempDsnPrefix();
        // Passed on as the string "true" or "false".
        String trace = String.valueOf(inputs.isPrintLogsEnabled());
        String workDir = DeploymentFilesHelper.getVersionDirPathInWorkingDir(inputs.getVersionName(), inputs.getResourceId());
        String manifest = workDir + File.separator + PACKAGE_MANIFEST_DEPLOY_XML;
        String containerMapper = workDir + File.separator + CONTAINER_MAPPER_XML;

        // A deploy manifest made before this step (e.g. of a delta deploy) is used as it is; else the whole package.
        if (FileHelper.isFileNotExist(manifest)) {
            FileHelper.copyFile(workDir + File.separator + PACKAGE_MANIFEST_XML, manifest);
        }
        if (inputs.hasContainerFilter()) {
            // Rewrites the deploy manifest file in place.
            filterContainers(manifest, inputs.getContainerFilter());
        }
        // Without a PDS mapping, no mapper file is written here.
        if (!inputs.getPdsMapping().isEmpty()) {
            // The manifest is read again after filtering, so only datasets that were kept need a
            // mapping rule.
            writeContainerMapper(PackageManifest.from(manifest), inputs.getPdsMapping(), containerMapper);
        }
        if (inputs.isBackupEnabled()) {
            new MvsBackupTaker(trace, tempDsnPrefix, ispfGatewayPath).takeBackup(workDir);
        }
        // The manifest is parsed anew to pick the deployer. The new-format deployer takes only the
        // working directory; the old one takes the manifest and mapper paths too.
        if (PackageManifest.from(manifest).isNewPackageFormat()) {
            new NewFormatPackageDeployer(workDir, tempDsnPrefix, ispfGatewayPath).deploy();
        } else {
            new OldPackageFormatDeployer(trace, tempDsnPrefix, ispfGatewayPath).deploy(manifest, containerMapper, workDir);
        }
        // Reached only when deployment returns normally; an exception from a deployer skips
        // keeping the files.
        keepDeploymentFiles(inputs, workDir);
        return ExitCodes.CODE_0;
    }

    /**
     * Maps each dataset container to the target of its exact rule, else of the first wildcard rule it matches.
     */
    private static void writeContainerMapper(PackageManifest manifest, String pdsMapping, String containerMapper) throws Exception {
        DatasetMapper datasetMapper = DatasetMapper.from(pdsMapping);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"IBM-1047\"?>").append(FileHelper.LINE_BREAK).append("<maps>");
        for (String dataset : PackageManifestHelper.getDatasets(manifest)) {
            // The exact lookup comes first, and the loop below fills target only while it is still
            // null, so an exact rule always wins. Wildcard keys are Java regular expressions
            // matched against the whole name by String.matches: a key A\..* matches A.LOAD but not
            // X.A.LOAD.
            String target = datasetMapper.getSourceToTargetMapWithoutWildcard().get(dataset);
            for (Map.Entry<String, String> rule : datasetMapper.getSourceToTargetMapWithWildcard().entrySet()) {
                if (target == null && dataset.matches(rule.getKey())) {
                    target = rule.getValue();
                }
            }
            if (target == null) {
                // One unmapped dataset aborts the whole method before anything is written, so no
                // mapper file results.
                throw new InvalidInputException("No PDS mapping found for data set " + dataset);
            }
            // One map element per dataset, in the order PackageManifestHelper returns them.
            xml.append(FileHelper.LINE_BREAK).append("  <map><sourceContainer name=\"").append(dataset)
                    .append("\"/><targetContainer name=\"").append(target).append("\"/></map>");
        }
        FileHelper.writeStringToFile(xml.append(FileHelper.LINE_BREAK).append("</maps>").append(FileHelper.LINE_BREAK).toString(), containerMapper);
    }

    /**
     * Drops from the deploy manifest the dataset containers (deployed or deleted) that no filter line names: a line is
     * a dataset name or, between slashes, a regular expression.
     */
    private static void filterContainers(String manifest, String containerFilter) throws Exception {
        Set<String> datasets = PackageManifestHelper.getDatasets(PackageManifest.from(manifest));
        // Filter lines are split on any line break; ContainerFilterMatcher decides which datasets
        // the lines keep.
        List<String> kept = ContainerFilterMatcher.getFilteredDatasets(containerFilter.split("\\R"), datasets);
        Document document;
        try (InputStream inputStream = Files.newInputStream(Paths.get(manifest))) {
            InputSource inputSource = new InputSource(inputStream);
            // Decodes the byte stream with the CP037 constant from XmlHelper; the file is written
            // back below declared as IBM-1047.
            inputSource.setEncoding(XmlHelper.ENCODING_CP037);
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource);
        }
        NodeList containers = document.getElementsByTagName(CONTAINER_TAG);
        // Walks backwards because getElementsByTagName returns a live list: removing item i shifts
        // the later items down, and counting down keeps every unvisited index valid.
        for (int i = containers.getLength() - 1; i >= 0; i--) {
            String name = ((Element) containers.item(i)).getAttribute(NAME_ATTRIBUTE);
            // A container whose name is not among the manifest's datasets is never dropped,
            // whatever the filter says.
            if (datasets.contains(name) && !kept.contains(name)) {
                containers.item(i).getParentNode().removeChild(containers.item(i));
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, ENCODING_IBM_1047);
        // Overwrites the same manifest file that was parsed above.
        transformer.transform(new DOMSource(document), new StreamResult(new File(manifest)));
    }

    /**
     * Copies the deploy results to the deploy base path; the version directory is emptied first,
     * so files from an earlier deploy of the same version do not linger.
     */
    private static void keepDeploymentFiles(DeployPackageInputs inputs, String workDir) throws Exception {
        String versionDir = DeploymentFilesHelper.getVersionDeployBasePath(inputs.getDeployBasePath(),
                inputs.getResourceId(), inputs.getComponentName(), inputs.getVersionName());
        FileHelper.cleanDirectory(versionDir);
        FileHelper.createDirectory(versionDir);
        // The deploy manifest is stored under the plain packageManifest.xml name.
        FileHelper.copyFile(workDir + File.separator + PACKAGE_MANIFEST_DEPLOY_XML, versionDir + File.separator + PACKAGE_MANIFEST_XML);
        FileHelper.copyFile(workDir + File.separator + CONTAINER_MAPPER_XML, versionDir + File.separator + CONTAINER_MAPPER_XML);
        if (inputs.isBackupEnabled()) {
            // The rollback manifest is generated from deltaDeployed.xml in the working directory.
            new GenerateRollbackManifest(workDir + File.separator + DELTA_DEPLOYED_XML,
                    versionDir + File.separator + ROLLBACK_MANIFEST_XML).generate();
            // backup.zip is copied only if present; rollback checks for it the same way.
            if (FileHelper.isFileExist(workDir + File.separator + BACKUP_ZIP)) {
                FileHelper.copyFile(workDir + File.separator + BACKUP_ZIP, versionDir + File.separator + BACKUP_ZIP);
            }
        }
    }
}
