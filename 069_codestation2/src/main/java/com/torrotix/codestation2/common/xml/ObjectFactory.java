/*
 * Registers the XML binding classes of this package with JAXB, so a JAXB context built on the
 * package can find and create them when reading or writing XML. Each factory method returns a
 * fresh instance made with a no-argument constructor and sets no fields. None of the methods takes
 * arguments or keeps state, so they can be called in any order and as often as needed.
 */
package com.torrotix.codestation2.common.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The annotation is what JAXB looks for to treat this class as the factory for the package's
 * types.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * A public no-argument constructor lets JAXB create the factory by reflection.
     */
    public ObjectFactory() {
    }

    public Projects createProjects() {
        return new Projects();
    }

    public CodestationProjectInfo createCodestationProjectInfo() {
        return new CodestationProjectInfo();
    }

    public ArtifactDelivery createArtifactDelivery() {
        return new ArtifactDelivery();
    }

    public ArtifactFilter createArtifactFilter() {
        return new ArtifactFilter();
    }

    public Dependency createDependency() {
        return new Dependency();
    }

    public Item createItem() {
        return new Item();
    }

    public CommandMessage createCommandMessage() {
        return new CommandMessage();
    }

    public ProjectListEntry createProjectListEntry() {
        return new ProjectListEntry();
    }

    public BuildLifeCriteria createBuildLifeCriteria() {
        return new BuildLifeCriteria();
    }

    public ProjectDetails createProjectDetails() {
        return new ProjectDetails();
    }

    public BuildLifeListEntry createBuildLifeListEntry() {
        return new BuildLifeListEntry();
    }

    public StatusList createStatusList() {
        return new StatusList();
    }

    public ItemList createItemList() {
        return new ItemList();
    }

    public BuildLives createBuildLives() {
        return new BuildLives();
    }

    public Project createProject() {
        return new Project();
    }

    public WorkflowListEntry createWorkflowListEntry() {
        return new WorkflowListEntry();
    }

    public Dependencies createDependencies() {
        return new Dependencies();
    }

    public ArtifactSetList createArtifactSetList() {
        return new ArtifactSetList();
    }

    public Deliverables createDeliverables() {
        return new Deliverables();
    }

    public Workflows createWorkflows() {
        return new Workflows();
    }

    public CommandOutput createCommandOutput() {
        return new CommandOutput();
    }

    public AnthillProjectInfo createAnthillProjectInfo() {
        return new AnthillProjectInfo();
    }

    public CommandError createCommandError() {
        return new CommandError();
    }

    public DependencyDelivery createDependencyDelivery() {
        return new DependencyDelivery();
    }
}
