/*
 * Reads a text file into lines and turns read failures into null.
 */
package org.lorlerix.utils.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

public class FilesUtils {
    private static final Logger logger = LoggerFactory.getLogger(FilesUtils.class);

    /**
     * The file's lines, or null when it cannot be read.
     */
    public static List<String> readFileAsList(String path) {
        try {
            // readAllLines decodes UTF-8, and a malformed file throws an IOException subclass, so
            // it also yields null.
            return Files.readAllLines(Paths.get(path));
        } catch (IOException e) {
            logger.debug("FilesUtils - readFileAsList - cannot read {} - {}", path, e.getMessage());
            // An empty file gives an empty list; only a failure gives null.
            return null;
        }
    }
}
