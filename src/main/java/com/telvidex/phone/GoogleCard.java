/*
 * Builds the Google settings card inside MainActivity's screen and keeps its fields, status texts
 * and buttons in step with the stored Google state. Clicks go through onClick, which calls into
 * Google and then redraws everything with update(true). Files come back through picked(), which
 * reads them on a worker thread and hands the bytes to took() on the UI thread. took() either
 * imports a settings file or keeps a service-account key until the calendar is saved. Shared
 * status notes and busy flags live in Google and are read fresh on every update.
 */
package com.telvidex.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

// Settings card for Google: a service-account key for the calendar, an OAuth client and
// sign-in for Sheets, Docs and Drive, the strict or everything mode, and loading the
// settings from a file.
final class GoogleCard implements View.OnClickListener {
  // Request code for the file picker.
  static final int REQUEST_FILE = 4;

  /**
   * The activity that supplies the view builders, dialogs, clipboard, toasts and the file picker;
   * all Google calls receive it too.
   */
  private final MainActivity screen;
  private final Userland userland;
  final LinearLayout card;

  private final Button needed;
  private final EditText calendarField;
  private final Button pickKey;
  private final Button saveCalendar;
  private final TextView calendarState;
  private final Button copyAccount;
  private final Button checkCalendar;
  private final Button removeCalendar;
  private final EditText clientField;
  private final EditText secretField;
  private final Button signIn;
  private final TextView sheetsState;
  private final TextView listHelp;
  private final EditText listField;
  private final Button saveList;
  private final Button checkSheets;
  private final Button signOut;
  private final TextView modeHelp;
  private final TextView modeState;
  private final Button mode;
  private final Button loadFile;

  // The picked key waits here until the calendar is saved.
  private byte[] pickedKey;
  /**
   * Service-account address taken from the picked key, shown in the calendar status until the key
   * is saved or dropped.
   */
  private String pickedAccount = "";
  /**
   * Address of the saved service account that "copy" puts on the clipboard; update() refreshes it
   * from the state on each call.
   */
  private String account = "";
  // Set while a settings file is imported; update() refills the fields once that is done.
  private boolean loading;

