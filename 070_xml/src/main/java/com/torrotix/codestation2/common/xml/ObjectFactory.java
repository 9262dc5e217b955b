package com.torrotix.codestation2.common.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB looks for a class with exactly this name in the package when a context is built from the
 * package name. It registers every type returned by the create methods below. Renaming the class,
 * or dropping a method whose type is reachable only from here, can leave that type unknown to such
 * a context. Unmarshalling it would then fail or skip it. JAXB creates this registry by
 * reflection, so it needs the public no-argument constructor.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.torrotix.codestation2.common.xml
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link BuildLifeListEntry }
     * 
     */
    public BuildLifeListEntry createBuildLifeListEntry() {
        // Every call builds a new instance and keeps no reference to it. A caller can fill in the
        // returned object without affecting objects handed out earlier, and the same holds for
        // each factory method in this class. A new schema type needs a matching create method here
        // to be registered.
        return new BuildLifeListEntry();
    }

    /**
     * Create an instance of {@link Project }
     * 
     */
    public Project createProject() {
        return new Project();
    }

    /**
     * Create an instance of {@link WorkflowListEntry }
     * 
     */
    public WorkflowListEntry createWorkflowListEntry() {
        return new WorkflowListEntry();
    }

    /**
     * Create an instance of {@link Dependencies }
     * 
     */
    public Dependencies createDependencies() {
        return new Dependencies();
    }

    /**
     * Create an instance of {@link Workflows }
     * 
     */
    public Workflows createWorkflows() {
        return new Workflows();
    }

    /**
     * Create an instance of {@link Dependency }
     * 
     */
    public Dependency createDependency() {
        return new Dependency();
    }

    /**
     * Create an instance of {@link DependencyDelivery }
     * 
     */
    public DependencyDelivery createDependencyDelivery() {
        return new DependencyDelivery();
    }

    /**
     * Create an instance of {@link ProjectDetails }
     * 
     */
    public ProjectDetails createProjectDetails() {
        return new ProjectDetails();
    }

    /**
     * Create an instance of {@link Deliverables }
     * 
     */
    public Deliverables createDeliverables() {
        return new Deliverables();
    }

    /**
     * Create an instance of {@link BuildLives }
     * 
     */
    public BuildLives createBuildLives() {
        return new BuildLives();
    }

    /**
     * Create an instance of {@link BuildLifeCriteria }
     * 
     */
    public BuildLifeCriteria createBuildLifeCriteria() {
        return new BuildLifeCriteria();
    }

    /**
     * Create an instance of {@link ProjectListEntry }
     * 
     */
    public ProjectListEntry createProjectListEntry() {
        return new ProjectListEntry();
    }

    /**
     * Create an instance of {@link AnthillProjectInfo }
     * 
     */
    public AnthillProjectInfo createAnthillProjectInfo() {
        return new AnthillProjectInfo();
    }

    /**
     * Create an instance of {@link ArtifactFilter }
     * 
     */
    public ArtifactFilter createArtifactFilter() {
        return new ArtifactFilter();
    }

    /**
     * Create an instance of {@link Projects }
     * 
     */
    public Projects createProjects() {
        return new Projects();
    }

    /**
     * Create an instance of {@link CodestationProjectInfo }
     * 
     */
    public CodestationProjectInfo createCodestationProjectInfo() {
        return new CodestationProjectInfo();
    }

    /**
     * Create an instance of {@link CommandError }
     * 
     */
    public CommandError createCommandError() {
        return new CommandError();
    }

    /**
     * Create an instance of {@link StatusList }
     * 
     */
    public StatusList createStatusList() {
        return new StatusList();
    }

    /**
     * Create an instance of {@link CommandMessage }
     * 
     */
    public CommandMessage createCommandMessage() {
        return new CommandMessage();
    }

    /**
     * Create an instance of {@link ArtifactDelivery }
     * 
     */
    public ArtifactDelivery createArtifactDelivery() {
        return new ArtifactDelivery();
    }

    /**
     * Create an instance of {@link CommandOutput }
     * 
     */
    public CommandOutput createCommandOutput() {
        return new CommandOutput();
    }

    /**
     * Create an instance of {@link Item }
     * 
     */
    public Item createItem() {
        return new Item();
    }

    /**
     * Create an instance of {@link ArtifactSetList }
     * 
     */
    public ArtifactSetList createArtifactSetList() {
        return new ArtifactSetList();
    }

    /**
     * Create an instance of {@link ItemList }
     * 
     */
    public ItemList createItemList() {
        return new ItemList();
    }

}
