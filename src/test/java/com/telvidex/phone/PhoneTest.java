package com.telvidex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The guest's `phone` command, run with bash against the app's answer while the service runs. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
  private Application app;
  private Userland userland;

  /** Android's contacts and media stores, as tables the app's own queries run on. */
  public static final class Store extends ContentProvider {
    static SQLiteDatabase db;
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
      return db.query("media".equals(uri.getAuthority()) ? "files" : "data", columns, where, args, null, null, order);
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
  }

  @Before public void setUp() throws Exception {
    app = Host.device();
    userland = new Userland(app);
    Store.db = SQLiteDatabase.create(null);
    Store.db.execSQL("CREATE TABLE data (contact_id INTEGER, display_name TEXT, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
    Store.db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, media_type INTEGER, date_added INTEGER,"
        + " date_modified INTEGER, datetaken INTEGER, _size INTEGER, width INTEGER, height INTEGER, duration INTEGER,"
        + " is_pending INTEGER DEFAULT 0, owner_package_name TEXT)");
    Robolectric.setupContentProvider(Store.class, "com.android.contacts");
    Robolectric.setupContentProvider(Store.class, "media");
    userland.prepareRuntime();
    Robolectric.buildService(TelvidexService.class).create();
  }

  private static void contact(long id, String name, String mime, String value, int type) {
    Store.db.execSQL("INSERT INTO data VALUES (?, ?, ?, ?, ?, NULL)", new Object[] {id, name, mime, value, type});
  }

  private static void media(String path, int type, long added, long bytes, long duration) {
    Store.db.execSQL("INSERT INTO files (_data, media_type, date_added, date_modified, _size, width, height, duration)"
        + " VALUES (?, ?, ?, ?, ?, 4000, 3000, ?)", new Object[] {
            Environment.getExternalStorageDirectory() + path, type, added, added, bytes, duration});
  }

  /** Exit code, then what `phone ARGS` printed. */
  private String phoneWith(String secretFile, String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList("bash", new File(userland.files, "bin/phone").getPath()));
    command.addAll(Arrays.asList(args));
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
    builder.environment().put("TELVIDEX_PHONE_SECRET", secretFile);
    Process process = builder.start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return process.waitFor() + "\n" + out;
  }

  private String phone(String... args) throws Exception {
    return phoneWith(new File(userland.files, "tmp/phone-secret").getPath(), args);
  }

  @Test public void contactsFoundByDigitsOrAll() throws Exception {
    shadowOf(app).grantPermissions(PhoneData.READ_CONTACTS);
    contact(1, "Ann Lee", StructuredName.CONTENT_ITEM_TYPE, "Ann Lee", 0);
    contact(1, "Ann Lee", Phone.CONTENT_ITEM_TYPE, "+1 (555) 010-2030", Phone.TYPE_MOBILE);
    contact(1, "Ann Lee", Phone.CONTENT_ITEM_TYPE, "8 800 555-35-35", Phone.TYPE_HOME);
    contact(1, "Ann Lee", Email.CONTENT_ITEM_TYPE, "ann@example.com", 0);
    contact(2, "Bob", Phone.CONTENT_ITEM_TYPE, "555 0199", Phone.TYPE_MOBILE);
    assertEquals("0\n1 of 2 contacts:\nAnn Lee: +1 (555) 010-2030 (Mobile), 8 800 555-35-35 (Home), ann@example.com\n",
        phone("contacts", "555-010-2030"));
    assertEquals("0\n2 contacts:\nAnn Lee: +1 (555) 010-2030 (Mobile), 8 800 555-35-35 (Home), ann@example.com\n"
        + "Bob: 555 0199 (Mobile)\n", phone("contacts", "--all"));
    assertEquals("1\nnothing found\n", phone("contacts", "carl"));
  }

  @Test public void photosNewestFirstLimitedAndFiltered() throws Exception {
    media("/DCIM/Camera/old.jpg", FileColumns.MEDIA_TYPE_IMAGE, 1_700_000_000L, 2048, 0);
    media("/DCIM/Camera/clip.mp4", FileColumns.MEDIA_TYPE_VIDEO, 1_700_000_300L, 16_672_358, 75_000);
    media("/Pictures/Screenshots/shot.png", FileColumns.MEDIA_TYPE_IMAGE, 1_700_000_200L, 1_572_864, 0);
    String two = phone("photos", "2");
    assertTrue(two, two.matches("0\nthe newest 2 of 3 photos and videos:\n"
        + "\\S+ \\S+  /sdcard/DCIM/Camera/clip\\.mp4  video 1:15  4000x3000  15 MB\n"
        + "\\S+ \\S+  /sdcard/Pictures/Screenshots/shot\\.png  4000x3000  1\\.5 MB\n"));
    String camera = phone("photos", "camera");
    assertTrue(camera, camera.matches("0\nthe newest 2 of 2 photos and videos with \"camera\" in the path:\n"
        + ".*clip\\.mp4.*\n.*/sdcard/DCIM/Camera/old\\.jpg  4000x3000  2 KB\n"));
  }

  @Test public void refusedWithoutPermissionOrSecret() throws Exception {
    shadowOf(app).denyPermissions(PhoneData.READ_CONTACTS);
    assertEquals("3\nno access to contacts: ask the owner to press «Контакты» in the card «" + PhoneData.CARD
        + "» of the phone app\n", phone("contacts", "ann"));
    String port = Userland.readSmall(new File(userland.files, "tmp/phone-secret")).split(" ")[0];
    File wrong = File.createTempFile("secret", "");
    Host.write(wrong, port + " 0123456789abcdef\n");
    assertEquals("4\nphone: no answer\n", phoneWith(wrong.getPath(), "device"));
  }

  @Test public void guestScriptsParse() throws Exception {
    for (File script : new File("src/main/assets/scripts").listFiles()) {
      if (script.getName().endsWith(".txt")) continue;
      Process check = new ProcessBuilder("bash", "-n", script.getPath()).redirectErrorStream(true).start();
      String errors = new String(check.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(script + ": " + errors, 0, check.waitFor());
    }
  }
}
