/*
 * Command-line driver that turns four arguments into Yocto scan settings, runs one scan and prints
 * each found recipe with its direct children. With fewer than four arguments it throws
 * ArrayIndexOutOfBoundsException before any scan starts.
 */
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.fs.scanOrigins.yocto.YoctoScanOrigin;

/**
 * Scans a Yocto build tree: YoctoScan SCAN_DIRECTORY BUILD_SCRIPT BUILD_DIRECTORY TARGET
 */
public class YoctoScan {
    public static void main(String[] args) {
        Map<String, Object> props = new HashMap<>();
        // Only the scan directory is made absolute. The script, its arguments and the target pass
        // through as typed, and the third argument is stored under yocto.buildScriptArgs.
        props.put("cmd.d.scan.target", Collections.singletonList(Paths.get(args[0]).toAbsolutePath().toString()));
        props.put("yocto.buildScript", args[1]);
        props.put("yocto.buildScriptArgs", args[2]);
        props.put("yocto.target", args[3]);
        YoctoScanOrigin origin = new YoctoScanOrigin(new FSAConfigurationManager(props));
        System.out.println(origin.getScanOriginName() + ": " + origin.scan());
        for (AgentProjectInfo project : origin.getProjectsDetails().getProjects()) {
            for (DependencyInfo d : project.getDependencies()) {
                // groupId is printed as the layer and languageVersion as the tag.
                System.out.printf("%s %s %s layer=%s tag=%s %s sha1=%s%n", d.getArtifactId(), d.getVersion(), d.getCommit(),
                        d.getGroupId(), d.getLanguageVersion(), d.getSystemPath(), d.getAdditionalSha1());
                d.getChildren().forEach(c -> System.out.println("    child: " + c.getArtifactId()));
            }
        }
    }
}
