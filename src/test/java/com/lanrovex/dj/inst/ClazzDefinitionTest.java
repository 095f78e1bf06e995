/*
 * Unit tests for how ClazzDefinition finds class files under the static BinDir. It throws when
 * BinDir is null and leaves the definition null when no file is found. A file named by the simple
 * name takes priority over one under the package path. Each test sets BinDir itself, because the
 * field is shared.
 */
package com.lanrovex.dj.inst;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClazzDefinitionTest {

    /**
     * This is the fully qualified name, so the package path com/lanrovex/dj/inst is derived from
     * it.
     */
    private static final String NAME = ClazzDefinitionTest.class.getName();

    @Test
    void throwsWithoutBinDir() {
        ClazzDefinition.BinDir = null;
        assertThrows(RuntimeException.class, () -> new ClazzDefinition(NAME));
    }

    @Test
    void readsPackagePathThenSimpleNameFirst(@TempDir Path dir) throws Exception {
        Path nested = dir.resolve("com/lanrovex/dj/inst/ClazzDefinitionTest.class");
        Files.createDirectories(nested.getParent());
        Files.write(nested, new byte[] {2});
        ClazzDefinition.BinDir = dir.toString();
        // With only the nested file present, its single byte 2 is read.
        assertArrayEquals(new byte[] {2}, bytes());

        // Once a flat file exists, its byte 1 wins over the nested file.
        Files.write(dir.resolve("ClazzDefinitionTest.class"), new byte[] {1});
        assertArrayEquals(new byte[] {1}, bytes());
        for (String separator : new String[] {"/", "\\"}) {
            // A trailing slash or backslash on BinDir still finds the flat file.
            ClazzDefinition.BinDir = dir + separator;
            assertArrayEquals(new byte[] {1}, bytes());
        }
    }

    @Test
    void missingFileLeavesDefinitionNull(@TempDir Path dir) {
        ClazzDefinition.BinDir = dir.toString();
        assertNull(new ClazzDefinition(NAME).getDefinition());
    }

    private static byte[] bytes() {
        return new ClazzDefinition(NAME).getDefinition().getDefinitionClassFile();
    }
}
