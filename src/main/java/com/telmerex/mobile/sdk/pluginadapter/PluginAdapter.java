/*
 * Adapts the SDK's PluginApi calls onto a BLE-backed PluginManager. It translates SDK enums
 * (ChannelType, AddressingMode, MessageMode) into their plugin-side counterparts, and rewraps
 * plugin-side PluginException into the pluginapi PluginException carrying an SdkStatus.
 * setCoreService has to run before initialize, because initialize hands the stored CoreService to
 * the TransactionCallback given to BlePlugin, and most other methods call through the plugin field
 * that initialize fills. The same CoreService serves as a lock around interface activation,
 * deactivation, checks and file state updates: stop() is called before the plugin call and reset()
 * afterwards, depending on the outcome.
 */
package com.telmerex.mobile.sdk.pluginadapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telmerex.mobile.sdk.bleplugin.BlePlugin;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.core.CoreService;
import com.telmerex.mobile.sdk.core.CoreUtils;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.model.ActivationRequest;
import com.telmerex.mobile.sdk.model3.ConfigParseException;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.model3.RfInterfaces;
import com.telmerex.mobile.sdk.model3.SdkStatus;
import com.telmerex.mobile.sdk.pluginapi.PluginApi;
import com.telmerex.mobile.sdk.pluginapi.PluginException;
import com.telmerex.mobile.sdk.plugincallback.TransactionCallback;
import com.telmerex.mobile.sdk.pluginevent.PluginManager;
import com.telmerex.mobile.sdk.plugintypes.FileBinding;
import com.telmerex.mobile.sdk.plugintypes.MessageKind;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;
import com.telmerex.mobile.sdk.sdktypes.AddressingMode;
import com.telmerex.mobile.sdk.sdktypes.ChannelType;
import com.telmerex.mobile.sdk.sdktypes.MessageMode;
import com.telmerex.mobile.sdk.settings.ParameterKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Thin translation layer that holds no state of its own beyond the plugin instance, the Android
 * context it was built with and the shared CoreService.
 */
public class PluginAdapter implements PluginApi
{
    /**
     * Stays null until initialize runs, so calling any of the plugin-backed methods first ends in
     * a NullPointerException on this field.
     */
    private PluginManager plugin = null;
    private Context       context;
    /**
     * Set through setCoreService. Besides being handed to the plugin callback, it is used for
     * stop()/reset() calls that bracket interface and file state operations.
     */
    private CoreService   transactionLock;

    public PluginAdapter(final Context context)
    {
        this.context = context;
    }

    @Override
    public void setCoreService(@NonNull final CoreService transactionLock)
    {
        this.transactionLock = transactionLock;
    }

    @Override
    public void shutdown() throws PluginException
    {
        try
        {
            // Only the plugin-side PluginException is converted here; any other exception from the
            // plugin propagates unchanged.
            plugin.shutdown();
        }
        catch (final com.telmerex.mobile.sdk.pluginerror.PluginException e)
        {
            final SdkStatus error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error while starting plugin communication", e);
            throw new PluginException(error);
        }
    }

    @Override
    public void initialize() throws PluginException
    {
        // The callback receives the CoreService reference held at this moment, so a later
        // setCoreService call does not change what this callback was given.
        @NonNull final TransactionCallback pluginCallback = new TransactionCallback(transactionLock);
        // Each call builds a fresh BlePlugin and replaces whatever instance the field held before.
        plugin = new BlePlugin(context, pluginCallback);
        try
        {
            plugin.initialize();
        }
        catch (final Exception e)
        {
            final SdkStatus error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error while init plugin", e);
            throw new PluginException(error);
        }
    }

