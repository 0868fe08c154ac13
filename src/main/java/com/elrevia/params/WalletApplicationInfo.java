package com.elrevia.params;

/**
 * The identifying values of a wallet application, as WalletApplication.getWalletAppInfo hands
 * them out.
 */
public class WalletApplicationInfo
{
    private final String walletAppId;
    private final String metadataVersion;
    private final AppStatus appStatus;
    private final int qualifier;

    public WalletApplicationInfo(String walletAppId, String metadataVersion, AppStatus appStatus, int qualifier)
    {
        this.walletAppId = walletAppId;
        this.metadataVersion = metadataVersion;
        this.appStatus = appStatus;
        this.qualifier = qualifier;
    }
}
