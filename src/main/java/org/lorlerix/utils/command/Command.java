/*
 * Runs an external program without a shell and collects every line it prints, with stderr merged.
 * It can log each line at info level and reports success by exit code.
 */
package org.lorlerix.utils.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Runs a command in a working directory and keeps the lines that it printed, standard error
 * merged in.
 */
public class Command {
    private final Logger logger = LoggerFactory.getLogger(Command.class);
    private final String workingDirectory;
    private final String[] command;
    /**
     * Never cleared, so a second execute appends its lines after the first run's.
     */
    private final List<String> outputLines = new LinkedList<>();
    /**
     * Call setPrintOutput(false) before execute to collect lines without logging them.
     */
    private boolean printOutput = true;

    public Command(String workingDirectory, String... command) {
        this.workingDirectory = workingDirectory;
        this.command = command;
    }

    /**
     * True only when the command exits with 0; false when it cannot start.
     */
    public boolean execute() {
        logger.debug("Command - execute - {} in {}", String.join(" ", command), workingDirectory);
        try {
            Process process = new ProcessBuilder(command).directory(new File(workingDirectory)).redirectErrorStream(true).start();
            // Output is read to the end before waitFor, so the child cannot stall on a full pipe;
            // lines are decoded with the platform default charset.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    outputLines.add(line);
                    if (printOutput) logger.info(line);
                }
            }
            return process.waitFor() == 0;
        } catch (IOException e) {
            // Reached when the program cannot start, for example a missing executable, or when
            // reading fails.
            logger.debug("Command - execute - error - {}", e.getMessage());
            return false;
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the interrupt flag; restoring it lets callers
            // still see the interrupt.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public List<String> getOutputLines() {
        return outputLines;
    }

    public void setPrintOutput(boolean printOutput) {
        this.printOutput = printOutput;
    }
}
