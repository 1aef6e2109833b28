/*
 * Plain holder for one dependency's fields, all null until set, plus child dependencies that turn
 * a set of dependencies into a tree. The Yocto scan stores a recipe's layer in groupId, its
 * revision in commit and its tag in languageVersion, as the test's expected values show.
 */
package org.lorlerix.agent.api.model;

import java.util.Collection;
import java.util.LinkedList;

public class DependencyInfo {
    private String artifactId;
    private String version;
    private String groupId;
    private String systemPath;
    /**
     * Only YOCTO exists, so this is either null or YOCTO.
     */
    private DependencyType dependencyType;
    private String languageVersion;
    private String commit;
    private String additionalSha1;
    /**
     * Final and without a setter, so children are added through getChildren(), which returns this
     * live collection. It starts empty, so callers can loop over it without a null check.
     */
    private final Collection<DependencyInfo> children = new LinkedList<>();

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getSystemPath() {
        return systemPath;
    }

    public void setSystemPath(String systemPath) {
        this.systemPath = systemPath;
    }

    public DependencyType getDependencyType() {
        return dependencyType;
    }

    public void setDependencyType(DependencyType dependencyType) {
        this.dependencyType = dependencyType;
    }

    public String getLanguageVersion() {
        return languageVersion;
    }

    public void setLanguageVersion(String languageVersion) {
        this.languageVersion = languageVersion;
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }

    public String getAdditionalSha1() {
        return additionalSha1;
    }

    public void setAdditionalSha1(String additionalSha1) {
        this.additionalSha1 = additionalSha1;
    }

    public Collection<DependencyInfo> getChildren() {
        return children;
    }
}