    /**
     * Get a list with FileIds from the plugin.
     *
     * @return list of valid fileids
     * @throws PluginException
     */
    @NonNull
    @Override
    public ArrayList<FileId> getFiles() throws PluginException
    {
        try
        {
            final ArrayList<FileId> result = plugin.getFiles();

            // A null answer is turned into a GENERAL_ERROR so that the @NonNull return contract of
            // this method holds for callers.
            if (result == null)
            {
                final SdkStatus error = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
                throw new PluginException(error);
            }
            return result;
        }
        catch (final com.telmerex.mobile.sdk.pluginerror.PluginException e)
        {
            // The plugin's own SdkStatus is passed through as is rather than being wrapped in a
            // new GENERAL_ERROR.
            throw new PluginException(e.getError());
        }
    }

    /**
     * Get the binding for the given FileID from the plugin.
     *
     * @return file binding
     * @throws PluginException
     */
    @NonNull
    @Override
    public FileBinding getFileInfo(@NonNull final FileId fileId) throws PluginException
    {
        try
        {
            // Same null-to-GENERAL_ERROR conversion as getFiles, applied to the binding for one
            // file.
            final FileBinding result = plugin.getFileInfo(fileId);

            if (result == null)
            {
                final SdkStatus error = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
                throw new PluginException(error);
            }
            return result;
        }
        catch (final com.telmerex.mobile.sdk.pluginerror.PluginException e)
        {
            throw new PluginException(e.getError());
        }
    }

    @Override
    public boolean activateInterface(@NonNull final long normalizedChipId, @NonNull final AddressingMode addressingMode, @NonNull final ChannelType interfaceToActivate) throws PluginException
    {
        try
        {
            @Nullable com.telmerex.mobile.sdk.plugintypes.AddressingMode pluginAddressingMode = null;
            @Nullable PluginInterfaceSource                           channel              = null;
            // UNKNOWN is rejected with WRONG_PARAMETER before the lock is touched; any other
            // unlisted value leaves channel null and that null is passed on to the plugin. The
            // pluginapi exception thrown here is not the type caught below, so no reset() runs,
            // which matches the lock not having been stopped yet.
            switch (interfaceToActivate)
            {
                case BLE:
                    channel = PluginInterfaceSource.BLE;
                    break;
                case HCE:
                    channel = PluginInterfaceSource.HCE;
                    break;
                case UNKNOWN:
                    final SdkStatus error = CoreUtils.buildErrorWithMessage(ErrorCode.WRONG_PARAMETER, "Unsupported interface to activate.");
                    throw new PluginException(error);
                default:
                    break;
            }
            // Same scheme for the addressing mode: Unknown fails with WRONG_PARAMETER, while
            // unlisted values fall through and pass null to the plugin.
            switch (addressingMode)
            {
                case ProjectIdMode:
                    pluginAddressingMode = com.telmerex.mobile.sdk.plugintypes.AddressingMode.ProjectIdMode;
                    break;
                case MobileAppIdMode:
                    pluginAddressingMode = com.telmerex.mobile.sdk.plugintypes.AddressingMode.MobileAppIdMode;
                    break;
                case Unknown:
                    final SdkStatus error = CoreUtils.buildErrorWithMessage(ErrorCode.WRONG_PARAMETER, "Unsupported addressing mode");
                    throw new PluginException(error);
                default:
                    break;
            }
            // The lock is stopped only after both parameters have been validated. A CoreException
            // is rethrown as the pluginapi type, which the outer catch does not handle, so a
            // failed stop() is not followed by reset().
            try
            {
                transactionLock.stop();
            }
            catch (CoreException e)
            {
                throw new PluginException(e.getError());
            }

            // reset() follows here when this call returns normally, and in the catch below on a
            // plugin error. A successful activation therefore releases the stopped lock straight away.
            final boolean result = plugin.activateInterface(normalizedChipId, pluginAddressingMode, channel);

            transactionLock.reset();

            return result;
        }
        catch (final com.telmerex.mobile.sdk.pluginerror.PluginException e)
        {
            // Undoes the stop() done above before rethrowing, so a plugin failure never leaves the
            // lock stopped.
            transactionLock.reset();
            throw new PluginException(e.getError());
        }
    }

