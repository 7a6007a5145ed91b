/*
 * JAXB root DeployInformation holding three lists of deployment entries, each written inside its
 * own wrapper element. It also looks up an entry by artifact type and name. ArtifactType maps each
 * type to a lowercase text name, which toString returns and getArtifactType matches against.
 */
package com.velnonex.ibis.server.utils.deployment;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains the workflows, modules and repository objects of a deploy operation.
 *
 */
@XmlRootElement(name = "DeployInformation")
public class DeploymentInformation
{

    private List<DeploymentEntry> workflows = new ArrayList<DeploymentEntry>();
    private List<DeploymentEntry> modules = new ArrayList<DeploymentEntry>();
    private List<DeploymentEntry> repositoryObjects= new ArrayList<DeploymentEntry>();

    /**
     * Each list is wrapped in a named element, and element-ref makes each entry use
     * DeploymentEntry's own root element name.
     */
    @XmlElementWrapper(name="Workflows")
    @XmlElementRef
    public List<DeploymentEntry> getWorkflows()
    {
        return workflows;
    }
    
    public void setWorkflows(List<DeploymentEntry> workflows)
    {
        this.workflows = workflows;
    }

    @XmlElementWrapper(name="Modules")
    @XmlElementRef
    public List<DeploymentEntry> getModules()
    {
        return modules;
    }
    
    public void setModules(List<DeploymentEntry> modules)
    {
        this.modules = modules;
    }

    @XmlElementWrapper(name="RepositoryObjects")
    @XmlElementRef
    public List<DeploymentEntry> getRepositoryObjects()
    {
        return repositoryObjects;
    }
    
    public void setRepositoryObjects(List<DeploymentEntry> repositoryObjects)
    {
        this.repositoryObjects = repositoryObjects;
    }

    @Override
    public String toString() {
        return "DeploymentInformation [workflows=" + workflows + ", modules=" + modules + ", repositoryObjects=" + repositoryObjects + "]";
    }

	/**
	 * Picks the list for the given type, then returns the first entry whose name equals entryName,
	 * or null when none matches. For example, MODULE with "Billing" scans only modules. A null
	 * entryName throws NullPointerException, and so does a null artifactType in the switch.
	 */
	public DeploymentEntry getEntryWithName(ArtifactType artifactType, String entryName) {
		List<DeploymentEntry> entriesToSearch = null;
		switch (artifactType) {
		case DIAGRAM:
			entriesToSearch = workflows;
			break;
		case MODULE:
			entriesToSearch = modules;
			break;
		case REPOSITORY_OBJECT:
			entriesToSearch = repositoryObjects;
			break;
		default:
			throw new RuntimeException("Unsupported artifact type: " + artifactType);
		}
		
		for (DeploymentEntry entry : entriesToSearch) {
			if (entryName.equals(entry.getName())) {
				return entry;
			}
		}
		return null;
	}

	public enum ArtifactType {
		DIAGRAM("diagram"),
		MODULE("module"),
		REPOSITORY_OBJECT("repository_object")
		;
		
		private String name;

		private ArtifactType(String name)
		{
			this.name = name;
		}

        @Override
        public String toString()
        {
            return name;
        }
        
        /**
         * Matches on the lowercase text, not the constant name: "repository_object" gives
         * REPOSITORY_OBJECT, while "REPOSITORY_OBJECT" gives null. A null name throws
         * NullPointerException.
         */
        public static ArtifactType getArtifactType(String name)
        {
            for (ArtifactType artifactType : ArtifactType.values())
            {
                if (name.equals(artifactType.name))
                {
                    return artifactType;
                }
            }
            return null;
        }
	}
}