  /**
   * Adds the views in on-screen order: intro, calendar, OAuth sign-in, link list, mode, file
   * import. Each button gets this card as its listener, and fill() loads the saved values last.
   */
  GoogleCard(MainActivity screen, Userland userland) {
    this.screen = screen;
    this.userland = userland;
    card = screen.card("Google");

    card.addView(screen.text("По желанию. Скуби сможет по вашей просьбе из Telegram смотреть "
        + "ваш календарь и ставить в него напоминания, читать и вести ваши таблицы и "
        + "документы Google. Ключи и вход хранятся только в этом устройстве. Отключить "
        + "можно в любой момент.", 14));
    needed = button("Что для этого нужно");
    screen.addButtons(card, needed);

    // The calendar part.
    card.addView(screen.point("Календарь. Нужны файл ключа сервисного аккаунта Google "
        + "(.json) и адрес календаря; у основного календаря это ваша почта Gmail."));
    calendarField = field("Адрес календаря", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    card.addView(calendarField);
    pickKey = button("Выбрать файл ключа");
    saveCalendar = button("Сохранить");
    screen.addButtons(card, pickKey, saveCalendar);
    calendarState = screen.text("", 15);
    card.addView(calendarState);
    copyAccount = button("Скопировать адрес аккаунта");
    screen.addButtons(card, copyAccount);
    checkCalendar = button("Проверить");
    removeCalendar = button("Отключить");
    screen.addButtons(card, checkCalendar, removeCalendar);

    // Sheets, Docs and Drive.
    card.addView(screen.point("Таблицы и документы. Нужен клиент OAuth из Google Cloud типа "
        + "«Компьютерное приложение» (Desktop app): вставьте его ID и секрет и нажмите "
        + "«Войти в Google». Откроется браузер: войдите в свой аккаунт и разрешите доступ."));
    clientField = field("ID клиента (Client ID)", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    card.addView(clientField);
    secretField = field("", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    secretField.setTypeface(Typeface.DEFAULT); // password fields default to monospace
    card.addView(secretField);
    signIn = button("Войти в Google");
    screen.addButtons(card, signIn);
    sheetsState = screen.text("", 15);
    card.addView(sheetsState);

    // The links to sheets, documents and folders the bot may open.
    listHelp = screen.point("Что Скуби можно открывать: вставьте ссылки на таблицы, "
        + "документы и папки, по одной в строке.");
    card.addView(listHelp);
    listField = field("Ссылки, по одной в строке",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    // field() made it single-line, so multi-line is switched back on here; otherwise the links
    // could not be entered one per line.
    listField.setSingleLine(false);
    listField.setMinLines(2);
    listField.setMaxLines(8);
    card.addView(listField);
    saveList = button("Сохранить список");
    screen.addButtons(card, saveList);
    checkSheets = button("Проверить");
    signOut = button("Выйти");
    screen.addButtons(card, checkSheets, signOut);

    // Everything mode.
    modeHelp = screen.point("Насколько свободно. В строгом режиме Скуби берётся за Google, "
        + "только когда вы прямо попросили об этом в сообщении («покажи события в календаре "
        + "на неделю», «прочитай таблицу <ссылка>, диапазон A1:C10»), и открывает только то, "
        + "что в списке. Можно разрешить всё: тогда Скуби сам пользуется календарём и любыми "
        + "таблицами, документами и файлами аккаунта, когда это нужно для ответа, — так "
        + "работает Скуби на компьютере.");
    card.addView(modeHelp);
    modeState = screen.text("", 15);
    card.addView(modeState);
    mode = button("Разрешить всё");
    screen.addButtons(card, mode);

    // Bringing the settings over from the computer in one file.
    card.addView(screen.point("Если Google уже подключён к вашему Скуби на компьютере, "
        + "настройки можно перенести оттуда одним файлом."));
    loadFile = button("Загрузить настройки из файла");
    screen.addButtons(card, loadFile);
    // Only the editable fields are filled here; the status texts stay empty until the first
    // update(true).
    fill();
  }

  /**
   * Every button made this way reports to onClick, which tells them apart by identity.
   */
  private Button button(String text) { Button b = screen.button(text); b.setOnClickListener(this); return b; }
  private EditText field(String hint, int inputType) {
    EditText e = new EditText(screen);
    e.setHint(hint); e.setSingleLine(true); e.setInputType(inputType);
    return e;
  }

  /**
   * Overwrites whatever the user typed with the stored calendar ID, client ID and links. The
   * client secret is never put back into its field.
   */
  private void fill() {
    Google.State s = Google.state(userland);
    calendarField.setText(s.calendarId);
    clientField.setText(s.clientId);
    // The saved list of links, one per line.
    listField.setText(Google.resources(userland));
  }

  @Override
  public void onClick(View v) {
    // This branch is not part of the else-chain below: after the dialog, control falls through
    // every test to the final update(true).
    if (v == needed) {
      new AlertDialog.Builder(screen)
          .setTitle("Что нужно для Google")
          .setMessage(GOOGLE_NEEDED)
          .setPositiveButton("Понятно", null).show();
    }
    // Both buttons open the same picker. took() decides from the content whether it was a key or a
    // settings file, so the caller does not need to know which.
    if (v == pickKey || v == loadFile) { pick(); update(true); return; }
    if (v == saveCalendar) saveCalendar();
    else if (v == copyAccount) screen.copy(account, "Адрес скопирован");
    else if (v == checkCalendar) Google.checkCalendar(screen);
    else if (v == removeCalendar) {
      // The removal runs only on confirmation. Clearing the picked key there too means a key
      // chosen but never saved does not linger in the status.
      confirm("Отключить календарь? Ключ будет удалён с этого устройства.", "Отключить",
          new Runnable() { public void run() {
            Google.removeCalendar(screen);
            pickedKey = null; pickedAccount = "";
            update(true);
          } });
    }
    else if (v == signIn)
      Google.startSignIn(screen, clientField.getText().toString(), secretField.getText().toString());
    else if (v == saveList) {
      try {
        // The count of saved links becomes the Sheets note. For example, 0 gives "Список пуст" and
        // 3 gives "Список сохранён: 3"; the final update(true) shows it.
        int n = Google.saveResources(userland, listField.getText().toString());
        Google.sheetsNote = n == 0 ? "Список пуст" : "Список сохранён: " + n;
      } catch (IOException e) {
        Google.sheetsNote = "Список не сохранён: " + e.getMessage();
      }
    }
    else if (v == mode) switchEverything();
    else if (v == checkSheets) Google.checkSheets(screen);
    else if (v == signOut) {
      // The wording depends on whether the sign-in came from another device: a shared one is only
      // removed here, while an own one is also revoked at Google.
      boolean shared = Google.state(userland).shared;
      confirm(shared
              ? "Выйти из Google? Вход будет удалён с этого устройства. У Google он останется: "
              + "он перенесён с другого Скуби и нужен ему. Список таблиц и клиент "
              + "останутся."
              : "Выйти из Google? Вход будет удалён с этого устройства и отозван у "
              + "Google. Список таблиц и клиент останутся.",
          "Выйти", new Runnable() { public void run() { Google.signOut(screen); update(true); } });
    }
    // Runs after every click, even when a confirm dialog is still open. The Runnables call
    // update(true) again once their action is done.
    update(true);
  }

  /**
   * On success the picked key is consumed. On IOException it is kept, so the user can fix the
   * address and press save again without picking the file anew.
   */
  private void saveCalendar() {
    try {
      Google.saveCalendar(screen, calendarField.getText().toString(), pickedKey);
      pickedKey = null; pickedAccount = "";
    } catch (IOException e) {
      Google.calendarNote = "Не получилось: " + e.getMessage();
    }
  }

  private void switchEverything() {
    // Going back to strict mode needs no confirmation, but widening access does.
    if (Google.state(userland).everything) { Google.switchEverything(screen, false); return; }
    confirm("Скуби сможет сам, без прямой просьбы, смотреть календарь, открывать и менять любые "
            + "таблицы, документы и файлы этого аккаунта Google, а не только те, что в списке. "
            + "Разрешить?",
        "Разрешить",
        new Runnable() { public void run() { Google.switchEverything(screen, true); update(true); } });
  }

  /**
   * The Runnable runs only on the positive button; "Отмена" just closes the dialog.
   */
  private void confirm(String message, String button, final Runnable then) {
    new AlertDialog.Builder(screen)
        .setMessage(message)
        .setPositiveButton(button, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) { then.run(); }
        })
        .setNegativeButton("Отмена", null).show();
  }

  /**
   * Tries ACTION_OPEN_DOCUMENT first and falls back to ACTION_GET_CONTENT with the same intent. If
   * neither has a handler, only a toast is shown.
   */
  private void pick() {
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
    try {
      screen.startActivityForResult(i, REQUEST_FILE);
    } catch (ActivityNotFoundException e) {
      try {
        screen.startActivityForResult(i.setAction(Intent.ACTION_GET_CONTENT), REQUEST_FILE);
      } catch (ActivityNotFoundException e2) {
        screen.toast("На этом устройстве нечем выбрать файл");
      }
    }
  }

  // The picker returned a key or a settings file; it is read off the UI thread.
  void picked(int code, Intent data) {
    // A cancelled picker or a result without a URI changes nothing.
    Uri uri = data == null ? null : data.getData();
    if (code != Activity.RESULT_OK || uri == null) return;
    new Thread(new Runnable() {
      public void run() {
        byte[] bytes = null;
        try (InputStream in = screen.getContentResolver().openInputStream(uri)) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] chunk = new byte[8192];
          int n;
          // A key or a settings file is small; anything over 256 KB is not one of ours.
          while (in != null && (n = in.read(chunk)) > 0 && out.size() <= (256 << 10))
            out.write(chunk, 0, n);
          // The loop stops once the buffer passes 262144 bytes (256 << 10), so a larger file ends
          // over the limit and leaves bytes null. A null stream skips the loop and yields an empty
          // array.
          if (out.size() <= (256 << 10)) bytes = out.toByteArray();
        } catch (IOException | RuntimeException e) {
          // Nothing readable: null is the answer.
        }
        // The UI thread alone touches the fields and views, so the result is posted back rather
        // than handled here.
        final byte[] result = bytes;
        screen.runOnUiThread(new Runnable() { public void run() { took(result); } });
      }
    }, "google-file").start();
  }

