/*
 * Runs full Yocto scans against a fresh copy of the stubs/poky tree. It checks the recipes with
 * their layers, tag, paths, children and hashes, the result of a failed scan, and Recipe's label
 * parsing on its own.
 */
package org.lorlerix.fs.scanOrigins.yocto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import guru.nidi.graphviz.parse.Parser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.StatusCode;

/**
 * Each scan runs on a copy of the stubs/poky stand-in; Surefire puts its bitbake/bin first on PATH.
 */
class YoctoScanOriginTest {
    @TempDir
    Path tempDir;

    /**
     * Copies into the per-test temp directory, so tests that rename files never touch stubs/poky
     * or each other.
     */
    private Path poky() throws IOException {
        Path poky = tempDir.resolve("poky");
        FileUtils.copyDirectory(new File("stubs/poky"), poky.toFile());
        return poky;
    }

    /**
     * Only the build script and target vary between tests; the scan directory is always the copied
     * tree and the script argument is always build.
     */
    private static YoctoScanOrigin origin(Path poky, String buildScript, String target) {
        Map<String, Object> props = new HashMap<>();
        props.put("cmd.d.scan.target", Collections.singletonList(poky.toString()));
        props.put("yocto.buildScript", buildScript);
        props.put("yocto.buildScriptArgs", "build");
        props.put("yocto.target", target);
        return new YoctoScanOrigin(new FSAConfigurationManager(props));
    }

    /**
     * Asserts that a scan yields exactly one project, after a failure as well as a success, and
     * returns its dependencies.
     */
    private static List<DependencyInfo> recipes(YoctoScanOrigin origin) {
        Collection<AgentProjectInfo> projects = origin.getProjectsDetails().getProjects();
        assertEquals(1, projects.size());
        return projects.iterator().next().getDependencies();
    }

    @Test
    void scanGivesEachRecipeOnceWithLayerTagAndChildren() throws IOException {
        Path poky = poky();
        YoctoScanOrigin origin = origin(poky, "oe-init-build-env", "core-image-minimal");
        assertEquals(StatusCode.SUCCESS, origin.scan());

        Map<String, String> found = new HashMap<>();
        Set<String> sha1s = new HashSet<>();
        for (DependencyInfo d : recipes(origin)) {
            assertEquals("dunfell-3.1", d.getLanguageVersion());
            assertTrue(d.getAdditionalSha1().matches("[0-9a-f]{40}"));
            sha1s.add(d.getAdditionalSha1());
            // A TreeSet orders child names, so the compared text does not depend on list order.
            Set<String> children = new TreeSet<>();
            d.getChildren().forEach(c -> children.add(c.getArtifactId()));
            // Relativized against the copy because absolute paths change with each temp directory.
            String path = poky.relativize(Paths.get(d.getSystemPath())).toString();
            // assertNull fails if the name is already in the map, which proves each recipe appears
            // once.
            assertNull(found.put(d.getArtifactId(), d.getVersion() + " " + d.getCommit() + " " + d.getGroupId() + " " + path + " " + children));
        }
        // base-files comes from meta-poky with revision r89, and the other three come from meta;
        // busybox lists zlib as its child, and zlib has none.
        assertEquals(Map.of(
                "core-image-minimal", "1.0 r0 meta meta/recipes-core/images/core-image-minimal_1.0.bb [base-files, busybox]",
                "busybox", "1.31.1 r0 meta meta/recipes-core/busybox/busybox_1.31.1.bb [zlib]",
                "zlib", "1.2.11 r0 meta meta/recipes-core/zlib/zlib_1.2.11.bb []",
                "base-files", "3.0.14 r89 meta-poky meta-poky/recipes-core/base-files/base-files_3.0.14.bb []"), found);
        // Four distinct hashes for four recipes means no two recipes collide.
        assertEquals(4, sha1s.size());
    }

    @Test
    void tagComesFromBitbakeEnvironmentWithoutPokyConf() throws IOException {
        Path poky = poky();
        Path distro = poky.resolve("meta-poky/conf/distro");
        // With poky.conf renamed, the tag must still be dunfell-3.1, so it cannot come from that
        // file alone.
        Files.move(distro.resolve("poky.conf"), distro.resolve("other.conf"));
        YoctoScanOrigin origin = origin(poky, "oe-init-build-env", "core-image-minimal");
        assertEquals(StatusCode.SUCCESS, origin.scan());
        recipes(origin).forEach(d -> assertEquals("dunfell-3.1", d.getLanguageVersion()));
    }

    @Test
    void failuresGiveErrorAndAnEmptyProject() throws IOException {
        Path poky = poky();
        // A missing build script and an unknown target each give ERROR and an empty dependency
        // list, but still one project.
        for (YoctoScanOrigin origin : List.of(origin(poky, "no-such-script", "core-image-minimal"),
                origin(poky, "oe-init-build-env", "no-such-target"))) {
            assertEquals(StatusCode.ERROR, origin.scan());
            assertTrue(recipes(origin).isEmpty());
        }
    }

    @Test
    void recipeReadsEpochRevisionAndVirtualPrefixFromLabel() throws IOException {
        // Each \\n in the Java literal becomes a backslash and n in the DOT text, the form Recipe
        // splits on. Both epoch 1 and the virtual:native prefix must be stripped.
        Recipe recipe = new Recipe(new Parser().read("digraph { \"zlib-native.do_compile\" "
                + "[label=\"zlib-native do_compile\\n1:2.0-rc1-r3\\nvirtual:native:/poky/meta/zlib/zlib_2.0-rc1.bb\"] }")
                .nodes().iterator().next());
        assertEquals("zlib-native", recipe.getName());
        assertEquals("2.0-rc1", recipe.getVersion());
        assertEquals("r3", recipe.getRevision());
        assertEquals("/poky/meta/zlib/zlib_2.0-rc1.bb", recipe.getPath());
        assertEquals("zlib_2.0-rc1.bb", recipe.getFileName());
    }
}
