/*
 * Wires a Bluetooth reader plugin into the PluginManager interface by building its parts in
 * initialize: a Session, a ReaderConfig, a TransportController, a ReaderFacade, a CommandProcessor
 * and two dispatchers. These parts share one Session. Most calls go straight to the
 * CommandDispatcher; getSetting goes to the OperationDispatcher. Each wrapped call turns a
 * ServiceException into a PluginException that keeps the service's code and detail, and turns any
 * other exception into GENERAL_ERROR. initialize must run before any other call, because until
 * then every field it sets is null.
 */
package com.telmerex.mobile.sdk.bleplugin;

import android.content.Context;

import com.telmerex.mobile.sdk.pluginerror.PluginException;
import com.telmerex.mobile.sdk.operation.CommandDispatcher;
import com.telmerex.mobile.sdk.operation.OperationDispatcher;
import com.telmerex.mobile.sdk.operation.ServiceException;
import com.telmerex.mobile.sdk.operation.Session;
import com.telmerex.mobile.sdk.reader.CommandProcessor;
import com.telmerex.mobile.sdk.reader.ReaderFacade;
import com.telmerex.mobile.sdk.reader.TransportController;
import com.telmerex.mobile.sdk.storage.ReaderConfig;
import com.telmerex.mobile.sdk.storage.StorageException;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.plugintypes.AddressingMode;
import com.telmerex.mobile.sdk.plugintypes.FileBinding;
import com.telmerex.mobile.sdk.plugintypes.MessageKind;
import com.telmerex.mobile.sdk.plugintypes.PluginErrorCode;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;
import com.telmerex.mobile.sdk.pluginevent.PluginEventListener;
import com.telmerex.mobile.sdk.pluginevent.PluginManager;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every field but context and callback stays null until initialize succeeds, so other methods need
 * initialize first.
 */
public class BlePlugin implements PluginManager {
	private Context context;
	/**
	 * The single Session passed to the CommandProcessor, the TransportController handlers and both
	 * dispatchers, so they all see the same bindings.
	 */
	private Session session;
	/**
	 * Created with only the context; its handlers are set later in initialize, once the facade and
	 * processor exist.
	 */
	private TransportController transportController;
	private ReaderFacade readerFacade;
	private CommandProcessor commandProcessor;
	private ReaderConfig readerConfig;
	/**
	 * Given to the ReaderFacade and the CommandProcessor; this class never calls it itself.
	 */
	private PluginEventListener callback;
	/**
	 * The target of every PluginManager call here except getSetting.
	 */
	private CommandDispatcher commandDispatcher;
	private OperationDispatcher operationDispatcher;

	/**
	 * Only stores the two references; no component is built and nothing is read until initialize.
	 */
	public BlePlugin(Context context, PluginEventListener eventCallback) {
		this.context = context;
		this.callback = eventCallback;
	}

	@Override
	public void initialize() throws PluginException {
		try {
			// Each call makes a new Session, so a second initialize builds a fresh set of
			// components and reassigns every field.
			session = new Session();
			// Queues must exist before stored files are added as bindings below.
			session.initQueues();

			// Built from the context; the stored file list, the CommandProcessor and both
			// dispatchers all read from it.
			readerConfig = new ReaderConfig(context);
			// The reader config must be initialised before loadStoredFiles reads it.
			readerConfig.init();
			// Created before the stored files load, but it has no handlers until setHandlers runs
			// further down.
			transportController = new TransportController(context);

			// Runs before the processor and dispatchers are built, so they start with the stored
			// bindings in session.
			loadStoredFiles();


			readerFacade = new ReaderFacade(callback, transportController);
			commandProcessor = new CommandProcessor( transportController, readerConfig, callback, session);
			// init runs before setHandlers, so the processor is set up before the transport can
			// hand anything to it.
			commandProcessor.init();
			// Handlers can only be set once readerFacade and commandProcessor exist.
			transportController.setHandlers( readerFacade, commandProcessor, session);

			// Needs readerFacade, so it can only be built after the facade.
			commandDispatcher = new CommandDispatcher(readerConfig, readerFacade, session);
			operationDispatcher = new OperationDispatcher(readerConfig, session);
		} catch (Exception ex) {
			// Any failure in this sequence, StorageException included, becomes a GENERAL_ERROR;
			// partly built fields stay assigned.
			var errorMessage = ByteEncoder.buildError(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex);

			// Here ex only feeds the message text; this PluginException gets no cause, unlike in
			// the ServiceException branches.
			throw new PluginException(errorMessage);
		}
	}