  // The file came back. A settings file is imported; any other JSON is taken as a key.
  // Unreadable says what to send instead.
  private void took(byte[] content) {
    JSONObject settings = null;
    if (content != null) {
      // Bytes that are not a JSON object, including an empty array, leave settings null and get
      // the "not suitable" note.
      try { settings = new JSONObject(new String(content, StandardCharsets.UTF_8)); }
      catch (JSONException e) { settings = null; }
    }
    // Only one note is written per file, and it goes to the calendar status, even for a settings
    // file.
    if (settings == null) Google.calendarNote =
        "Этот файл не подошёл: нужен ключ сервисного аккаунта (.json) или файл настроек Скуби";
    else if (Google.isSettings(settings)) { loading = true; Google.importSettings(screen, settings); }
    else try {
      // keyAccount throws IOException for JSON that is not a usable key. In that case pickedKey
      // keeps its old value and the exception text becomes the note.
      pickedAccount = Google.keyAccount(content);
      pickedKey = content;
      Google.calendarNote = "";
    } catch (IOException e) {
      Google.calendarNote = "Этот файл не подошёл: " + e.getMessage();
    }
    update(true);
  }

  /**
   * With false it only hides the card. Otherwise it reads the state and busy flags from Google and
   * rewrites every status, label, visibility and enabled flag, so it is safe to call after any
   * change.
   */
  void update(boolean shown) {
    card.setVisibility(shown ? View.VISIBLE : View.GONE);
    if (!shown) return;
    Google.State s = Google.state(userland);
    boolean cBusy = Google.calendarBusy();
    boolean sBusy = Google.sheetsBusy();
    // Fields are refilled only once both calendar and Sheets work has finished, so an import still
    // running does not show half-written values.
    if (loading && !cBusy && !sBusy) { loading = false; fill(); } // show the imported settings
    account = s.calendarAccount;

    // For example, a saved calendar with a picked key gives "Настроен: … " followed by "Выбран
    // ключ <account>: нажмите «Сохранить»." With no calendar saved, the key text also asks for the
    // calendar address.
    String cal = s.calendar
        ? "Настроен: календарь " + s.calendarId + ". Доступ к нему должен быть открыт "
            + "адресу " + s.calendarAccount + " с правом вносить изменения."
        : "Не подключён.";
    if (pickedKey != null)
      cal += " Выбран ключ " + pickedAccount + ": " + (s.calendar ? "" : "впишите адрес календаря и ")
          + "нажмите «Сохранить».";
    set(calendarState, lines(cal, Google.calendarNote));
    pickKey.setEnabled(!cBusy);
    saveCalendar.setEnabled(!cBusy);
    checkCalendar.setEnabled(!cBusy);
    removeCalendar.setEnabled(!cBusy);
    // Copy is offered only when the saved calendar has an account address to copy.
    show(s.calendar && !s.calendarAccount.isEmpty(), copyAccount);
    show(s.calendar, checkCalendar, removeCalendar);

    // A saved secret is never shown; the hint tells whether one is stored.
    secretField.setHint(s.secretSaved
        ? "Секрет клиента сохранён" : "Секрет клиента (Client secret)");
    // A stale sign-in still counts as signed in, so the button reads "Войти заново" and the status
    // asks for a new sign-in.
    signIn.setText(s.signedIn ? "Войти заново" : "Войти в Google");
    signIn.setEnabled(!sBusy);
    String who = s.account.isEmpty() ? "" : ": " + s.account;
    set(sheetsState, lines(
        !s.signedIn ? "Вход не выполнен."
            : s.stale ? "Вход устарел или отозван" + who + ". Войдите в Google заново."
                : "✓ Вход выполнен" + who
                    + (s.shared ? " (перенесён с другого Скуби)." : "."),
        Google.sheetsNote));
    // The link list and its buttons exist only for a signed-in account; hiding a button hides its
    // whole row.
    show(s.signedIn, listHelp, listField, saveList, checkSheets, signOut);
    checkSheets.setEnabled(!sBusy);
    signOut.setEnabled(!sBusy);
    saveList.setEnabled(!sBusy);

    // The mode switch appears only once at least one of calendar or Sheets is set up. In strict
    // mode a zero link count is spelled out as "список пуст".
    show(s.calendar || s.signedIn, modeHelp, modeState, mode);
    mode.setText(s.everything ? "Вернуть строгий режим" : "Разрешить всё");
    mode.setEnabled(!Google.modeBusy());
    set(modeState, lines(s.everything
        ? "✓ Сейчас разрешено всё: Скуби сам пользуется вашим Google."
        : "Сейчас строгий режим" + (s.signedIn
            ? s.listed == 0 ? ": список пуст, ваши таблицы Скуби не откроет."
                : ": в списке " + s.listed + "."
            : "."),
        Google.modeNote));

    loadFile.setEnabled(!cBusy && !sBusy);
    // Open the sign-in page once, as soon as it is ready.
    String url = Google.signInUrl;
    // signInOpened is cleared outside this card. Until then, repeated updates never open the same
    // URL twice.
    if (!url.isEmpty() && !Google.signInOpened) {
      Google.signInOpened = true;
      screen.openSignIn(url);
    }
  }

