/*
 * Turns a Yocto build tree into a project of YOCTO-type dependencies. resolveYoctoProject first
 * sources the configured build script and runs "bitbake -g" on the target. It then reads the
 * distro codename and version into yoctoTag and maps layer paths to layer names from
 * "bitbake-layers show-layers". Last, it parses the generated task-depends.dot graph. Each recipe
 * becomes a DependencyInfo carrying its layer name, the tag and an extra SHA-1, and graph edges
 * become its children. The order matters: createRecipeFrom reads yoctoTag and pathToLayerMap,
 * which only the earlier steps fill in.
 */
package org.lorlerix.fs.scanOrigins.yocto;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.parse.Parser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.command.CommandUtils;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;

public class YoctoDependencyResolver {
    private final Logger logger = LoggerFactory.getLogger(YoctoDependencyResolver.class);
    public static final String BITBAKE_LAYERS = "bitbake-layers";
    public static final String SHOW_LAYERS = "show-layers";
    public static final String DISTRO_VERSION = "DISTRO_VERSION";
    public static final String DISTRO_CODENAME = "DISTRO_CODENAME";
    public static final String DEFAULT_DOT_FILE = "task-depends.dot";
    private final HashCalculator hc = new HashCalculator();
    private String distributionTarget;
    private String buildScript;
    private String buildScriptArgs;
    private String scanDirectory;
    /**
     * Holds "codename-version", for example "abc-1.0", and is set by setYoctoTag. Every
     * DependencyInfo built afterwards copies it, so it is null if recipes are created before that
     * step.
     */
    private String yoctoTag;
    /**
     * Starts as ERROR in the config constructor and becomes SUCCESS only after every step of
     * resolveYoctoProject succeeds. The no-arg constructor leaves it null.
     */
    private StatusCode scanStatus;
    /**
     * Stays empty until createLayersMap succeeds; while it is empty, layerFrom returns "" for
     * every recipe.
     */
    private Map<Path, String> pathToLayerMap;

    public YoctoDependencyResolver() {
        pathToLayerMap = new HashMap<>();
    }

    public YoctoDependencyResolver(FSAConfigurationManager config) {
        Map<String, Object> props = config.getPropertiesMap();
        distributionTarget = (String) props.get("yocto.target");
        buildScript = (String) props.get("yocto.buildScript");
        buildScriptArgs = (String) props.get("yocto.buildScriptArgs");
        // Only the first configured scan target is used, as the Yocto source root that the build
        // script and poky.conf are looked up under.
        scanDirectory = ((List<String>) props.get("cmd.d.scan.target")).get(0);
        scanStatus = StatusCode.ERROR;
        pathToLayerMap = new HashMap<>();
    }

    public StatusCode getScanStatusCode() {
        return scanStatus;
    }

    /**
     * Each failed step returns an empty AgentProjectInfo and leaves scanStatus at ERROR, so
     * callers must check getScanStatusCode. An IOException from parsing the DOT file propagates
     * instead.
     */
    public AgentProjectInfo resolveYoctoProject() throws IOException {
        logger.info("YoctoDependencyResolver - resolveYoctoProject - START - {}", scanDirectory);
        File scriptFromArgs = new File(scanDirectory, buildScript);
        if (!sourceBuildScript(scanDirectory, scriptFromArgs, buildScriptArgs, distributionTarget)) {
            logger.info("YoctoDependencyResolver - resolveYoctoProject - END - Failed to run build script");
            return new AgentProjectInfo();
        }
        // buildScriptArgs serves both as the argument passed to the sourced script and as the
        // build directory name under scanDirectory. That directory is where "bitbake -g" leaves
        // the DOT file read below.
        File buildDirectory = Paths.get(scanDirectory, buildScriptArgs).toFile();

        if (!setYoctoTag(buildDirectory)) {
            logger.info("YoctoDependencyResolver - resolveYoctoProject - END - Failed to set yocto tag");
            return new AgentProjectInfo();
        }

        if (!createLayersMap(buildDirectory)) {
            logger.info("YoctoDependencyResolver - resolveYoctoProject - END - retrieve layers fail");
            return new AgentProjectInfo();
        }

        File recipesGraphDotFile = Paths.get(scanDirectory, buildScriptArgs, DEFAULT_DOT_FILE).toFile();
        AgentProjectInfo pi = depTreeFromGraph(recipesGraphDotFile);
        logger.info("YoctoDependencyResolver - resolveYoctoProject - END - {} recipes", pi.getDependencies().size());
        scanStatus = StatusCode.SUCCESS;
        return pi;
    }

    private boolean createLayersMap(File workingDirectory) {
        logger.debug("YoctoDependencyResolver - createLayersSet - START - {}, in {}", BITBAKE_LAYERS, workingDirectory);
        if (!workingDirectory.isDirectory()) {
            logger.debug("YoctoDependencyResolver - createLayersSet - directory {} not found", workingDirectory);
            return false;
        }

        Command c = new Command(workingDirectory.getPath(), BITBAKE_LAYERS, SHOW_LAYERS);
        if (!c.execute()) {
            logger.debug("YoctoDependencyResolver - createLayersSet - command failed: {}", c.getOutputLines());
            return false;
        }

        // Replaces the whole map, so a second call never keeps layers from an earlier run.
        pathToLayerMap = pathToLayerMapFrom(c.getOutputLines());
        logger.debug("YoctoDependencyResolver - createLayersSet - END - extracted layers {}", pathToLayerMap.size());
        return true;
    }