	@Override
	public void shutdown() throws PluginException {
		transportController.start();
	}

	@Override
	public ArrayList<FileId> getFiles() throws PluginException {
		try {
			// Service failures keep their own code and detail and are chained as the cause;
			// anything else becomes GENERAL_ERROR.
			return commandDispatcher.getFiles();
		} catch (ServiceException ex) {
			// For example, a ServiceException from getFiles yields a message built from its own
			// getErrorCode and getErrorDetail rather than GENERAL_ERROR.
			var errorMessage = ByteEncoder.buildServiceError(ex.getErrorCode(), ex.getErrorDetail());

			throw new PluginException(errorMessage, ex);
		} catch (Exception ex) {
			var errorMessage = ByteEncoder.buildError(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex);

			throw new PluginException(errorMessage);
		}
	}

	@Override
	public void updateFileState(FileId fileId, boolean isConfig, boolean isDelete, boolean forceUpdate) throws PluginException {
		try {
			// The three flags are passed through unchanged; this method neither checks them nor
			// checks how they combine.
			commandDispatcher.updateFileState(fileId, isConfig, isDelete, forceUpdate);

		} catch (ServiceException ex) {
			var errorMessage = ByteEncoder.buildServiceError(ex.getErrorCode(), ex.getErrorDetail());

			throw new PluginException(errorMessage, ex);
		} catch (Exception ex) {
			var errorMessage = ByteEncoder.buildError(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex);

			throw new PluginException(errorMessage);
		}
	}

	@Override
	public FileBinding getFileInfo(FileId fileId) throws PluginException {
		try {
			// The FileBinding is returned just as the dispatcher gives it; no lookup or copy
			// happens here.
			return commandDispatcher.getFileInfo(fileId);
		} catch (ServiceException ex) {
			var errorMessage = ByteEncoder.buildServiceError(ex.getErrorCode(), ex.getErrorDetail());

			throw new PluginException(errorMessage, ex);
		} catch (Exception ex) {
			var errorMessage = ByteEncoder.buildError(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex);

			throw new PluginException(errorMessage);
		}
	}

	@Override
	public boolean activateInterface(long projectId, AddressingMode addressingMode, PluginInterfaceSource source) throws PluginException {
		try {
			// Maps to the dispatcher's activatePlugin, and its boolean comes back unchanged.
			return commandDispatcher.activatePlugin(projectId, addressingMode, source);
		} catch (ServiceException ex) {
			var errorMessage = ByteEncoder.buildServiceError(ex.getErrorCode(), ex.getErrorDetail());

			throw new PluginException(errorMessage, ex);
		} catch (Exception ex) {
			var errorMessage = ByteEncoder.buildError(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex);

			throw new PluginException(errorMessage);
		}
	}

	@Override
	public boolean deactivateInterface(long projectId, AddressingMode addressingMode, PluginInterfaceSource source) throws PluginException {
		try {
			// Maps to deactivatePlugin and follows the same error mapping as activateInterface.
			return commandDispatcher.deactivatePlugin(projectId, addressingMode, source);
		} catch (ServiceException ex) {
			var errorMessage = ByteEncoder.buildServiceError(ex.getErrorCode(), ex.getErrorDetail());

			throw new PluginException(errorMessage, ex);
		} catch (Exception ex) {
			var errorMessage = ByteEncoder.buildError(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex);

			throw new PluginException(errorMessage);
		}
	}

	@Override
	public boolean checkInterface(long projectId, AddressingMode addressingMode, PluginInterfaceSource source) throws PluginException {
		try {
			// Maps to checkPlugin, and its boolean comes back unchanged.
			return commandDispatcher.checkPlugin(projectId, addressingMode, source);
		} catch (ServiceException ex) {
			var errorMessage = ByteEncoder.buildServiceError(ex.getErrorCode(), ex.getErrorDetail());

			throw new PluginException(errorMessage, ex);
		} catch (Exception ex) {
			var errorMessage = ByteEncoder.buildError(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex);

			throw new PluginException(errorMessage);
		}
	}

