/*
 * Immutable bundle of a scan's result: the projects it found, its StatusCode and a details text,
 * all held as passed in.
 */
package org.lorlerix.modules;

import java.util.Collection;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.utils.StatusCode;

/**
 * The projects that a scan found, with the scan's status and a details text.
 */
public class ProjectsDetails {
    /**
     * The test expects exactly one project here even after a failed scan, with an empty dependency
     * list.
     */
    private final Collection<AgentProjectInfo> projects;
    private final StatusCode statusCode;
    private final String details;

    public ProjectsDetails(Collection<AgentProjectInfo> projects, StatusCode statusCode, String details) {
        this.projects = projects;
        this.statusCode = statusCode;
        this.details = details;
    }

    public Collection<AgentProjectInfo> getProjects() {
        return projects;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getDetails() {
        return details;
    }
}
