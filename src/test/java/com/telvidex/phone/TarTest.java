package com.telvidex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tar's formats beside the GNU one that the install test unpacks, and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class TarTest {
  private static File unpack(File archive) throws IOException {
    File root = Files.createTempDirectory("unpacked").toFile();
    try (InputStream in = new FileInputStream(archive)) {
      Tar.extractGz(in, root);
    }
    return root;
  }

  @Test public void paxAndUstarNamesLandWhole() throws Exception {
    File tree = Files.createTempDirectory("tree").toFile();
    String deep = "opt/" + "directory/".repeat(12) + "file";
    Files.createDirectories(Paths.get(tree.getPath(), deep).getParent());
    Files.write(Paths.get(tree.getPath(), deep), "body".getBytes());
    String paxName = "etc/" + "x".repeat(150);
    Files.createDirectories(Paths.get(tree.getPath(), "etc"));
    Files.write(Paths.get(tree.getPath(), paxName), "pax".getBytes());
    assertEquals("body", Userland.readSmall(new File(unpack(Host.tarGz(tree, "ustar", "opt")), deep)));
    assertEquals("pax", Userland.readSmall(new File(unpack(Host.tarGz(tree, "pax", "etc")), paxName)));
  }

  @Test public void aTruncatedArchiveFailsAndReleasesItsStream() throws Exception {
    File tree = Files.createTempDirectory("tree").toFile();
    Files.write(Paths.get(tree.getPath(), "file"), new byte[100_000]);
    byte[] whole = Files.readAllBytes(Host.tarGz(tree, "ustar", "file").toPath());
    boolean[] closed = {false};
    InputStream half = new java.io.ByteArrayInputStream(whole, 0, whole.length / 2) {
      @Override public void close() {
        closed[0] = true;
      }
    };
    try {
      Tar.extractGz(half, Files.createTempDirectory("unpacked").toFile());
      fail("unpacked half an archive");
    } catch (java.io.EOFException e) {
      assertTrue(closed[0]);
    }
  }

  @Test public void refusesPathsOutOfTheRoot() throws Exception {
    File tree = Files.createTempDirectory("tree").toFile();
    new File(tree, "inner").mkdir();
    Files.write(Paths.get(tree.getPath(), "escape"), "out".getBytes());
    File archive = Host.tarGz(new File(tree, "inner"), "ustar", "../escape");
    try {
      File root = unpack(archive);
      fail("unpacked " + root);
    } catch (IOException e) {
      assertEquals("unsafe path in archive: ../escape", e.getMessage());
    }
    assertFalse(new File(tree.getParentFile(), "escape").exists());
  }
}