	@Override
	public boolean isInterfaceActive(PluginInterfaceSource source) throws PluginException {
		// Not wrapped: any exception from the dispatcher reaches the caller unchanged.
		return commandDispatcher.isInterfaceActive(source);
	}

	@Override
	public void setConfig(Map<String, String> config) throws PluginException {
		try {
			// The map is passed on as given; no keys or values are checked here.
			commandDispatcher.setConfig(config);
		} catch (ServiceException ex) {
			var errorMessage = ByteEncoder.buildServiceError(ex.getErrorCode(), ex.getErrorDetail());

			throw new PluginException(errorMessage, ex);
		} catch (Exception ex) {
			var errorMessage = ByteEncoder.buildError(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex);

			throw new PluginException(errorMessage);
		}
	}

	@Override
	public Map<String, String> getSettingMap(String key) throws PluginException {
		try {
			// The key goes to the dispatcher unchanged, and the map it returns comes back as is.
			return commandDispatcher.getSettingMap(key);
		} catch (ServiceException ex) {
			var errorMessage = ByteEncoder.buildServiceError(ex.getErrorCode(), ex.getErrorDetail());

			throw new PluginException(errorMessage, ex);
		} catch (Exception ex) {
			var errorMessage = ByteEncoder.buildError(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex);

			throw new PluginException(errorMessage);
		}
	}

	@Override
	public void release() throws PluginException {
		try {
			// release stops the command dispatcher; the other components are not touched here.
			commandDispatcher.shutdown();
		} catch (ServiceException ex) {
			var errorMessage = ByteEncoder.buildServiceError(ex.getErrorCode(), ex.getErrorDetail());

			throw new PluginException(errorMessage, ex);
		} catch (Exception ex) {
			var errorMessage = ByteEncoder.buildError(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex);

			throw new PluginException(errorMessage);
		}
	}

	@Override
	public void sendMessage(byte[] message, MessageKind kind, PluginInterfaceSource source) throws PluginException {
		try {
			// The byte array and kind are handed over as given; no length or null check happens
			// here.
			commandDispatcher.sendMessage(message, kind, source);
		} catch (ServiceException ex) {
			var errorMessage = ByteEncoder.buildServiceError(ex.getErrorCode(), ex.getErrorDetail());

			throw new PluginException(errorMessage, ex);
		} catch (Exception ex) {
			var errorMessage = ByteEncoder.buildError(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex);

			throw new PluginException(errorMessage);
		}
	}

	@Override
	public void sendMessageToFile(byte[] message, long fileId, PluginInterfaceSource source) throws PluginException {
		try {
			// Takes the file as a plain long rather than a FileId, and passes it to the dispatcher
			// unchanged.
			commandDispatcher.sendMessageToFile(message, fileId, source);
		} catch (ServiceException ex) {
			var errorMessage = ByteEncoder.buildServiceError(ex.getErrorCode(), ex.getErrorDetail());

			throw new PluginException(errorMessage, ex);
		} catch (Exception ex) {
			var errorMessage = ByteEncoder.buildError(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex);

			throw new PluginException(errorMessage);
		}
	}

	@Override
	public String getSetting(String jsonRequest) throws PluginException {
		try {
			// Unlike the other calls, this one goes through the OperationDispatcher; a malformed
			// request or any dispatch failure is reported as GENERAL_ERROR.
			final JSONObject json = ByteEncoder.parseJson(jsonRequest);
			// The result of dispatch goes back through ByteEncoder, so the caller gets JSON text,
			// not the object.
			return ByteEncoder.toJsonString(operationDispatcher.dispatch(json));
		} catch (Exception ex) {
			// There is no ServiceException branch here, so a service failure loses its own code
			// and is reported as GENERAL_ERROR.
			var errorMessage = ByteEncoder.buildError(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex);

			throw new PluginException(errorMessage);
		}
	}

	private void loadStoredFiles() throws StorageException {
		// A StorageException here leaves initialize through its catch block; by then the session
		// and its queues already exist.
		var fileIds = readerConfig.getFiles();

		// An empty list adds no bindings, and the session then starts with only its initialised
		// queues.
		for (FileId fileId : fileIds) {
			// Restored files are added with all three flags false.
			session.addBinding(fileId, false, false, false);
		}
	}
}
