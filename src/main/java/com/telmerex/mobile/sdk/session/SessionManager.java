package com.telmerex.mobile.sdk.session;

import com.telmerex.mobile.sdk.adapter.SeAdapter;
import com.telmerex.mobile.sdk.adapter.SeCommandEncoder;
import com.telmerex.mobile.sdk.adapter.SeConfigAdapter;
import com.telmerex.mobile.sdk.adapter.SeEventAdapter;
import com.telmerex.mobile.sdk.adapter.SeInfoAdapter;
import com.telmerex.mobile.sdk.adapter.SeNotifyAdapter;
import com.telmerex.mobile.sdk.adapter.SeRecordAdapter;
import com.telmerex.mobile.sdk.adapter.SeSessionAdapter;
import com.telmerex.mobile.sdk.adapter.SeStateAdapter;
import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.backend2.ClientListener;
import com.telmerex.mobile.sdk.config.ConfigurationException;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.device.ParameterPair;
import com.telmerex.mobile.sdk.json.ConfirmationMethod;
import com.telmerex.mobile.sdk.json.FileIdentifier;
import com.telmerex.mobile.sdk.json.NameValuePair;
import com.telmerex.mobile.sdk.json.OsType;
import com.telmerex.mobile.sdk.json.PushType2;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.ShtFilename;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Bridges the backend client listener callbacks to a BackendClient. The backend is built in
 * setSdkVersion and initialized only after the three identifying values have all been supplied.
 */
public class SessionManager implements ClientListener {
	private BackendClient backend;
	private String backendUser = null;
	private String backendPassword = null;
	private String backendUrl = null;
	private boolean verifyCertificates;
	private Certificate[] certificates;
	private Callback configSource;
	private boolean ready = false;
	private String sdkVersion;

	public SessionManager() {
		this.verifyCertificates = true;
		this.certificates = new Certificate[0];
	}

	// Initializes the backend only once all three values are known.
	private void applyConfiguration() throws BackendException {
		// All three strings must be non-null. Certificates alone never trigger initialization,
		// because they default to verification on with an empty array. Each later setter call runs
		// initialize again with the current values.
		if (this.backendUser != null && this.backendPassword != null && this.backendUrl != null) {
			try {
				// backend is only assigned in setSdkVersion, so that must have run before the last
				// of the three values arrives, or this dereferences null.
				// start(walletId, user, password, url) passes the user to setBackendUser, the
				// password to setBackendPassword and the URL to setBackendUrl; initialize takes
				// URL, user, password.
				backend.initialize(this.backendUrl, this.backendUser, this.backendPassword, this.verifyCertificates, this.certificates, sdkVersion);
			} catch (ConfigurationException error) {
				throw new BackendException(error.getStatus());
			}
			// ready becomes true only after initialize returns without throwing.
			this.ready = true;
		} else {
			// Clearing any of the three values, for example by passing null to a setter, drops
			// ready back to false.
			this.ready = false;
		}
	}

	/**
	 * Only FCM carries over. Null and every other constant become NONE.
	 */
	private PushType2 toPushProvider(com.telmerex.mobile.sdk.model2.PushType2 from) {
		if (from == null) {
			return PushType2.NONE;
		}

		switch (from) {
			case FCM:
				return PushType2.FCM;
			default:
				return PushType2.NONE;
		}
	}

	/**
	 * ANDROID and IOS carry over. Null and any other constant become NONE.
	 */
	private OsType toPlatform(com.telmerex.mobile.sdk.model2.OsType from) {
		if (from == null) {
			return OsType.NONE;
		}

		switch (from) {
			case ANDROID:
				return OsType.ANDROID;
			case IOS:
				return OsType.IOS;
			default:
				return OsType.NONE;
		}
	}

	@Override
	public void setCallback(Callback source) {
		// Every adapter and every backend call below reads from this source, so it has to be set
		// before setSdkVersion or any request method.
		this.configSource = source;
	}

	@Override
	public void setSdkVersion(String version) throws BackendException {
		try {
			// All nine adapters share the same configSource captured at this moment. A later
			// setCallback does not reach them until setSdkVersion runs again.
			SeStateAdapter seStateAdapter = new SeStateAdapter(configSource);
			SeEventAdapter seEventAdapter = new SeEventAdapter(configSource);
			SeAdapter seAdapter = new SeAdapter(configSource);
			SeSessionAdapter seSessionAdapter = new SeSessionAdapter(configSource);
			SeRecordAdapter seRecordAdapter = new SeRecordAdapter(configSource);
			SeCommandEncoder seCommandEncoder = new SeCommandEncoder(configSource);
			SeConfigAdapter seConfigAdapter = new SeConfigAdapter(configSource);
			SeInfoAdapter seInfoAdapter = new SeInfoAdapter(configSource);
			SeNotifyAdapter seNotifyAdapter = new SeNotifyAdapter(configSource);

			// The argument order differs from the declaration order above and has to follow
			// BackendClient's constructor parameters.
			backend = new BackendClient(seStateAdapter, seSessionAdapter, seConfigAdapter, seEventAdapter, seInfoAdapter, seNotifyAdapter, seAdapter, seCommandEncoder, seRecordAdapter);
			// A new session replaces the backend, and applyConfiguration below initializes the
			// fresh client if all three values are already known.
			sdkVersion = version;
		} catch (Exception ex) {
			// Any exception, including unchecked ones, is reported as GENERAL_ERROR with the cause
			// attached.
			SdkStatus2 sdkStatus = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error while init backend", ex);
			throw new BackendException(sdkStatus);
		}
		this.applyConfiguration();
	}

