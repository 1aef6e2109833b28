/*
 * Holds one project's dependencies in a mutable list that starts empty; the getter returns that
 * live list, so adding to it changes the project.
 */
package org.lorlerix.agent.api.model;

import java.util.LinkedList;
import java.util.List;

public class AgentProjectInfo {
    private List<DependencyInfo> dependencies = new LinkedList<>();

    public List<DependencyInfo> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<DependencyInfo> dependencies) {
        this.dependencies = dependencies;
    }
}