  /**
   * For example, lines("Не подключён.", "") returns "Не подключён." alone, with no trailing
   * newline.
   */
  private static String lines(String one, String two) {
    return two.isEmpty() ? one : one + "\n" + two;
  }

  private static void set(TextView view, String text) {
    // Compares characters and sets the text only on a change, so the frequent update calls leave
    // unchanged views alone.
    if (!text.contentEquals(view.getText())) view.setText(text);
  }

  // A button is shown or hidden together with its whole row.
  private static void show(boolean visible, View... views) {
    for (View v : views) {
      // Buttons sit inside rows made by addButtons, so the parent row is toggled. Buttons that
      // share a row, such as check and remove, always change visibility together.
      if (v instanceof Button) v = (View) v.getParent();
      v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Step-by-step Google Cloud setup shown by the "Что для этого нужно" button.
   */
  private static final String GOOGLE_NEEDED =
      "Всё делается один раз в консоли Google Cloud (console.cloud.google.com), "
      + "с телефона или с компьютера.\n\n"
      + "1. Создайте проект или выберите свой.\n"
      + "2. В «APIs & Services → Library» включите Google Calendar API, Google Sheets API, "
      + "Google Docs API и Google Drive API.\n\n"
      + "Календарь\n"
      + "3. «IAM & Admin → Service Accounts → Create service account». Роли ему не нужны.\n"
      + "4. Откройте созданный аккаунт: «Keys → Add key → Create new key → JSON». Скачается "
      + "файл ключа, его и выберите в карточке.\n"
      + "5. В Google Календаре откройте «Настройки и общий доступ» нужного календаря и в "
      + "«Открыть доступ пользователям или группам» добавьте адрес сервисного аккаунта с "
      + "правом «Вносить изменения в мероприятия». Адрес покажет карточка.\n"
      + "6. Адрес календаря — там же, «Интеграция календаря → Идентификатор календаря». "
      + "У основного календаря это ваша почта.\n\n"
      + "Таблицы и документы\n"
      + "7. «APIs & Services → OAuth consent screen»: тип «External», своё название, в "
      + "«Test users» добавьте свою почту.\n"
      + "8. «APIs & Services → Credentials → Create credentials → OAuth client ID», тип "
      + "«Desktop app». Скопируйте Client ID и Client secret в карточку.\n"
      + "9. Нажмите «Войти в Google». На предупреждении «Приложение не проверено» выберите "
      + "«Дополнительно → Перейти…»: это ваш собственный клиент.\n\n"
      + "Пока экран согласия в режиме «Testing», Google отзывает такой вход через 7 дней. "
      + "Чтобы не входить заново, опубликуйте приложение кнопкой «Publish app».";
}
