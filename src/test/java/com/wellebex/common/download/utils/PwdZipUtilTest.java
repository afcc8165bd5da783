/*
 * Round-trips a one-file folder through PwdZipUtil: zipDir_File packs it under a password,
 * unZipDir_File must return false for a different password and true for the same one, and the
 * file's bytes must come back intact.
 */
package com.wellebex.common.download.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PwdZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void passwordedZipUnpacksOnlyWithItsPassword() throws Exception {
        File source = tmp.newFolder("www");
        Files.write(new File(source, "index.html").toPath(), "<html>start</html>".getBytes(StandardCharsets.UTF_8));
        String zip = new File(tmp.getRoot(), "www.zip").getPath();
        PwdZipUtil.zipDir_File(source.getPath(), zip, "0011.0.0prd");

        File wrong = tmp.newFolder("wrong");
        // A wrong password is reported through the boolean result; an exception here would fail
        // the test instead.
        assertFalse(PwdZipUtil.unZipDir_File(zip, wrong.getPath(), "another"));

        File right = tmp.newFolder("right");
        assertTrue(PwdZipUtil.unZipDir_File(zip, right.getPath(), "0011.0.0prd"));
        // The extracted path begins with www/, so the archive keeps the source folder's own name
        // as its top entry, not just its contents.
        assertEquals("<html>start</html>",
                new String(Files.readAllBytes(new File(right, "www/index.html").toPath()), StandardCharsets.UTF_8));
    }
}