	@Override
	public void setBackendUser(String value) throws BackendException {
		this.backendUser = value;
		this.applyConfiguration();
	}

	@Override
	public void setBackendPassword(String value) throws BackendException {
		this.backendPassword = value;
		this.applyConfiguration();
	}

	@Override
	public void setBackendUrl(String value) throws BackendException {
		this.backendUrl = value;
		this.applyConfiguration();
	}

	@Override
	public void setCertificates(boolean verify, Certificate[] value) throws BackendException {
		this.verifyCertificates = verify;
		// The array is copied, so later writes into the caller's array do not change what
		// initialize receives. A null array throws after verifyCertificates has already been
		// updated.
		this.certificates = value.clone();
		this.applyConfiguration();
	}

	@Override
	public void initiateRegistration(long mobileAppId, String pushToken, com.telmerex.mobile.sdk.model2.PushType2 pushProviderType, String publicRegistrationId, RfInterfaces interfaces, ConfirmationMethod confirmationMethod) throws BackendException {
		try {
			// OS type and device details come from the connection source, while the push type
			// comes from the argument.
			DeviceInfo deviceInfo = configSource.getDeviceInfo();

			PushType2 pushProvider = toPushProvider(pushProviderType);
			OsType platform = toPlatform(deviceInfo.getOsType());

			backend.initiateRegistration(mobileAppId, pushToken, pushProvider, publicRegistrationId, interfaces, confirmationMethod, deviceInfo.getSdkVersion(), platform, deviceInfo.getOsVersion(), deviceInfo.getVendor(), deviceInfo.getModel(), deviceInfo.getSecurityCategory());
		} catch (CoreException ex) {
			throw new BackendException(ex.getStatus(), ex);
		}
	}

	@Override
	public void register(String token) throws BackendException {
		try {
			// The source's pending mobile app instance id is passed as register's first argument,
			// and the token as the second.
			String mobileAppInstanceId = this.configSource.getPendingRegistration();
			this.backend.register(mobileAppInstanceId, token);
		} catch (CoreException ex) {
			throw new BackendException(ex.getStatus(), ex);
		}
	}

	@Override
	public void unregister() throws BackendException {
		try {
			// The registration entity ID is read from the source on every call rather than cached.
			String registrationEntityId = this.configSource.getMobileAppInstanceId();
			this.backend.unregister(registrationEntityId);
		} catch (CoreException ex) {
			throw new BackendException(ex.getStatus(), ex);
		}
	}

	@Override
	public void synchronizeNeonFiles(boolean value) throws BackendException {
		try {
			String registrationEntityId = this.configSource.getMobileAppInstanceId();
			this.backend.synchronizeNeonFiles(registrationEntityId, value);
		} catch (CoreException ex) {
			throw new BackendException(ex.getStatus(), ex);
		}
	}

	@Override
	public void synchronizeLcMessages() throws BackendException {
		try {
			String registrationEntityId = this.configSource.getMobileAppInstanceId();
			this.backend.synchronizeLcMessages(registrationEntityId);
		} catch (CoreException ex) {
			throw new BackendException(ex.getStatus(), ex);
		}
	}

	@Override
	public void requestAddFile(FileIdentifier fileIdentifier) throws BackendException {
		try {
			String registrationEntityId = this.configSource.getMobileAppInstanceId();
			// A null parameter list means no custom parameters. requestAddFileWithParams always
			// passes a list, even when it is empty.
			this.backend.requestAddFile(registrationEntityId, fileIdentifier, null);
		} catch (CoreException ex) {
			throw new BackendException(ex.getStatus(), ex);
		}
	}

	@Override
	public void requestAddFileWithParams(FileIdentifier fileIdentifier, List parameters) throws BackendException {
		try {
			String registrationEntityId = this.configSource.getMobileAppInstanceId();
			// Every element must be a ParameterPair. Otherwise a ClassCastException escapes
			// unwrapped, since only SdkException2 is caught.
			List customParams = new ArrayList(parameters.size());

			for (Object o : parameters) {
				ParameterPair parameterPair = (ParameterPair) o;
				customParams.add(new NameValuePair(parameterPair.getName(), parameterPair.getValue()));
			}

			this.backend.requestAddFile(registrationEntityId, fileIdentifier, customParams);
		} catch (CoreException ex) {
			throw new BackendException(ex.getStatus(), ex);
		}
	}

	@Override
	public void requestRemoveFile(ShtFilename shtFilename) throws BackendException {
		try {
			String registrationEntityId = this.configSource.getMobileAppInstanceId();
			this.backend.requestRemoveFile(registrationEntityId, shtFilename);
		} catch (CoreException ex) {
			throw new BackendException(ex.getStatus(), ex);
		}
	}

	@Override
	public void sendDeviceInfo(DeviceInfo deviceInfo) throws BackendException {
		try {
			String registrationEntityId = this.configSource.getMobileAppInstanceId();

			// When deviceInfo carries no data, no request is sent, but the registration entity ID
			// has still been read.
			if (deviceInfo.hasAnyData()) {
				PushType2 pushProviderType = toPushProvider(deviceInfo.getPushType());
				OsType platform = toPlatform(deviceInfo.getOsType());

				backend.updateDeviceInfo(registrationEntityId, deviceInfo.getInterfaces(), deviceInfo.getPushToken(), pushProviderType, deviceInfo.getSdkVersion(), deviceInfo.getOsVersion(), deviceInfo.getVendor(), deviceInfo.getModel(), platform, deviceInfo.getSecurityCategory());
			}
		} catch (CoreException ex) {
			throw new BackendException(ex.getStatus(), ex);
		}
	}
}
