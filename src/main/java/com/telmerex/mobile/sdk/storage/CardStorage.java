/*
 * Implements the secure element manager on top of RF, file-store and reader components that reset
 * builds and wires together. reset creates one state manager and one file store and gives both to
 * every collaborator that takes them, so they all share the same state. setState then initializes
 * that store for a security category and registers each stored file with the state manager. Most
 * calls delegate to the RF controller or the reader bridge and turn failures into a PluginFault.
 * reset has to run before any other method, because it is the only place the collaborator fields
 * are assigned.
 */
package com.telmerex.mobile.sdk.storage;

import android.content.Context;

import com.telmerex.mobile.sdk.filestore.FileFormatException;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.model.ReaderReport;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.plugin.PluginFault;
import com.telmerex.mobile.sdk.plugin.PowerLevel;
import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.config.PluginSettings;
import com.telmerex.mobile.sdk.config.ResultCode;
import com.telmerex.mobile.sdk.apdu.CommandHandler;
import com.telmerex.mobile.sdk.apdu.ReaderBridge;
import com.telmerex.mobile.sdk.apdu.ReaderEventForwarder;
import com.telmerex.mobile.sdk.control.OperationDispatcher;
import com.telmerex.mobile.sdk.control.RfController;
import com.telmerex.mobile.sdk.control.RfException;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.secureelement.CommandListener;
import com.telmerex.mobile.sdk.secureelement.SecureElementManager;
import com.telmerex.mobile.sdk.util.ByteUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Methods that call the RF controller inside a try catch RfException first, so its own error code
 * and detail reach the PluginFault. Any other exception in a try block becomes GENERAL_ERROR with
 * its localized message and the exception as cause.
 */
public class CardStorage implements SecureElementManager {
	private Context context;
	private CommandListener settings;
	/**
	 * Shared by the controller, the dispatcher, the command handler and the reader bridge. Each
	 * reset replaces it, so this class keeps no reference to entries registered before.
	 */
	private RfStateManager cardRepository;
	/**
	 * Also replaced on each reset, so setState must run again afterwards for the new store to be
	 * initialized and its files registered.
	 */
	private FileObjectManager sessionStore;
	private ReaderBridge connector;
	private CommandHandler syncer;
	private ReaderEventForwarder transport;
	private OperationDispatcher cardLoader;
	private RfController cardOperations;

	/**
	 * Only keeps the context and the listener. Until reset runs, every collaborator is null, so
	 * calls made earlier fail; inside a try block that failure surfaces as a GENERAL_ERROR
	 * PluginFault.
	 */
	public CardStorage(Context context, CommandListener config) {
		this.context = context;
		this.settings = config;
	}

	// Registers every stored file with the state manager.
	private void refreshCards() throws FileFormatException {
		// Each listed file is added with all three flags false. configure, by contrast, passes the
		// caller's flags on to addFile.
		for (ShtFilename sht : this.sessionStore.listFiles()) {
			this.cardRepository.addEntry(sht, false, false, false);
		}
	}