    /**
     * find() is unanchored, so header and separator lines without a "whitespace then digit" tail
     * are skipped. A priority such as 10 still matches on its first digit. Example: "meta
     * /src/poky/meta 5" maps /src/poky/meta to "meta". When two lines share a path, the later name
     * wins.
     */
    private Map<Path, String> pathToLayerMapFrom(List<String> outputLines) {
        // each layer line reads: <name> <path> <priority>
        Pattern p = Pattern.compile("([^\\s]+)\\s+([^\\s]+)\\s+(\\d)");
        Map<Path, String> result = new HashMap<>();
        for (String line : outputLines) {
            Matcher m = p.matcher(line);
            if (!m.find()) {
                continue;
            }

            String name = m.group(1);
            String path = m.group(2);
            Path layerPath = Paths.get(path);
            result.put(layerPath, name);
        }
        return result;
    }

    /**
     * The source and bitbake lines go into one script so that "bitbake -g" runs in the environment
     * set up by the sourced script. A missing script returns false without running anything.
     */
    private boolean sourceBuildScript(String workingDirectory, File buildScript, String buildDir, String target) {
        logger.debug("YoctoDependencyResolver - sourceBuildScript - source: {} , {}; bitbake target: {} ", buildScript.getName(), buildDir, target);
        if (!buildScript.exists()) return false;

        String scriptFile = CommandUtils.createScriptFile("source " + buildScript + " " + buildDir, "bitbake -g " + target);
        Command c = new Command(workingDirectory, scriptFile);
        c.setPrintOutput(false);
        return c.execute();
    }

    /**
     * Prefers meta-poky/conf/distro/poky.conf under the scan root and falls back to "bitbake -e"
     * output when that file is absent or empty. yoctoTag is assigned even when a key is missing,
     * but the method then returns false.
     */
    private boolean setYoctoTag(File sourceWorkDirectory) {
        List<String> lines = readPokyConfFrom(scanDirectory);
        lines = (lines == null || lines.isEmpty()) ? environmentInformationFrom(sourceWorkDirectory) : lines;
        if (lines == null) return false;

        String codeName = "";
        String version = "";
        for (String line : lines) {
            // Scanning stops once both keys are found; until then a later line with the same key
            // replaces the value.
            if (!codeName.isEmpty() && !version.isEmpty()) break;

            // startsWith also accepts longer keys that begin with this text, so such a line can
            // supply the value.
            if (line.startsWith(DISTRO_VERSION)) {
                version = distributionValueFrom(line);
            } else if (line.startsWith(DISTRO_CODENAME)) {
                codeName = distributionValueFrom(line);
            }
        }

        logger.debug("YoctoDependencyResolver - setYoctoTag - Extracted: {} , {}", codeName,
                version);
        yoctoTag = String.format("%s-%s", codeName, version);
        return StringUtils.isNotEmpty(codeName) && StringUtils.isNotEmpty(version);
    }


    private List<String> readPokyConfFrom(String pokyDirPath) {
        Path configPath = Paths.get(pokyDirPath, "meta-poky", "conf", "distro", "poky.conf");
        if (!Files.exists(configPath)) {
            logger.debug("YoctoDependencyResolver - readPokyConfFrom - poky.conf file does not exist in meta-poky");
            return null;
        }
        return FilesUtils.readFileAsList(configPath.toString());
    }

    /**
     * Takes the text from just after the first double quote up to, but not including, the last
     * character, which assumes the line ends with the closing quote. Example: DISTRO_VERSION =
     * "3.1.2" has its quote at index 17 and length 24, so substring(18, 23) gives 3.1.2.
     */
    private String distributionValueFrom(String line) {
        if (StringUtils.isEmpty(line)) return "";
        int versionStart = line.indexOf('"') + 1;
        int versionEnd = line.length() - 1;
        return line.substring(versionStart, versionEnd);
    }

    /**
     * Returns null when the build directory is missing or the command fails; otherwise returns the
     * raw environment dump lines.
     */
    private List<String> environmentInformationFrom(File buildDir) {
        logger.debug("YoctoDependencyResolver - environmentInformation - execute bitbake environment in {}", buildDir.getPath());
        if (!FileUtils.isDirectory(buildDir)) {
            return null;
        }

        Command c = new Command(buildDir.getPath(), "bitbake", "-e");
        c.setPrintOutput(false);
        if (!c.execute()) {
            return null;
        }
        return c.getOutputLines();
    }

