package com.telvidex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity created through its lifecycle as Android does; prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void opensTheScreenWithItsCards() {
    Host.device();
    MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    String shown = Host.shown(screen);
    System.out.println(shown);
    assertEquals("Скуби", screen.getString(R.string.control_label));
    assertTrue(shown, shown.contains("Скуби ещё не запускался\n") && shown.contains("Бот в Telegram\n")
        && shown.contains(PhoneData.CARD + "\nФайлы и фото: ") && !shown.contains("ChatGPT"));
    assertEquals(TelvidexService.CHECK, Host.nextService());
  }
}
