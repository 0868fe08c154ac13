package com.ixdarex.android.apps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;

public class SettingsTest {

  private static JsonObject settings(String kaba) {
    return JsonParser.parseString(
        "{\"config\":{\"integrations\":{\"mobileKey\":{\"Kaba\":{" + kaba + "}}}}}").getAsJsonObject();
  }

  private static final String GOOD = "\"endPointSetupURL\":\"http://localhost:1/\","
      + "\"kaba_Telmerex_Wallet_Tech_User_Name\":\"tech\",\"kaba_Telmerex_Wallet_Tech_Password\":\"techpw\","
      + "\"kaba_Telmerex_Preauth_User_Name\":\"pre\",\"kaba_Telmerex_Preauth_User_Password\":\"prepw\","
      + "\"kaba_Telmerex_WalletId\":42";

  @Test
  public void parsesTheKabaSettings() {
    assertTrue(Settings.parseSettings(settings(GOOD)));
    assertEquals("http://localhost:1/", Settings.mBaseURL);
    assertEquals("tech", Settings.kaba_Telmerex_Wallet_Tech_User_Name);
    assertEquals("prepw", Settings.kaba_Telmerex_Preauth_User_Password);
    assertEquals(42L, Settings.kaba_Telmerex_WalletId);
  }

  @Test
  public void missingFieldOrZeroWalletFails() {
    assertFalse(Settings.parseSettings(settings(GOOD.replace("\"kaba_Telmerex_Preauth_User_Name\":\"pre\",", ""))));
    assertFalse(Settings.parseSettings(settings(GOOD.replace(":42", ":0"))));
    assertFalse(Settings.parseSettings(JsonParser.parseString("{\"config\":{}}").getAsJsonObject()));
  }
}
