/*
 * Creates throwaway bash scripts for commands that need a shell.
 */
package org.lorlerix.utils.command;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandUtils {

    /**
     * Writes a new executable bash script, "#!/bin/bash" and then each line, and returns its
     * absolute path.
     */
    public static String createScriptFile(String... lines) {
        try {
            // Creates a fresh file named script...sh in the default temp directory; deleteOnExit
            // removes it only when the JVM exits normally.
            File script = Files.createTempFile("script", ".sh").toFile();
            script.deleteOnExit();
            List<String> content = new ArrayList<>();
            content.add("#!/bin/bash");
            content.addAll(Arrays.asList(lines));
            // Each line is written as UTF-8, followed by the platform line separator.
            Files.write(script.toPath(), content);
            script.setExecutable(true);
            return script.getAbsolutePath();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create a script file", e);
        }
    }
}
