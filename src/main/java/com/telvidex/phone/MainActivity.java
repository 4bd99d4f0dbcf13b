/*
 * The app's one screen, built in code: a scrolling column of cards (status, Telegram bot, ChatGPT,
 * memory, files and contacts, MIUI, Google). It asks the service for CHECK on start and refreshes
 * the cards every second while it is shown. Network and guest work run on worker threads.
 */
package com.telvidex.phone;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public final class MainActivity extends Activity implements View.OnClickListener {
  private final Handler tick = new Handler(Looper.getMainLooper());
  private Userland userland;
  private LinearLayout column;
  private GoogleCard googleCard;

  private TextView status, currentLog, appLog;
  private Button stop, start, restart;
  private EditText tokenField, nameField, newTokenField;
  private Button saveBot, pair, updateToken;
  private TextView botState;
  private LinearLayout chatgpt;
  private Button browserSignIn, deviceSignIn, cancelSignIn, copyCode, openDevicePage;
  private TextView signInState;
  private LinearLayout memory;
  private TextView memoryState;
  private Button memorySwitch;
  private TextView dataState;
  private Button allowFiles, allowContacts;
  private TextView miuiState;
  private Button miuiSettings;
  private String botNote = "";

  private final Runnable refresh = new Runnable() {
    @Override public void run() { update(); tick.postDelayed(this, 1000); }
  };

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    userland = new Userland(this);
    column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setPadding(24, 24, 24, 24);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(column);
    setContentView(scroll);

    LinearLayout card = card("Скуби");
    card.addView(status = text("", 16));
    stop = button("Остановить"); start = button("Запустить"); restart = button("Перезапустить");
    addButtons(card, stop, start, restart);
    card.addView(currentLog = text("", 11));
    card.addView(appLog = text("", 11));

    card = card("Бот в Telegram");
    card.addView(point("Создайте бота у @BotFather и вставьте его токен."));
    card.addView(tokenField = field("Токен бота"));
    card.addView(nameField = field("Имя помощника (по желанию)"));
    saveBot = button("Сохранить бота");
    addButtons(card, saveBot);
    card.addView(botState = text("", 15));
    pair = button("Привязать себя как владельца");
    addButtons(card, pair);
    card.addView(newTokenField = field("Новый токен того же бота"));
    updateToken = button("Обновить токен");
    addButtons(card, updateToken);

    chatgpt = card("ChatGPT");
    browserSignIn = button("Войти через браузер"); deviceSignIn = button("Войти по коду");
    addButtons(chatgpt, browserSignIn, deviceSignIn);
    chatgpt.addView(signInState = text("", 15));
    copyCode = button("Скопировать код"); openDevicePage = button("Открыть страницу входа");
    addButtons(chatgpt, copyCode, openDevicePage);
    cancelSignIn = button("Отменить вход");
    addButtons(chatgpt, cancelSignIn);

    memory = card("Память по смыслу");
    memory.addView(memoryState = text("", 15));
    memorySwitch = button("");
    addButtons(memory, memorySwitch);

    card = card(PhoneData.CARD);
    card.addView(dataState = text("", 15));
    allowFiles = button("Файлы и фото"); allowContacts = button("Контакты");
    addButtons(card, allowFiles, allowContacts);

    if (Xiaomi.HERE) {
      card = card("MIUI");
      card.addView(miuiState = text("", 15));
      miuiSettings = button("Открыть настройки приложения");
      addButtons(card, miuiSettings);
    }

    googleCard = new GoogleCard(this, userland);
    update();
  }

  @Override protected void onStart() {
    super.onStart();
    TelvidexService.start(this, TelvidexService.CHECK);
  }

  @Override protected void onResume() {
    super.onResume();
    tick.post(refresh);
  }

  @Override protected void onPause() {
    tick.removeCallbacks(refresh);
    super.onPause();
  }

  @Override protected void onActivityResult(int request, int code, Intent data) {
    super.onActivityResult(request, code, data);
    if (request == GoogleCard.REQUEST_FILE) googleCard.picked(code, data);
  }

  private void update() {
    status.setText(userland.status());
    currentLog.setText(userland.currentLogTail(2000));
    appLog.setText("app.log:\n" + userland.appLogTail(2000));

    boolean bot = !userland.readState("bot").isEmpty();
    boolean owner = userland.ownerSet();
    String pending = userland.pendingOwnerName();
    botState.setText(lines(bot ? "Бот: @" + userland.readState("bot") : "Бот не сохранён.",
        owner ? "Владелец привязан." : !pending.isEmpty() ? "Владелец: " + pending + ", Скуби его настраивает."
            : Setup.pairStatus, botNote));
    show(!owner && pending.isEmpty(), tokenField, nameField, saveBot);
    show(bot && !owner && pending.isEmpty(), pair);
    show(owner, newTokenField, updateToken);

    chatgpt.setVisibility(userland.canStartCodexLogin() ? View.VISIBLE : View.GONE);
    Setup.SignInState sign = Setup.signInState;
    signInState.setText(lines(userland.signedIn() && !sign.active ? "✓ Вход в ChatGPT выполнен." : "",
        sign.status, sign.code));
    show(!sign.active, browserSignIn, deviceSignIn);
    show(sign.active, cancelSignIn);
    show(!sign.code.isEmpty(), copyCode, openDevicePage);
    if (Setup.takeBrowserSignIn(sign)) openSignIn(sign.url);

    String note = userland.memoryNote();
    memory.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
    memoryState.setText(note);
    memorySwitch.setText(userland.memoryOn() ? "Выключить" : "Включить");
    show(userland.memoryInstalled(), memorySwitch);

    dataState.setText("Файлы и фото: " + (PhoneData.filesAllowed(this) ? "разрешены" : "не разрешены")
        + "\nКонтакты: " + (PhoneData.contactsAllowed(this) ? "разрешены" : "не разрешены"));
    if (miuiState != null) {
      miuiState.setText("Автозапуск: " + word(Xiaomi.allowed(this, Xiaomi.AUTOSTART))
          + "\n" + Xiaomi.OPEN_FROM_BACKGROUND_NAME + " (прежде " + Xiaomi.OPEN_FROM_BACKGROUND_OLD_NAME + "): "
          + word(Xiaomi.allowed(this, Xiaomi.OPEN_FROM_BACKGROUND)));
    }
    googleCard.update(userland.installed());
  }

  @Override public void onClick(View v) {
    if (v == stop) TelvidexService.start(this, TelvidexService.STOP);
    else if (v == start) TelvidexService.start(this, TelvidexService.START);
    else if (v == restart) TelvidexService.start(this, TelvidexService.RESTART);
    else if (v == saveBot) {
      final String token = tokenField.getText().toString(), name = nameField.getText().toString();
      background(new Work() { public String run() throws IOException { return "@" + Setup.saveBot(userland, token, name); } });
    } else if (v == updateToken) {
      final String token = newTokenField.getText().toString();
      background(new Work() { public String run() throws IOException { Setup.updateBotToken(userland, token); return "Токен обновлён"; } });
    } else if (v == pair) {
      open(Setup.pairLink(userland));
      Setup.startPairing(this);
    } else if (v == browserSignIn) Setup.startSignIn(this, false);
    else if (v == deviceSignIn) Setup.startSignIn(this, true);
    else if (v == cancelSignIn) Setup.cancelSignIn();
    else if (v == copyCode) copy(Setup.signInState.code, "Код скопирован");
    else if (v == openDevicePage) open(Setup.signInState.url);
    else if (v == memorySwitch) {
      final boolean on = !userland.memoryOn();
      background(new Work() { public String run() throws IOException {
        userland.switchMemory(on);
        TelvidexService.start(MainActivity.this, TelvidexService.RESTART);
        return "";
      } });
    } else if (v == allowFiles) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        open(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName())));
      } else requestPermissions(new String[] {PhoneData.READ_STORAGE, PhoneData.WRITE_STORAGE}, 1);
    } else if (v == allowContacts) requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, 2);
    else if (v == miuiSettings) {
      open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
    }
    update();
  }

  private interface Work { String run() throws IOException; }

  /** Runs work off the UI thread; its answer, or the error's message, is shown on the bot card. */
  private void background(final Work work) {
    new Thread(new Runnable() {
      @Override public void run() {
        String note;
        try { note = work.run(); } catch (IOException e) { note = e.getMessage(); }
        final String shown = note;
        runOnUiThread(new Runnable() { @Override public void run() { botNote = shown; update(); } });
      }
    }, "screen-work").start();
  }

  LinearLayout card(String title) {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(0, 32, 0, 16);
    TextView heading = text(title, 20);
    heading.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    card.addView(heading);
    column.addView(card);
    return card;
  }

  TextView text(String text, int sp) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(sp);
    return view;
  }

  TextView point(String text) {
    TextView view = text(text, 14);
    view.setPadding(0, 16, 0, 0);
    return view;
  }

  Button button(String text) {
    Button button = new Button(this);
    button.setText(text);
    button.setOnClickListener(this);
    return button;
  }

  void addButtons(LinearLayout card, Button... buttons) {
    LinearLayout row = new LinearLayout(this);
    for (Button b : buttons) row.addView(b);
    card.addView(row);
  }

  void copy(String text, String toastText) {
    getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Скуби", text));
    toast(toastText);
  }

  void toast(String text) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
  }

  void openSignIn(String url) {
    open(url);
  }

  private void open(String url) {
    if (!url.isEmpty()) open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  private void open(Intent intent) {
    try {
      startActivity(intent);
    } catch (android.content.ActivityNotFoundException e) {
      toast("Нечем открыть: " + intent.getDataString());
    }
  }

  private EditText field(String hint) {
    EditText field = new EditText(this);
    field.setHint(hint);
    field.setSingleLine(true);
    return field;
  }

  private static String word(Boolean allowed) {
    return allowed == null ? "неизвестно" : allowed ? "включено" : "выключено";
  }

  private static String lines(String... parts) {
    StringBuilder out = new StringBuilder();
    for (String part : parts) if (!part.isEmpty()) out.append(out.length() == 0 ? "" : "\n").append(part);
    return out.toString();
  }

  /** A button is shown or hidden with its row. */
  private static void show(boolean visible, View... views) {
    for (View v : views) {
      if (v instanceof Button) v = (View) v.getParent();
      v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }
}