    @Override
    public void deactivateInterface(@NonNull final long normalizedChipId, @NonNull final AddressingMode addressingMode, @NonNull final ChannelType channelType)
    throws PluginException
    {
        try
        {
            @Nullable com.telmerex.mobile.sdk.plugintypes.AddressingMode pluginAddressingMode = null;
            @Nullable PluginInterfaceSource                           interfaceToActivate  = null;
            // Same parameter translation and validation as activateInterface; both failure paths
            // throw before the lock is stopped.
            switch (channelType)
            {
                case BLE:
                    interfaceToActivate = PluginInterfaceSource.BLE;
                    break;
                case HCE:
                    interfaceToActivate = PluginInterfaceSource.HCE;
                    break;
                case UNKNOWN:
                    final SdkStatus error = CoreUtils.buildErrorWithMessage(ErrorCode.WRONG_PARAMETER, "Unsupported interface to activate.");
                    throw new PluginException(error);
                default:
                    break;
            }
            switch (addressingMode)
            {
                case ProjectIdMode:
                    pluginAddressingMode = com.telmerex.mobile.sdk.plugintypes.AddressingMode.ProjectIdMode;
                    break;
                case MobileAppIdMode:
                    pluginAddressingMode = com.telmerex.mobile.sdk.plugintypes.AddressingMode.MobileAppIdMode;
                    break;
                case Unknown:
                    final SdkStatus error = CoreUtils.buildErrorWithMessage(ErrorCode.WRONG_PARAMETER, "Unsupported addressing mode");
                    throw new PluginException(error);
                default:
                    break;
            }
            // Stops the lock before asking the plugin to deactivate; a CoreException from here
            // skips the reset in the catch below.
            try
            {
                transactionLock.stop();
            }
            catch (CoreException e)
            {
                throw new PluginException(e.getError());
            }

            // The plugin's boolean is not returned to the caller, since this method is void; it
            // only decides whether the lock is reset here.
            final boolean result = plugin.deactivateInterface(normalizedChipId, pluginAddressingMode, interfaceToActivate);
            // Unlike activateInterface, reset() runs only when the plugin reports false. On true
            // this method leaves the lock in its stopped state.
            if (!result)
            {
                transactionLock.reset();
            }
        }
        catch (final com.telmerex.mobile.sdk.pluginerror.PluginException e)
        {
            // A plugin error always resets the lock before the error is rethrown with the plugin's
            // status.
            transactionLock.reset();
            throw new PluginException(e.getError());
        }
    }

    @Override
    public void checkInterface(@NonNull final long normalizedChipId, @NonNull final AddressingMode addressingMode, @NonNull final ChannelType channelType) throws PluginException
    {
        try
        {
            @Nullable com.telmerex.mobile.sdk.plugintypes.AddressingMode pluginAddressingMode = null;
            @Nullable PluginInterfaceSource                           interfaceToActivate  = null;
            // Validation mirrors the activate and deactivate methods: UNKNOWN channel or Unknown
            // addressing mode yields WRONG_PARAMETER before any lock change.
            switch (channelType)
            {
                case BLE:
                    interfaceToActivate = PluginInterfaceSource.BLE;
                    break;
                case HCE:
                    interfaceToActivate = PluginInterfaceSource.HCE;
                    break;
                case UNKNOWN:
                    final SdkStatus error = CoreUtils.buildErrorWithMessage(ErrorCode.WRONG_PARAMETER, "Unsupported interface to deactivate.");
                    throw new PluginException(error);
                default:
                    break;
            }
            switch (addressingMode)
            {
                case ProjectIdMode:
                    pluginAddressingMode = com.telmerex.mobile.sdk.plugintypes.AddressingMode.ProjectIdMode;
                    break;
                case MobileAppIdMode:
                    pluginAddressingMode = com.telmerex.mobile.sdk.plugintypes.AddressingMode.MobileAppIdMode;
                    break;
                case Unknown:
                    final SdkStatus error = CoreUtils.buildErrorWithMessage(ErrorCode.WRONG_PARAMETER, "Unsupported addressing mode");
                    throw new PluginException(error);
                default:
                    break;
            }
            try
            {
                transactionLock.stop();
            }
            catch (CoreException e)
            {
                throw new PluginException(e.getError());
            }

            // Same outcome handling as deactivateInterface: false resets the lock here, true
            // leaves it stopped, and nothing is returned to the caller.
            final boolean result = plugin.checkInterface(normalizedChipId, pluginAddressingMode, interfaceToActivate);
            if (!result)
            {
                transactionLock.reset();
            }
        }
        catch (final com.telmerex.mobile.sdk.pluginerror.PluginException e)
        {
            transactionLock.reset();
            throw new PluginException(e.getError());
        }
    }

