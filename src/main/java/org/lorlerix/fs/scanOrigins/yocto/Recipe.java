/*
 * Parses one node of a bitbake task graph into a recipe's name, version, revision and file path;
 * the layer is filled in later through setLayer.
 */
package org.lorlerix.fs.scanOrigins.yocto;

import java.nio.file.Paths;

import guru.nidi.graphviz.model.MutableNode;

/**
 * One recipe, read from the label of a task node of bitbake's task-depends.dot:
 * "PN TASK\nPE:PV-PR\nFILE", where \n is a backslash and an n.
 */
public class Recipe {
    private final String name;
    private final String version;
    private final String revision;
    private final String path;
    private String layer;

    public Recipe(MutableNode node) {
        // The regex matches a literal backslash followed by n, the two characters the label holds,
        // not a newline.
        String[] parts = node.attrs().get("label").toString().split("\\\\n");
        name = parts[0].split(" ")[0];
        // PE:PV-PR, where the epoch PE may be empty
        String versionRevision = parts[1].substring(parts[1].indexOf(':') + 1);
        // lastIndexOf keeps hyphens inside the version: 2.0-rc1-r3 gives version 2.0-rc1 and
        // revision r3. Text with no hyphen throws StringIndexOutOfBoundsException.
        int revisionStart = versionRevision.lastIndexOf('-');
        version = versionRevision.substring(0, revisionStart);
        revision = versionRevision.substring(revisionStart + 1);
        // a class-extended recipe's file carries a prefix such as virtual:native:
        path = parts[2].replaceFirst("^virtual:.*:", "");
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getRevision() {
        return revision;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return Paths.get(path).getFileName().toString();
    }

    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }
}