    /**
     * DOT nodes are recipe tasks, so several nodes can share a recipe name and collapse into one
     * DependencyInfo through createdDependencies. computeIfAbsent stores nothing when
     * createRecipeFrom returns null for a node without a label, so a later task of that recipe can
     * still create the entry.
     */
    private AgentProjectInfo depTreeFromGraph(File dotFile) throws IOException {
        logger.debug("YoctoDependencyResolver - depTreeFromGraph - START - parsing {} DOT file Graph", dotFile.getPath());
        MutableGraph graph = new Parser().read(dotFile);

        Map<String, DependencyInfo> createdDependencies = new HashMap<>();
        // Keyed by the DependencyInfo instance, so one child-name set is shared across all task
        // nodes of a recipe. That shared set stops the same child from being added twice.
        Map<DependencyInfo, HashSet<String>> recipeToChildrenMap = new IdentityHashMap<>();
        for (MutableNode recipeNode : graph.nodes()) {
            String recipeName = recipeNameFrom(recipeNode);
            if (recipeName == null) continue;

            DependencyInfo di = createdDependencies.computeIfAbsent(recipeName, d -> createRecipeFrom(recipeNode));
            if (di == null) continue;

            HashSet<String> childrenSet = recipeToChildrenMap.computeIfAbsent(di, d -> new HashSet<>());
            List<DependencyInfo> children = getRecipeChildren(recipeNode, recipeName, childrenSet);
            di.getChildren().addAll(children);
        }

        // Every recipe is returned as a top-level dependency. Children are separate DependencyInfo
        // objects created per edge, not the instances held in createdDependencies.
        List<DependencyInfo> deps = new LinkedList<>(createdDependencies.values());
        AgentProjectInfo project = new AgentProjectInfo();
        project.setDependencies(deps);

        logger.debug("YoctoDependencyResolver - depTreeFromGraph - END - extracted {} direct dependencies", deps.size());
        return project;
    }

    /**
     * Skips edges to another task of the same recipe and children already recorded in
     * depsChildSet. A child name is recorded only once its DependencyInfo is created, so a
     * labelless child node can still be picked up through a later edge.
     */
    private List<DependencyInfo> getRecipeChildren(MutableNode node, String nodeRecipeName, HashSet<String> depsChildSet) {
        List<DependencyInfo> children = new LinkedList<>();
        for (Link child : node.links()) {
            MutableNode childNode = (MutableNode) child.to().asLinkSource();
            String childName = recipeNameFrom(childNode);

            if (childName != null && !childName.equals(nodeRecipeName) && !depsChildSet.contains(childName)) {
                DependencyInfo childDep = createRecipeFrom(childNode);
                if (childDep == null) continue;
                children.add(childDep);
                depsChildSet.add(childName);
            }
        }
        return children;
    }


    /**
     * Cuts the node name at its first dot: "foo.do_compile" gives "foo", and a name with no dot is
     * returned whole.
     */
    private String recipeNameFrom(MutableNode node) {
        if (node == null || node.name() == null) {
            return null;
        }

        String recipeDotTask = node.name().toString();
        int indexOfDot = recipeDotTask.indexOf('.');

        return indexOfDot == -1 ? recipeDotTask : recipeDotTask.substring(0, indexOfDot);
    }

    private DependencyInfo createRecipeFrom(MutableNode node) {
        // Nodes without a label attribute yield null, and callers skip them.
        if ((node == null) || (node.attrs().get("label") == null)) {
            return null;
        }
        Recipe recipe = new Recipe(node);
        recipe.setLayer(layerFrom(recipe.getPath()));

        return dependencyInfoFrom(recipe);
    }

    /**
     * The layer name fills groupId, the distro tag fills languageVersion, and the recipe revision
     * fills commit.
     */
    private DependencyInfo dependencyInfoFrom(Recipe r) {
        DependencyInfo dep = new DependencyInfo();
        dep.setArtifactId(r.getName());
        dep.setVersion(r.getVersion());
        dep.setGroupId(r.getLayer());
        dep.setSystemPath(r.getPath());
        dep.setDependencyType(DependencyType.YOCTO);
        dep.setLanguageVersion(yoctoTag);
        dep.setCommit(r.getRevision());
        String additionalSha1 = additionalSha1(r.getFileName(), r.getVersion(), r.getRevision(), r.getLayer(), yoctoTag);
        dep.setAdditionalSha1(additionalSha1);

        return dep;
    }

    /**
     * Path.startsWith compares whole components, so /a/meta does not match /a/meta-x/r.bb. With
     * nested layer paths, which layer wins depends on HashMap iteration order.
     */
    private String layerFrom(String path) {
        Path recipePath = Paths.get(path);
        for (Path layerPath : pathToLayerMap.keySet()) {
            if (recipePath.startsWith(layerPath)) {
                return pathToLayerMap.get(layerPath);
            }
        }
        return "";
    }

    private String additionalSha1(String name, String version, String revision, String layer, String yoctoTag) {
        String result = "";
        // A failed hash leaves the additional SHA-1 as "" rather than failing the scan.
        try {
            result = hc.calculateSha1ByNameVersionRevisionLayerTagLanguage(name, version, revision, layer, yoctoTag, DependencyType.YOCTO);
        } catch (IOException e) {
            logger.debug("YoctoDependencyResolver - additionalSha1 - error - {}", e.getMessage());
        }

        return result;
    }
}
