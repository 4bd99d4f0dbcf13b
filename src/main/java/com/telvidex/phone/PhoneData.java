/*
 * Builds the plain-text answers for contacts and photos, and a short device description. contacts
 * reads every contact into Person records through people, filters them with Person.has and prints
 * each with Person.line. photos first calls index, which hands this app's own settled pending
 * media files to the media scanner, then lists MediaStore images and videos newest first. The only
 * shared state is ASKED, a static map kept across calls and guarded by its own lock. filesAllowed
 * and contactsAllowed report permissions; contacts and photos do not check them themselves, and
 * only index checks file access.
 */
package com.telvidex.phone;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** what the phone holds: its contacts, the photos and videos in shared storage, and a
 *  short description of the device itself. */
final class PhoneData {

  /** title for this group of data */
  static final String CARD = "Файлы, фото и контакты";

  /** Android permission names */
  static final String READ_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";

  static final String READ_CONTACTS = "android.permission.READ_CONTACTS";

  /** the shared storage root as paths are shown in answers */
  static final String SHARED = "/sdcard";

  /**
   * filesAllowed checks this one before Android 11, so READ_STORAGE alone does not pass there.
   */
  static final String WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

  /** how many contacts one answer lists unless --all is given */
  private static final int CONTACTS_SHOWN = 50;

  /** the most photos and videos one answer lists */
  private static final int PHOTOS_MAX = 200;

  /** the most files handed to the media scanner per pass, and how long photos waits for it */
  private static final int INDEX_AT_ONCE = 200;
  /**
   * photos passes this to index, so a photos answer can wait up to four seconds for the scanner
   * before it queries.
   */
  private static final long INDEX_WAIT_MS = 4000L;

  /** files modified more recently than this are left for a later pass, they may still be
   *  being written */
  private static final long SETTLED_MS = 5000L;

  /** files already handed to the scanner, path -> mtime, so each version is scanned once */
  private static final Map<String, Long> ASKED = new HashMap<>();

  private PhoneData() {}

  /**
   * Compared case-insensitively; it gates the One UI lookup so other vendors never start a
   * process.
   */
  static boolean isSamsung() { return "samsung".equalsIgnoreCase(Build.MANUFACTURER); }

