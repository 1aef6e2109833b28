/*
 * Derives a 40-character identity hash for a recipe from its name, version, revision, layer, tag
 * and dependency type.
 */
package org.lorlerix.agent.hash;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.lorlerix.agent.api.model.DependencyType;

public class HashCalculator {

    /**
     * Lower-case hex SHA-1 of the values in this order and the type's name, each value ended by a
     * zero byte so that no two lists of values give the same input.
     */
    public String calculateSha1ByNameVersionRevisionLayerTagLanguage(String name, String version, String revision,
                                                                     String layer, String tag, DependencyType type) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // A null value is hashed as the text null, while a null type throws
            // NullPointerException.
            for (String value : new String[]{name, version, revision, layer, tag, type.name()}) {
                digest.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
                // For example, name ab with version c feeds the bytes a b 0 c 0, while name a with
                // version bc feeds a 0 b c 0.
                digest.update((byte) 0);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
