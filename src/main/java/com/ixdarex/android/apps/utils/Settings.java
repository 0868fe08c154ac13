/*
 * Keeps the key-service connection settings as static fields shared by the whole app, and
 * parseSettings fills them from a nested JSON config. Callers should run parseSettings first and
 * check its result, because these fields hold null or zero until it succeeds. The confirmation
 * method and the REST service URL are fixed defaults that parsing never changes.
 */
package com.ixdarex.android.apps.utils;

import com.google.gson.JsonObject;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;

public class Settings
{
    /**
     * Base URL of the setup endpoint, read from endPointSetupURL.
     */
    public static String         mBaseURL                           = null;
    public static String         kaba_Telmerex_Rest_Web_Service_URL    = "https://api.legicconnect.com/";
    public static String         kaba_Telmerex_Wallet_Tech_User_Name   = null;
    public static String         kaba_Telmerex_Wallet_Tech_Password    = null;
    public static String         kaba_Telmerex_Preauth_User_Name       = null;
    public static String         kaba_Telmerex_Preauth_User_Password   = null;
    public static final LcConfirmationMethod lcConfirmationMethod               = LcConfirmationMethod.NONE;
    /**
     * Zero means not configured, and parseSettings rejects a parsed 0.
     */
    public static long           kaba_Telmerex_WalletId                = 0;

    // Reads the Kaba/TELMEREX settings from config.integrations.mobileKey.Kaba; false if any value is missing
    public static boolean parseSettings(JsonObject jsonSettings)
    {
        // A missing key makes get return null, so getAsString or getAsLong throws, and a node that
        // is not an object fails its cast; both cases land in the catch and return false.
        try
        {
            if (jsonSettings == null)
                return false;

            JsonObject jsonConfig = (JsonObject) jsonSettings.get("config");
            if (jsonConfig == null)
                return false;

            JsonObject jsonIntegrations = (JsonObject)jsonConfig.get("integrations");
            if (jsonIntegrations == null)
                return false;

            JsonObject jsonMobileKey = (JsonObject)jsonIntegrations.get("mobileKey");
            if (jsonMobileKey == null)
                return false;

            JsonObject jsonKaba = (JsonObject)jsonMobileKey.get("Kaba");
            if (jsonKaba == null)
                return false;

            // Fields are assigned one at a time, so a failure partway leaves the earlier statics
            // updated from this config while the later ones keep their old values.
            mBaseURL = jsonKaba.get("endPointSetupURL").getAsString();
            if (mBaseURL == null)
                return false;

            kaba_Telmerex_Wallet_Tech_User_Name = jsonKaba.get("kaba_Telmerex_Wallet_Tech_User_Name").getAsString();
            if (kaba_Telmerex_Wallet_Tech_User_Name == null)
                return false;

            kaba_Telmerex_Wallet_Tech_Password = jsonKaba.get("kaba_Telmerex_Wallet_Tech_Password").getAsString();
            if (kaba_Telmerex_Wallet_Tech_Password == null)
                return false;

            kaba_Telmerex_Preauth_User_Name = jsonKaba.get("kaba_Telmerex_Preauth_User_Name").getAsString();
            if (kaba_Telmerex_Preauth_User_Name == null)
                return false;

            kaba_Telmerex_Preauth_User_Password = jsonKaba.get("kaba_Telmerex_Preauth_User_Password").getAsString();
            if (kaba_Telmerex_Preauth_User_Password == null)
                return false;

            // Example: a config with every string present but kaba_Telmerex_WalletId set to 0
            // stores all the strings and the id, yet still returns false.
            kaba_Telmerex_WalletId = jsonKaba.get("kaba_Telmerex_WalletId").getAsLong();
            if (kaba_Telmerex_WalletId == 0)
                return false;

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }
}