    @Override
    public void updateFileState(@NonNull final ActivationRequest currentInterfaceState) throws PluginException
    {
        try
        {
            // Builds the plugin's file key from the request's project id and file definition id. A
            // ConfigParseException raised in this try block is reported as GENERAL_ERROR with the
            // exception as cause.
            final FileId fileId = new FileId(currentInterfaceState.getFileDefinition().getProjectId(), currentInterfaceState.getFileDefinition().getFileDefinitionId());

            try
            {
                // The lock is stopped only after the FileId has been built, so a failure while
                // building it returns before stop().
                transactionLock.stop();
            }
            catch (CoreException e)
            {
                throw new PluginException(e.getError());
            }

            // Forwards state, state interface and state details from the request unchanged; only
            // the file definition is converted.
            plugin.updateFileState(fileId, currentInterfaceState.getState(), currentInterfaceState.getStateInterface(), currentInterfaceState.getStateDetails());

            // The lock is reset here after a successful update. A plugin error skips this line and
            // resets it in the catch below.
            transactionLock.reset();
        }
        catch (final ConfigParseException e)
        {
            final SdkStatus error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error while generate filename", e);
            throw new PluginException(error);
        }
        catch (final com.telmerex.mobile.sdk.pluginerror.PluginException e)
        {
            // Reset on plugin failure mirrors the reset after a successful update, so both plugin
            // outcomes release the lock.
            transactionLock.reset();
            throw new PluginException(e.getError());
        }
    }

    @Override
    public void setSetting(@NonNull final ParameterKey key, @NonNull final String value) throws PluginException
    {
        try
        {
            // The plugin takes settings as a map, so a single setting travels as a one-entry map
            // keyed by the ParameterKey's string key.
            final Map<String, String> settingMap = new HashMap<>();

            settingMap.put(key.getKey(), value);

            plugin.setConfig(settingMap);
        }
        catch (final com.telmerex.mobile.sdk.pluginerror.PluginException e)
        {
            throw new PluginException(e.getError());
        }
    }

    /**
     * Get the value for the given key from the plugin.
     *
     * @return value
     * @throws PluginException
     */
    @NonNull
    @Override
    public String getSetting(@NonNull final ParameterKey key) throws PluginException
    {
        try
        {
            // The plugin answers with a map even though only one key is asked for; the value is
            // then looked up under that same key.
            final Map<String, String> resultMap = plugin.getSettingMap(key.getKey());

            if (resultMap == null)
            {
                final SdkStatus error = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
                throw new PluginException(error);
            }

            @Nullable final String resultValue = resultMap.get(key.getKey());

            // Kept apart from the null-map check: a map that comes back without this key, for
            // example an empty one, gives a different message than no map at all.
            if (resultValue == null)
            {
                final SdkStatus error = CoreUtils.buildErrorWithMessage(ErrorCode.GENERAL_ERROR, "No valid value was returned by the Plugin");
                throw new PluginException(error);
            }

            return resultValue;
        }
        catch (final com.telmerex.mobile.sdk.pluginerror.PluginException e)
        {
            throw new PluginException(e.getError());
        }
    }

    @Override
    public void release() throws PluginException
    {
        try
        {
            // Plugin-side errors are rewrapped with their own status, as in the other pass-through
            // methods.
            plugin.release();
        }
        catch (final com.telmerex.mobile.sdk.pluginerror.PluginException e)
        {
            throw new PluginException(e.getError());
        }
    }