  /** appends model, Android and One UI version, security patch, RAM and free space of the
   *  internal data partition */
  static void describeDevice(Context context, StringBuilder out) {
    out.append("phone: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
        .append(", Android ").append(Build.VERSION.RELEASE).append('\n');
    String oneUi = oneUiVersion();
    if (!oneUi.isEmpty()) out.append("One UI: ").append(oneUi).append('\n');
    // SECURITY_PATCH can be empty, and the line is then left out.
    if (!Build.VERSION.SECURITY_PATCH.isEmpty())
      out.append("Android security patch: ").append(Build.VERSION.SECURITY_PATCH).append('\n');
    // getSystemService can return null, and the RAM line is then omitted while the rest is still
    // written.
    ActivityManager am = context.getSystemService(ActivityManager.class);
    if (am != null) {
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      am.getMemoryInfo(mi);
      out.append("RAM reported by Android: ").append(gib(mi.totalMem)).append('\n');
    }
    // StatFs on the app's files directory measures the whole partition that holds it, not just the
    // app's own files.
    StatFs data = new StatFs(context.getFilesDir().getPath());
    out.append("internal data partition: ").append(gib(data.getAvailableBytes()))
        .append(" free of ").append(gib(data.getTotalBytes())).append('\n');
  }

  private static String gib(long bytes) {
    // Binary gigabytes with one decimal and Locale.ROOT, so the decimal mark is always a dot;
    // 6442450944 bytes gives 6.0 GiB.
    return String.format(Locale.ROOT, "%.1f GiB", bytes / (1024d * 1024 * 1024));
  }

  /** One UI version from ro.build.version.oneui, which holds it as an integer (80500 is
   *  8.5); empty on other vendors, when the property is missing or not in that form */
  private static String oneUiVersion() {
    if (!isSamsung()) return "";
    Process process = null;
    try {
      process = new ProcessBuilder("/system/bin/getprop", "ro.build.version.oneui").start();
      // getprop gets 500 ms; on timeout or a non-zero exit the answer is empty, and finally
      // destroys the process either way.
      if (!process.waitFor(500, TimeUnit.MILLISECONDS) || process.exitValue() != 0) return "";
      try (BufferedReader in = new BufferedReader(
          new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        String line = in.readLine();
        // Five or six digits with no leading zero, so 10000 through 999999, that is 1.0 through
        // 99.99.99; an empty line fails here.
        if (line == null || !line.matches("[1-9][0-9]{4,5}")) return "";
        int value = Integer.parseInt(line);
        int patch = value % 100;
        // Major is value/10000, minor the next two digits, patch the last two, dropped when zero:
        // 80500 gives 8.5, 60101 gives 6.1.1, 80005 gives 8.0.5.
        return (value / 10000) + "." + ((value / 100) % 100) + (patch == 0 ? "" : "." + patch);
      }
    } catch (IOException | SecurityException e) { return ""; }
      catch (InterruptedException e) { Thread.currentThread().interrupt(); return ""; }
      finally { if (process != null) process.destroy(); }
  }

  /** All files access from Android 11 on, the storage permission before */
  static boolean filesAllowed(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
    return context.checkSelfPermission(WRITE_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  static boolean contactsAllowed(Context context) {
    return context.checkSelfPermission(READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Keeps only ASCII 0 to 9, so "+1 (555) 010-2030" becomes "15550102030"; text with no digits
   * gives an empty string.
   */
  private static String digits(String number) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < number.length(); i++) {
      char c = number.charAt(i);
      if (c >= '0' && c <= '9') out.append(c);
    }
    return out.toString();
  }

  /** {@code phone contacts}: with no TEXT and no --all only the count and a usage hint;
   *  otherwise the contacts matching every word of TEXT (all of them when TEXT is empty),
   *  sorted by name, at most CONTACTS_SHOWN unless --all. A TEXT that matches nobody gives
   *  an empty string. */
  static String contacts(Context context, String query, boolean wantsAll) {
    // Every contact is read even when only the count is wanted.
    List<Person> everyone = people(context);
    // Locale.ROOT lower-casing matches Person.has, which lower-cases names and addresses the same
    // way.
    String needle = query.trim().toLowerCase(Locale.ROOT);
    if (needle.isEmpty() && !wantsAll) {
      return "contacts: " + everyone.size()
          + "\nphone contacts TEXT finds those whose name, number or e-mail has TEXT; phone contacts --all lists everyone.\n";
    }
    List<Person> hit = new ArrayList<>();
    // Words are split on whitespace; an empty needle only gets here with --all and gives no words,
    // so every contact passes the loop below.
    String[] parts = needle.isEmpty() ? new String[0] : needle.split("\\s+");
    for (Person person : everyone) {
      boolean all = true;
      // Every word must match, though each may match a different field: "ann 555" can hit the name
      // and a number.
      for (String part : parts) all &= person.has(part);
      if (all) hit.add(person);
    }
    // With --all and no contacts at all this reports zero; a TEXT that matches nobody returns an
    // empty string instead.
    if (hit.isEmpty()) return parts.length == 0 ? "contacts: 0\n" : "";
    // A Collator for the default locale orders names by that language's rules rather than by char
    // code.
    Collator name = Collator.getInstance();
    /* named contacts first, then by name */
    Collections.sort(hit, new Comparator<Person>() {
      @Override public int compare(Person a, Person b) {
        if (a.name.isEmpty() != b.name.isEmpty()) return a.name.isEmpty() ? 1 : -1;
        return name.compare(a.name, b.name);
      }
    });
    // The header below still counts every hit, even when the list is cut to CONTACTS_SHOWN.
    int shown = wantsAll ? hit.size() : Math.min(hit.size(), CONTACTS_SHOWN);
    StringBuilder out = new StringBuilder();
    // "312 contacts:" when there is no TEXT, otherwise "3 of 312 contacts:".
    out.append(parts.length == 0 ? everyone.size() + " contacts:\n"
        : hit.size() + " of " + everyone.size() + " contacts:\n");
    for (int i = 0; i < shown; i++) out.append(hit.get(i).line()).append('\n');
    // For example 80 hits without --all list 50 and end with "… and 30 more".
    if (shown < hit.size()) {
      out.append("… and ").append(hit.size() - shown)
          .append(" more; a longer TEXT narrows it, --all shows them all\n");
    }
    return out.toString();
  }

  /** every contact with its names, numbers and e-mail addresses, read in one pass */
  private static List<Person> people(Context context) {
    // Keyed by contact id, so all rows of one contact merge into one Person and the first row seen
    // fixes its place in the list.
    Map<Long, Person> byId = new LinkedHashMap<>();
    Resources res = context.getResources();
    String[] columns = {
        ContactsContract.Data.CONTACT_ID,
        ContactsContract.Data.DISPLAY_NAME,
        ContactsContract.Data.MIMETYPE,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.LABEL,
    };
    String numbers = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    String mails = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
    // Name rows are included so contacts with neither number nor e-mail still appear; other data
    // kinds are excluded by the IN selection.
    String[] wanted = {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, numbers, mails};
    // Phone.NUMBER, TYPE and LABEL are the generic data columns, so on e-mail rows column 3 holds
    // the address.
    try (Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
        columns, ContactsContract.Data.MIMETYPE + " IN (?, ?, ?)", wanted, null)) {
      // A null cursor runs the loop zero times and yields an empty list.
      while (c != null && c.moveToNext()) {
        long id = c.getLong(0);
        Person person = byId.get(id);
        if (person == null) {
          person = new Person();
          byId.put(id, person);
        }
        String displayName = c.getString(1);
        // The first non-null display name wins; name rows add nothing else, since their type
        // matches neither branch below.
        if (person.name.isEmpty() && displayName != null) person.name = displayName.trim();
        String type = c.getString(2);
        String value = c.getString(3);
        // Blank values are skipped only after the Person exists and its name is taken.
        if (value == null || (value = value.trim()).isEmpty()) continue;
        if (numbers.equals(type)) {
          String key = digits(value);
          // A number with no digits is keyed by its own trimmed text.
          if (key.isEmpty()) key = value;
          /* each number once, keyed by its digits */
          if (!person.phones.containsKey(key)) {
            // getTypeLabel turns the type code into a localised word such as Mobile, or returns
            // LABEL for a custom type.
            CharSequence kind = ContactsContract.CommonDataKinds.Phone.getTypeLabel(res,
                c.getInt(4), c.getString(5));
            // Stored as for example "+1 555 010 2030 (Mobile)"; the first spelling seen for a
            // digit string is the one kept.
            person.phones.put(key, value + (kind == null || kind.length() == 0 ? "" : " (" + kind + ")"));
          }
        } else if (mails.equals(type)) {
          // Exact duplicates are dropped, but addresses differing only in case are both kept.
          if (!person.emails.contains(value)) person.emails.add(value);
        }
      }
    }
    return new ArrayList<>(byId.values());
  }

  /** hands this app's own pending files that have settled and were not handed over in
   *  this version yet to the media scanner, and waits up to waitMs for it. Returns how
   *  many were handed over. */
  static int index(Context context, long waitMs) {
    // The pending-match query arguments used below exist from Android 11, and without All files
    // access nothing is handed over, so both cases return 0.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !filesAllowed(context)) return 0;
    List<String> paths = new ArrayList<>();
    Bundle pendingOnly = new Bundle();
    pendingOnly.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "is_pending=1");
    // MATCH_ONLY is needed because pending rows are hidden from queries by default; the SQL
    // selection restricts to them as well.
    pendingOnly.putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_ONLY);
    String mine = context.getPackageName();
    // One clock reading serves the whole pass, so every file is judged against the same instant.
    long now = System.currentTimeMillis();
    /* bounded so the map cannot grow without end; at worst a file is scanned once more */
    synchronized (ASKED) {
      if (ASKED.size() > 5000) ASKED.clear();
      try (Cursor files = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
          new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.OWNER_PACKAGE_NAME },
          pendingOnly, null)) {
        // Collection stops at INDEX_AT_ONCE paths, and the rest are left for a later call.
        while (files != null && paths.size() < INDEX_AT_ONCE && files.moveToNext()) {
          String path = files.getString(0);
          // Rows with no path or owned by another package are skipped.
          if (path == null || !mine.equals(files.getString(1))) continue;
          if (new File(path).getName().startsWith(".pending-")) continue;
          File shot = new File(path);
          // Rows whose file is gone or is not a regular file are skipped.
          if (!shot.isFile()) continue;
          long modified = shot.lastModified();
          Long seen = ASKED.get(path);
          /* too fresh, or this version was already handed over */
          if (Math.abs(now - modified) < SETTLED_MS || (seen != null && seen == modified)) continue;
          // Recorded before the scan runs, so this mtime is not handed over again even if its scan
          // does not finish.
          ASKED.put(path, modified);
          paths.add(path);
        }
      }
    }
    // The lock is already released here, so other index calls do not wait on the scanner.
    if (paths.isEmpty()) return 0;
    // One count per path, since onScanCompleted is called once for each scanned path.
    CountDownLatch done = new CountDownLatch(paths.size());
    // Passing null MIME types lets the scanner work the type out itself.
    MediaScannerConnection.scanFile(context.getApplicationContext(),
        paths.toArray(new String[0]), null, new MediaScannerConnection.OnScanCompletedListener() {
          @Override public void onScanCompleted(String path, Uri uri) { done.countDown(); }
        });
    // With waitMs of 0 or less the scan runs on its own and index returns at once.
    if (waitMs > 0) {
      // await times out without error; the count returned is of files handed over, not files
      // finished.
      try { done.await(waitMs, TimeUnit.MILLISECONDS); }
      catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
    return paths.size();
  }

