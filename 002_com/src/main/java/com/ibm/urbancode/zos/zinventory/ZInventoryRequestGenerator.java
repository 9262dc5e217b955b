/*
 * Builds the list of JSON objects describing each resource a deployment adds or deletes. It reads
 * a deploy manifest, an original manifest and, when their files exist, a dataset container map and
 * an HFS container map. It indexes the original manifest's containers by source name, split by
 * their deleted flag. For each container in the deploy manifest it looks up the matching original
 * container and emits one entry per resource for directories and PDSes, or one entry per container
 * for sequential datasets. Results accumulate in a shared list, so each call appends to what
 * earlier calls built.
 */
package com.ibm.urbancode.zos.zinventory;

import com.ibm.urbancode.zos.common.util.DeploymentXmlFilePaths;
import com.ibm.urbancode.zos.deploy.xml.utils.Container;
import com.ibm.urbancode.zos.deploy.xml.utils.ContainerMap;
import com.ibm.urbancode.zos.deploy.xml.utils.Input;
import com.ibm.urbancode.zos.deploy.xml.utils.Inputs;
import com.ibm.urbancode.zos.deploy.xml.utils.PackageManifest;
import com.ibm.urbancode.zos.deploy.xml.utils.Resource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import javax.xml.stream.XMLStreamException;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ZInventoryRequestGenerator {
  private static final String PDS_MEMBER = "PDSMEMBER";
  private static final String USS_FILE = "USSFILE";
  private static final String SEQUENTIAL = "SEQUENTIAL";
  private static final String DELETED = "DELETE";
  private static final String DEPLOY = "DEPLOY";
  private static final String NAME = "name";
  private static final String INPUTS = "inputs";
  private static final String DEPLOY_TYPE = "deploy-type";
  private static final String TARGET_TYPE = "target-type";
  private static final String TARGET = "target";
  private static final String OPERATION_TYPE = "operation-type";
  private static final String FORWARD_SLASH = "/";
  private static final String INPUTS_URL = "Inputs-url=";
  private static final String SEMI_COLON = " ; ";

  /**
   * Read once when the class loads; it blanks inputs only for directory and PDS entries, while
   * sequential entries always carry their inputs.
   */
  private static final boolean ignoreInputs =
      Boolean.parseBoolean(System.getProperty("ignore.zsearch.inputs", "false"));

  private static final Predicate<Container> IS_DELETED = Container::isDeleted;

  private static final Predicate<Container> IS_NOT_DELETED = IS_DELETED.negate();

  /**
   * Assigned only when the matching map file exists, otherwise left null; the dataset map serves
   * PDS and sequential targets, the HFS map directory targets.
   */
  private ContainerMap datasetContainerMap;
  private ContainerMap hfsContainerMap;

  /**
   * Never cleared, so a second buildRequestPayload call returns the first call's entries plus new
   * copies.
   */
  private final ArrayList<JSONObject> resourcesList = new ArrayList<>();
  /**
   * Keyed by source container name; a name appearing twice in the original manifest keeps the last
   * container seen.
   */
  private final HashMap<String, Container> originalDeployedContainerMapper = new HashMap<>();
  private final HashMap<String, Container> originalDeletedContainerMapper = new HashMap<>();

  private PackageManifest packageManifestDeploy;
  private PackageManifest originalPackageManifest;

  private final String containerMapperFilePath =
      DeploymentXmlFilePaths.containerMapperXmlFilePath;
  private final String containerMapperHFSFilePath =
      DeploymentXmlFilePaths.containerMapperHFSXmlFilePath;
  private final String packageManifestDeployFilePath =
      DeploymentXmlFilePaths.packageManifestFileDeployNamePath;
  private final String originalPackageManifestFilePath =
      DeploymentXmlFilePaths.originalPackageManifestFileNamePath;

  /**
   * The XML must be read and the lookup maps filled before the streams run, since both streams
   * resolve containers through those maps. Deploy entries are added before delete entries, so the
   * list order follows that split.
   */
  public List<JSONObject> buildRequestPayload() throws XMLStreamException, IOException {
    extractDataFromXmlFiles();
    mapDatasetNameWithDatasetObjectFromOriginalPackageManifest();

    // Containers still deployed are resolved only against original containers that are also not
    // deleted, so the original's resources and type describe each entry.
    packageManifestDeploy
        .getContainers()
        .stream()
        .filter(IS_NOT_DELETED)
        .map(container -> originalDeployedContainerMapper.get(container.getSourceContainerName()))
        .forEach((originalContainer -> addJSONObjectsToResourceList(originalContainer, DEPLOY)));

    // Deleted containers are resolved only against original containers marked deleted.
    packageManifestDeploy
        .getContainers()
        .stream()
        .filter(IS_DELETED)
        .map(container -> originalDeletedContainerMapper.get(container.getSourceContainerName()))
        .forEach((originalContainer -> addJSONObjectsToResourceList(originalContainer, DELETED)));

    return resourcesList;
  }

  /**
   * Directory is tested before PDS and PDS before sequential, so a container flagged as more than
   * one takes the first match; one flagged as none adds nothing.
   */
  private void addJSONObjectsToResourceList(Container originalContainer, String operationType) {
    if (originalContainer.isDirectory()) {
      originalContainer
          .getResources()
          .forEach(
              (resource) ->
                  resourcesList.add(
                      getJSONObjectForDirectoryContainer(
                          resource, operationType, originalContainer)));
    } else if (originalContainer.isPds()) {
      originalContainer
          .getResources()
          .forEach(
              (resource) ->
                  resourcesList.add(
                      getJSONObjectForPdsContainer(resource, operationType, originalContainer)));
    } else if (originalContainer.isSequential()) {
      resourcesList.add(getJSONObjectForSequentialContainer(originalContainer, operationType));
    }
  }

  private JSONObject getJSONObjectForDirectoryContainer(
      Resource resource, String operationType, Container container) {
    JSONObject js = new JSONObject();
    try {
      js.put(NAME, resource.getName());
      String inputsForZSearch = ignoreInputs ? "" : getInputsForZSearch(resource.getInputs());
      js.put(INPUTS, inputsForZSearch);
      js.put(OPERATION_TYPE, operationType);
      // A missing deploy type is sent as an empty string, not omitted.
      js.put(DEPLOY_TYPE, resource.getDeployType() == null ? "" : resource.getDeployType());
      js.put(TARGET_TYPE, USS_FILE);
      // HFS map keys carry a leading slash, so container "bin" is looked up as "/bin".
      js.put(TARGET, hfsContainerMap.getTarget(FORWARD_SLASH + container.getSourceContainerName()));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return js;
  }

  private JSONObject getJSONObjectForPdsContainer(
      Resource resource, String operationType, Container container) {
    JSONObject js = new JSONObject();
    try {
      js.put(NAME, resource.getName());
      String inputsForZSearch = ignoreInputs ? "" : getInputsForZSearch(resource.getInputs());
      js.put(INPUTS, inputsForZSearch);
      js.put(OPERATION_TYPE, operationType);
      js.put(DEPLOY_TYPE, resource.getDeployType() == null ? "" : resource.getDeployType());
      js.put(TARGET_TYPE, PDS_MEMBER);
      // Unlike directories, the dataset map is keyed by the bare source container name.
      js.put(TARGET, datasetContainerMap.getTarget(container.getSourceContainerName()));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return js;
  }

  private JSONObject getJSONObjectForSequentialContainer(
      Container sequentialContainer, String operationType) {
    JSONObject js = new JSONObject();
    try {
      js.put(TARGET_TYPE, SEQUENTIAL);
      js.put(
          TARGET, datasetContainerMap.getTarget(sequentialContainer.getSourceContainerName()));
      js.put(INPUTS, getInputsForZSearch(sequentialContainer.getInputs()));
      // A sequential dataset has no members, so its own container name serves as the entry name
      // and its inputs come from the container.
      js.put(NAME, sequentialContainer.getSourceContainerName());
      js.put(
          DEPLOY_TYPE,
          sequentialContainer.getDeployType() == null
              ? ""
              : sequentialContainer.getDeployType());
      js.put(OPERATION_TYPE, operationType);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return js;
  }

  private void extractDataFromXmlFiles() throws IOException, XMLStreamException {
    // Both manifests are required, while the two container maps are optional.
    packageManifestDeploy = PackageManifest.from(packageManifestDeployFilePath);
    originalPackageManifest = PackageManifest.from(originalPackageManifestFilePath);

    if (new File(containerMapperFilePath).isFile()) {
      datasetContainerMap = ContainerMap.from(containerMapperFilePath);
    }

    if (new File(containerMapperHFSFilePath).isFile()) {
      hfsContainerMap = ContainerMap.from(containerMapperHFSFilePath);
    }
  }

  /**
   * Splits the original containers by deleted flag so a deployed and a deleted container sharing a
   * name do not overwrite each other.
   */
  private void mapDatasetNameWithDatasetObjectFromOriginalPackageManifest() {
    originalPackageManifest
        .getContainers()
        .stream()
        .filter(IS_NOT_DELETED)
        .forEach(
            container ->
                originalDeployedContainerMapper.put(container.getSourceContainerName(), container));

    originalPackageManifest
        .getContainers()
        .stream()
        .filter(IS_DELETED)
        .forEach(
            container ->
                originalDeletedContainerMapper.put(container.getSourceContainerName(), container));
  }

  /**
   * Null inputs give an empty string. With URL "U1" and one input named A, version 1, URL "U2" and
   * compile type C, the result is Inputs-url='U1' ; NAME:- A, VERSION:- 1, URL:- 'U2',
   * COMPILE_TYPE:- C ;
   */
  private String getInputsForZSearch(Inputs inputs) {
    if (inputs == null) {
      return "";
    }

    StringBuilder builder = new StringBuilder();

    // An empty URL appends the empty string itself, so no Inputs-url prefix appears.
    builder.append(
        inputs.getUrl().isEmpty()
            ? inputs.getUrl()
            : INPUTS_URL + "'" + inputs.getUrl() + "'" + SEMI_COLON);
    inputs.getInputs().forEach((input) -> builder.append(getInputForZSearch(input)));
    return builder.toString();
  }

  private String getInputForZSearch(Input input) {
    // Each entry ends with " ; ", so the joined text always ends with a trailing separator when
    // any input exists.
    return "NAME:- "
        + input.getName()
        + ", VERSION:- "
        + input.getVersion()
        + ", URL:- "
        + "'"
        + input.getUrl()
        + "'"
        + ", COMPILE_TYPE:- "
        + input.getCompileType()
        + SEMI_COLON;
  }
}