    @Override
    public void sendMessage(@NonNull final byte[] message, @NonNull final MessageMode messageMode, @Nullable final ChannelType channel) throws PluginException
    {
        try
        {
            @Nullable final MessageKind kind;
            @Nullable PluginInterfaceSource source = null;
            // Only PLAIN and ENCRYPTED_MACED_FILE_KEYS are accepted; every other mode throws in
            // the default branch, which is also what lets the final local kind be definitely
            // assigned before its use.
            switch (messageMode)
            {
                case PLAIN:
                    kind = MessageKind.PLAIN;
                    break;
                case ENCRYPTED_MACED_FILE_KEYS:
                    kind = MessageKind.ENCRYPTED_MACED_FILE_KEYS;
                    break;
                default:
                    final SdkStatus error = CoreUtils.buildErrorWithMessage(ErrorCode.WRONG_PARAMETER, "Unsupported message mode");
                    throw new PluginException(error);
            }
            // A null channel skips the translation and sends a null source to the plugin, as does
            // any unlisted value through the default branch; only UNKNOWN is rejected.
            if (channel != null)
            switch (channel)
            {
                case BLE:
                    source = PluginInterfaceSource.BLE;
                    break;
                case HCE:
                    source = PluginInterfaceSource.HCE;
                    break;
                case UNKNOWN:
                    final SdkStatus error = CoreUtils.buildErrorWithMessage(ErrorCode.WRONG_PARAMETER, "Unsupported interface for message.");
                    throw new PluginException(error);
                default:
                    break;
            }
            plugin.sendMessage(message, kind, source);
        }
        catch (final com.telmerex.mobile.sdk.pluginerror.PluginException e)
        {
            throw new PluginException(e.getError());
        }
    }

    @Override
    public void sendMessageToFile(@NonNull byte[] sendData, @NonNull final ChannelType channel, long uniqueFileId) throws PluginException
    {
        try
        {
            @Nullable PluginInterfaceSource source = null;
            // Unlike sendMessage there is no null guard here, so a null channel fails with a
            // NullPointerException in the switch rather than with a plugin error.
            switch (channel)
            {
                case BLE:
                    source = PluginInterfaceSource.BLE;
                    break;
                case HCE:
                    source = PluginInterfaceSource.HCE;
                    break;
                case UNKNOWN:
                    final SdkStatus error = CoreUtils.buildErrorWithMessage(ErrorCode.WRONG_PARAMETER, "Unsupported interface for password.");
                    throw new PluginException(error);
                default:
                    break;
            }
            // The plugin takes the file id before the source, the reverse of this method's
            // parameter order.
            plugin.sendMessageToFile(sendData, uniqueFileId, source);
        }
        catch (final com.telmerex.mobile.sdk.pluginerror.PluginException e)
        {
            throw new PluginException(e.getError());
        }
    }

    @Override
    public RfInterfaces getRfInterfaces() throws PluginException
    {
        try
        {
            // Queries BLE and then HCE as two separate plugin calls; an error in the first means
            // the second is never made.
            final boolean bleActive = plugin.isInterfaceActive(PluginInterfaceSource.BLE);
            final boolean hceActive = plugin.isInterfaceActive(PluginInterfaceSource.HCE);
            return new RfInterfaces(bleActive, hceActive);
        }
        catch (final com.telmerex.mobile.sdk.pluginerror.PluginException e)
        {
            throw new PluginException(e.getError());
        }
    }

    @Override
    public String exchangeData(@NonNull final String data) throws PluginException
    {
        try
        {
            // The given string is passed straight to the plugin's getSetting and its answer
            // returned as is. Any Exception is wrapped as GENERAL_ERROR with the original as
            // cause.
            return plugin.getSetting(data);
        }
        catch (final Exception e)
        {
            final SdkStatus error = CoreUtils.buildErrorWithCause(ErrorCode.GENERAL_ERROR, "Error while exchange data with plugin", e);
            throw new PluginException(error);
        }
    }
}