  /** {@code phone photos [N] [TEXT]}: the newest N photos and videos, only those whose path
   *  contains TEXT if one is given, each with date, path, video length, resolution and
   *  size. Empty when nothing matches. */
  static String photos(Context context, int n, String filter) {
    // A failure while indexing is swallowed so the listing still runs on what MediaStore already
    // holds.
    try { index(context, INDEX_WAIT_MS); } catch (RuntimeException ignored) {}
    // n is clamped to 1..PHOTOS_MAX: 0 or a negative n lists one, 500 lists 200.
    int limit = Math.max(1, Math.min(n, PHOTOS_MAX));
    String needle = filter.trim().toLowerCase(Locale.ROOT);
    String root = Environment.getExternalStorageDirectory().getPath();
    String[] columns = {
        MediaStore.MediaColumns.DATA,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
        MediaStore.MediaColumns.DATE_ADDED,
        MediaStore.MediaColumns.DATE_MODIFIED,
        MediaStore.MediaColumns.DATE_TAKEN,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.WIDTH,
        MediaStore.MediaColumns.HEIGHT,
        MediaStore.MediaColumns.DURATION,
    };
    /* one pass: everything that matches is counted, and the first N are listed */
    StringBuilder result = new StringBuilder();
    int total = 0;
    int listed = 0;
    SimpleDateFormat when = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
    // Newest additions first; _ID breaks ties between rows added in the same second.
    String order = MediaStore.MediaColumns.DATE_ADDED + " DESC, " + MediaStore.MediaColumns._ID + " DESC";
    try (Cursor files = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
        columns, MediaStore.Files.FileColumns.MEDIA_TYPE + " IN ("
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ", "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")", null, order)) {
      while (files != null && files.moveToNext()) {
        String path = files.getString(0);
        // TEXT is matched as a case-insensitive substring of the real path, before it is rewritten
        // under /sdcard.
        if (path == null || (!needle.isEmpty() && !path.toLowerCase(Locale.ROOT).contains(needle))) continue;
        total++;
        // Rows past the limit are still counted for the header but not formatted.
        if (listed >= limit) continue;
        listed++;
        // DATE_TAKEN is in milliseconds while DATE_MODIFIED and DATE_ADDED are in seconds, hence
        // the conversions below.
        long taken = files.isNull(4) ? 0 : files.getLong(4);
        long modified = files.isNull(3) ? 0 : files.getLong(3);
        long bytes = files.isNull(5) ? 0 : files.getLong(5);
        if (modified <= 0 || bytes <= 0) {
          /* the row lacks date or size: take them from the file, the date finally from
             date_added */
          File from = new File(path);
          if (modified <= 0) modified = from.lastModified() / 1000;
          // lastModified gives 0 for a missing file, so date_added is the last fallback.
          if (modified <= 0) modified = files.getLong(2);
          if (bytes <= 0) bytes = from.length();
        }
        // The capture time wins when present; otherwise modified seconds are turned into
        // milliseconds.
        long at = taken > 0 ? taken : modified * 1000;
        result.append(when.format(new Date(at))).append("  ");
        /* shown under /sdcard whatever the storage root is called */
        if (path.startsWith(root + "/")) path = SHARED + path.substring(root.length());
        result.append(path);
        if (files.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
          // DURATION is in milliseconds; 125400 gives 125 seconds, shown as 2:05.
          long seconds = (files.isNull(8) ? 0 : files.getLong(8)) / 1000;
          result.append("  video ").append(seconds / 60).append(':')
              .append(String.format(Locale.ROOT, "%02d", seconds % 60));
        }
        // Resolution is shown only when both sides are known and the width is positive.
        if (!files.isNull(6) && !files.isNull(7) && files.getInt(6) > 0) {
          result.append("  ").append(files.getInt(6)).append('x').append(files.getInt(7));
        }
        result.append("  ").append(size(bytes)).append('\n');
      }
    }
    // No match, or an empty MediaStore, gives an empty string with no header.
    if (listed == 0) return "";
    // For example "the newest 10 of 734 photos and videos:", with the trimmed TEXT quoted when one
    // was given.
    return "the newest " + listed + " of " + total + " photos and videos"
        + (needle.isEmpty() ? "" : " with \"" + filter.trim() + "\" in the path") + ":\n" + result;
  }

  /**
   * 10 MB and up is whole, truncated megabytes, so 16672358 bytes shows 15 MB; 1 to 10 MB gets one
   * decimal, so 1572864 bytes gives 1.5 MB; anything under 1 KB, 0 included, shows 1 KB.
   */
  private static String size(long bytes) {
    if (bytes >= 10 * 1024 * 1024) return (bytes / (1024 * 1024)) + " MB";
    if (bytes >= 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", bytes / (1024d * 1024));
    return Math.max(1, bytes / 1024) + " KB"; /* floor, not round */
  }

  /**
   * One contact as people assembles it; name stays empty when no row gave a display name.
   */
  private static final class Person {
    String name = "";
    /** digits of the number -> the number plus its kind, one entry per number */
    final Map<String, String> phones = new LinkedHashMap<>();
    /** one entry per address */
    final List<String> emails = new ArrayList<>();

    /** whether the lower-case word is in the name or an e-mail address, or, when at least
        three of its characters and at least half of them are digits, whether those digits
        (the last ten at most) are in one of the numbers */
    boolean has(String needle) {
      if (name.toLowerCase(Locale.ROOT).contains(needle)) return true;
      for (String mail : emails) if (mail.toLowerCase(Locale.ROOT).contains(needle)) return true;
      String key = digits(needle);
      // "ab123" has 3 digits in 5 characters and is tried against numbers; "abcd123" (3 of 7) and
      // "r12" (2 digits) are not.
      if (key.length() < 3 || key.length() * 2 < needle.length()) return false;
      if (key.length() > 10) key = key.substring(key.length() - 10); // ignores a country prefix
      // Stored keys come from digits too, so formatting does not matter: "(555)010" searches as
      // 555010.
      for (String stored : phones.keySet()) if (stored.contains(key)) return true;
      return false;
    }

    /**
     * Gives "Name: number (Kind), number, mail", with "(no name)" for an unnamed contact and just
     * the name when it has no numbers or addresses.
     */
    String line() {
      StringBuilder out = new StringBuilder(name.isEmpty() ? "(no name)" : name);
      String separator = ": ";
      for (String number : phones.values()) {
        out.append(separator).append(number);
        separator = ", ";
      }
      for (String mail : emails) {
        out.append(separator).append(mail);
        separator = ", ";
      }
      return out.toString();
    }
  }
}