	@Override
	public void reset() throws PluginFault {
		try {
			this.cardRepository = new RfStateManager();
			this.sessionStore = new FileObjectManager(this.context);
			this.connector = new ReaderBridge(this.context);
			// The transport needs the connector, so the connector has to be built first. The
			// connector then receives the transport in setup below, which links the two in both
			// directions.
			this.transport = new ReaderEventForwarder(this.settings, this.connector);
			this.cardOperations = new RfController(this.sessionStore, this.transport, this.cardRepository);
			this.cardLoader = new OperationDispatcher(this.sessionStore, this.cardRepository);
			this.syncer = new CommandHandler(this.connector, this.sessionStore, this.settings, this.cardRepository);
			// The command handler is reset before setup hands it to the bridge, so the bridge
			// starts with a handler that has already been reset.
			this.syncer.reset();
			this.connector.setup(this.transport, this.syncer, this.cardRepository);
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public void setState(PluginSecurityCategory state) throws PluginFault {
		try {
			// The store is initialized for the given category before refreshCards lists it, so the
			// files registered are the ones in the store just initialized.
			this.sessionStore.init(state);
			this.refreshCards();
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public void release() {
		// There is no try block here, and release declares no checked exception, so any failure
		// from startInterfaces propagates unchecked instead of as a PluginFault.
		this.connector.startInterfaces();
	}

	@Override
	public ArrayList listEntries() throws PluginFault {
		try {
			return this.cardOperations.listFiles();
		} catch (RfException e) {
			throw new PluginFault(ByteUtils.describeError(e.getErrorCode(), e.getDetail()), e);
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public void configure(ShtFilename file, boolean createBeforeUse, boolean createAlways, boolean createNew) throws PluginFault {
		try {
			this.cardOperations.addFile(file, createBeforeUse, createAlways, createNew);
		} catch (RfException e) {
			throw new PluginFault(ByteUtils.describeError(e.getErrorCode(), e.getDetail()), e);
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public PluginSettings getStatus(ShtFilename reference) throws PluginFault {
		try {
			return this.cardOperations.getEntry(reference);
		} catch (RfException e) {
			throw new PluginFault(ByteUtils.describeError(e.getErrorCode(), e.getDetail()), e);
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public void writeData(byte[] data) {
		// The array reference goes straight to the controller. Nothing is copied or checked at
		// this level, and failures are not wrapped.
		this.cardOperations.setPrimaryBuffer(data);
	}

	@Override
	public void writeResponse(byte[] data) {
		// Same as writeData, but it fills the controller's secondary buffer.
		this.cardOperations.setSecondaryBuffer(data);
	}

	@Override
	public boolean closeChannel(long fileSerial, AddressingMode2 addressingMode, PluginInterfaceSource interfaceSource) throws PluginFault {
		try {
			return this.cardOperations.deactivateInterface(fileSerial, addressingMode, interfaceSource);
		} catch (RfException e) {
			throw new PluginFault(ByteUtils.describeError(e.getErrorCode(), e.getDetail()), e);
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public boolean openChannel(long fileSerial, AddressingMode2 addressingMode, PluginInterfaceSource interfaceSource) throws PluginFault {
		try {
			return this.cardOperations.activateInterface(fileSerial, addressingMode, interfaceSource);
		} catch (RfException e) {
			throw new PluginFault(ByteUtils.describeError(e.getErrorCode(), e.getDetail()), e);
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public boolean isBusy() throws PluginFault {
		try {
			// Returns the controller's isReady result unchanged.
			return this.cardOperations.isReady();
		} catch (RfException e) {
			throw new PluginFault(ByteUtils.describeError(e.getErrorCode(), e.getDetail()), e);
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public boolean hasPending(PluginInterfaceSource interfaceSource) {
		// Not wrapped: an exception from the controller reaches the caller as it is.
		return this.cardOperations.isInterfaceReady(interfaceSource);
	}

	@Override
	public void activate() throws PluginFault {
		try {
			// The work is delegated to the controller's shutdown; an RfException raised there
			// keeps its own code in the fault.
			this.cardOperations.shutdown();
		} catch (RfException e) {
			throw new PluginFault(ByteUtils.describeError(e.getErrorCode(), e.getDetail()), e);
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public void sendFrame(byte[] data, MessageMode messageMode, PluginInterfaceSource interfaceSource) throws PluginFault {
		try {
			this.cardOperations.transmit(data, messageMode, interfaceSource);
		} catch (RfException e) {
			throw new PluginFault(ByteUtils.describeError(e.getErrorCode(), e.getDetail()), e);
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public void sendTimed(byte[] data, long timeout, PluginInterfaceSource interfaceSource) throws PluginFault {
		try {
			this.cardOperations.writeData(data, timeout, interfaceSource);
		} catch (RfException e) {
			throw new PluginFault(ByteUtils.describeError(e.getErrorCode(), e.getDetail()), e);
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public void setLevel(ReaderReport readerReport, int powerLevel) throws PluginFault {
		try {
			// The reader report and the integer power level are passed through unchanged.
			this.cardOperations.connectReader(readerReport, powerLevel);
		} catch (RfException e) {
			throw new PluginFault(ByteUtils.describeError(e.getErrorCode(), e.getDetail()), e);
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public String readProperty(String property) throws PluginFault {
		try {
			// The request is parsed, dispatched with the shared store and state manager, and the
			// dispatcher's result is serialized back to a string. A malformed string or a failed
			// dispatch is reported as GENERAL_ERROR.
			JSONObject object = ByteUtils.parseJson(property);
			return ByteUtils.toJsonString(this.cardLoader.dispatch(object));
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public void initialize() throws PluginFault {
		try {
			// Only the file store is cleared here. Entries already registered with the state
			// manager are not touched by this method.
			this.sessionStore.dropAllTables();
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public boolean setRssi(int rssiThreshold) throws PluginFault {
		try {
			// The bridge's boolean result is returned as is. There is no RfException branch, so
			// every failure maps to GENERAL_ERROR.
			return this.connector.setRssi(rssiThreshold);
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public int getRssi() throws PluginFault {
		try {
			return this.connector.getRssi();
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public boolean setPowerLevel(PowerLevel level) throws PluginFault {
		try {
			// Like setRssi, this delegates directly to the reader bridge and wraps any exception
			// as GENERAL_ERROR.
			return this.connector.setPowerLevel(level);
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public PowerLevel getPowerLevel() throws PluginFault {
		try {
			return this.connector.getPowerLevel();
		} catch (Exception e) {
			throw new PluginFault(ByteUtils.describeError(ResultCode.GENERAL_ERROR, e.getLocalizedMessage(), e));
		}
	}
}
