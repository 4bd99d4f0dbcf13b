package com.telvidex.phone;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * The host's file calls as Android makes them: Robolectric's lstat never reports a missing path
 * or a link, and its symlink makes none. Registered in robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostFiles extends ShadowLinux {
  @Implementation @Override protected StructStat lstat(String path) throws ErrnoException {
    Path file = Paths.get(path);
    if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) throw new ErrnoException("lstat", OsConstants.ENOENT);
    if (!Files.isSymbolicLink(file)) return super.lstat(path);
    return new StructStat(0, 0, OsConstants.S_IFLNK | 0777, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
  }

  @Implementation protected void symlink(String target, String link) throws ErrnoException {
    try {
      Files.createSymbolicLink(Paths.get(link), Paths.get(target));
    } catch (IOException e) {
      throw new ErrnoException("symlink", OsConstants.EEXIST);
    }
  }
}
