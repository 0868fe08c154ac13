package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The one state behind the stand-in servers of {@link StubServer}: wallets and their file
 * definitions, prepared registration tokens, app instances with their device info, files, metadata
 * version and LC message log, reported operation results and the hotel's reservations. Every
 * request is checked against it and changes it; the fields read and written are those the SDK
 * (backend/BackendClient, callback/*) and the mobile-key module (TelmerexApiClient, NucApiClient)
 * send and read. A file that goes to deployed gets its content (keys, data) here, sent to the SDK's
 * reader-side file store as an SE operation (control/OperationDispatcher's LC_DEPLOY_2), and a
 * removed one is deleted there (LC_DELETE_2); the SDK's answers come back with the next
 * synchronisation.
 */
public final class StubState {
    /** Success below 30000, as the SDK and (29000 exactly) the mobile-key module read it. */
    public static final int OK = 29000;
    public static final int INVALID_REQUEST = 30001;
    public static final int UNKNOWN_REGISTRATION = 30002;
    public static final int UNKNOWN_INSTANCE = 30003;
    public static final int WRONG_TOKEN = 30004;
    public static final int UNKNOWN_FILE = 30005;
    public static final int WRONG_STATE = 30006;

    /** The "done" delay (ms) of an answer carrying SE operations: the SDK sends their results after it. */
    public static final int SE_RESULT_DELAY = 100;

    private static final Pattern CUSTOM_ID = Pattern.compile("^custom#(\\d+)-(.+)$");
    private final SecureRandom random = new SecureRandom();

    /** Basic-auth credentials; a null user switches the check off. */
    public volatile String backendUser;
    public volatile String backendPassword;
    public volatile String preauthUser;
    public volatile String preauthPassword;

    private final Map<Long, List<Definition>> wallets = new LinkedHashMap<>();
    private final Map<String, String> preparedTokens = new LinkedHashMap<>();
    private final Map<String, Instance> instances = new LinkedHashMap<>();
    private final Map<String, Reservation> reservations = new LinkedHashMap<>();
    public final List<JsonObject> operationResults = new ArrayList<>();
    private long lastOperationId;

    public static final class Definition {
        public final long projectId;
        public final String name;
        public final String displayName;

        Definition(long projectId, String name, String displayName) {
            this.projectId = projectId;
            this.name = name;
            this.displayName = displayName;
        }
    }

    /** A file of one instance: by definition (available, requestAdd) or by file id (deployed, ...). */
    public static final class FileEntry {
        public final Definition definition;
        public final long projectId;
        public final byte[] fileId;
        public String state;
        public long version;
        public String displayName;
        public String description;
        public JsonArray parameters;
        /** The content on the device, for a file deployed there. */
        public KeyFile keyFile;

        FileEntry(Definition definition, long projectId, byte[] fileId, String state) {
            this.definition = definition;
            this.projectId = projectId;
            this.fileId = fileId;
            this.state = state;
        }
    }

    /**
     * The content of a deployed key file, as filestore/StoredFile.fromJson reads it: the three keys
     * a door reader authenticates with (AuthChallenge: 0 RO, 1 RW, 2 WO), the reader's key for
     * encrypted data, which the file names only by its hash, the key derivation info and the data.
     */
    public static final class KeyFile {
        public final int fileType = 1;
        public final boolean ble;
        public final boolean hce;
        public final byte[] keyRO = new byte[16];
        public final byte[] keyRW = new byte[16];
        public final byte[] keyWO = new byte[16];
        public final byte[] keyE = new byte[16];
        public final byte[] keyDeriveInfo = new byte[4];
        /** Whole 16-byte pages, all of them file content (fileSize = data.length). */
        public final byte[] data = new byte[32];

        KeyFile(SecureRandom random, boolean ble, boolean hce) {
            this.ble = ble;
            this.hce = hce;
            for (byte[] b : new byte[][]{keyRO, keyRW, keyWO, keyE, keyDeriveInfo, data}) {
                random.nextBytes(b);
            }
        }

        /** How the file names a key (keyK2..Hash): the first 16 bytes of its SHA-256. */
        public static byte[] hash(byte[] key) {
            try {
                return java.util.Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An SE operation for the SDK's reader-side file store and, once it came back, the SDK's answer. */
    public static final class SeOperation {
        public final long id;
        public final FileEntry file;
        public final JsonObject request;
        public boolean sent;
        /** The seData the SDK returned for it (control/OperationDispatcher's JSON answer). */
        public String result;

        SeOperation(long id, FileEntry file, JsonObject request) {
            this.id = id;
            this.file = file;
            this.request = request;
        }
    }

    public static final class Instance {
        public final String id = UUID.randomUUID().toString();
        public final long mobileAppId;
        public final String publicRegistrationId;
        public final String confirmationMethod;
        /** What the device must send to Register: the prepared token or the confirmation code. */
        public final String expectedToken;
        public boolean registered;
        public String deviceId;
        public final JsonObject deviceInfo = new JsonObject();
        public final List<FileEntry> files = new ArrayList<>();
        public long metadataVersion = 1;
        public final List<JsonObject> lcMessages = new ArrayList<>();
        public JsonArray migrationInfos;
        public JsonArray seOperationResults;
        public final Map<Long, SeOperation> seOperations = new LinkedHashMap<>();

        Instance(long mobileAppId, String publicRegistrationId, String confirmationMethod, String expectedToken) {
            this.mobileAppId = mobileAppId;
            this.publicRegistrationId = publicRegistrationId;
            this.confirmationMethod = confirmationMethod;
            this.expectedToken = expectedToken;
        }

        /** The key the device was given: the last of its files that has content. */
        public FileEntry deployedKey() {
            FileEntry key = null;
            for (FileEntry f : files) {
                key = f.keyFile != null ? f : key;
            }
            return key;
        }
    }

    private static final class Reservation {
        final String lastName;
        final String room;
        final long projectId;

        Reservation(String lastName, String room, long projectId) {
            this.lastName = lastName;
            this.room = room;
            this.projectId = projectId;
        }
    }

    // ---- set-up ----

    public synchronized void addWallet(long mobileAppId) {
        wallets.putIfAbsent(mobileAppId, new ArrayList<>());
    }

    /** A file definition that instances of the wallet may request (offered as available). */
    public synchronized void addDefinition(long mobileAppId, long projectId, String name, String displayName) {
        addWallet(mobileAppId);
        wallets.get(mobileAppId).add(new Definition(projectId, name, displayName));
    }

    /** A hotel reservation; its key file belongs to the given LC project. */
    public synchronized void addReservation(String number, String lastName, String room, long projectId) {
        reservations.put(number, new Reservation(lastName, room, projectId));
    }

    // ---- views ----

    public synchronized Instance instance(String mobileAppInstanceId) {
        return instances.get(mobileAppInstanceId);
    }

    public synchronized List<Instance> instances() {
        return new ArrayList<>(instances.values());
    }

    /** The content of the deployed file with this name (for the stand-in reader), or null. */
    public synchronized KeyFile keyFile(long projectId, byte[] fileId) {
        for (Instance instance : instances.values()) {
            for (FileEntry f : instance.files) {
                if (f.keyFile != null && f.projectId == projectId && java.util.Arrays.equals(f.fileId, fileId)) {
                    return f.keyFile;
                }
            }
        }
        return null;
    }

    // ---- pre-registration ----

    synchronized JsonObject prepareCustomRegistration(JsonObject request) {
        String id = string(request, "publicRegistrationId");
        Matcher m = id == null ? null : CUSTOM_ID.matcher(id);
        if (m == null || !m.matches() || !wallets.containsKey(Long.parseLong(m.group(1)))) {
            return status(UNKNOWN_REGISTRATION, "unknown wallet or invalid publicRegistrationId");
        }
        String token = newToken();
        preparedTokens.put(id, token);
        JsonObject response = status(OK, "OK");
        response.addProperty("token", token);
        return response;
    }

    // ---- SDK backend ----

    /** Answers one SDK backend request; null for an endpoint the backend does not have. */
    synchronized JsonObject backend(String endpoint, JsonObject request) {
        switch (endpoint) {
            case "InitiateRegistration":
                return initiateRegistration(request);
            case "Register":
                return register(request);
            case "Unregister":
                return instanceFor(request, false) == null ? unknownInstance() : unregister(request);
            case "UpdateDeviceInfo":
                return updateDeviceInfo(request);
            case "RequestAddFile":
                return requestAddFile(request);
            case "RequestRemoveFile":
                return requestRemoveFile(request);
            case "SynchronizeNeonFiles":
                return synchronizeNeonFiles(request);
            case "SynchronizeLcMessages":
                return synchronizeLcMessages(request);
            case "LastOperationResult":
                operationResults.add(request);
                return status(OK, "OK");
            default:
                return null;
        }
    }

    private JsonObject initiateRegistration(JsonObject r) {
        String publicId = string(r, "publicRegistrationId");
        String method = string(r, "confirmationMethod");
        if (!r.has("mobileAppId") || publicId == null || method == null || !r.has("supportedRfInterfaces")
                || string(r, "sdkVersion") == null || !r.has("osType") || !r.has("securityCategory")) {
            return status(INVALID_REQUEST, "missing field");
        }
        long mobileAppId = r.get("mobileAppId").getAsLong();
        if (!wallets.containsKey(mobileAppId)) {
            return status(INVALID_REQUEST, "unknown mobileAppId");
        }
        Matcher m = CUSTOM_ID.matcher(publicId);
        if (m.matches() && Long.parseLong(m.group(1)) != mobileAppId) {
            return status(UNKNOWN_REGISTRATION, "publicRegistrationId of another wallet");
        }
        String expected;
        if (method.equals("NONE")) {
            // a registration without confirmation needs a pre-registration token
            expected = preparedTokens.remove(publicId);
            if (expected == null) {
                return status(UNKNOWN_REGISTRATION, "publicRegistrationId not prepared");
            }
        } else {
            // EMAIL or SMS: the code the user would receive (see Instance.expectedToken)
            expected = String.format("%06d", random.nextInt(1000000));
        }
        Instance instance = new Instance(mobileAppId, publicId, method, expected);
        for (String key : new String[]{"pushId", "pushType", "supportedRfInterfaces", "sdkVersion", "osType",
                "osVersion", "phoneVendor", "phoneModel", "securityCategory"}) {
            if (r.has(key)) {
                instance.deviceInfo.add(key, r.get(key));
            }
        }
        instances.put(instance.id, instance);
        JsonObject response = status(OK, "OK");
        response.addProperty("mobileAppInstanceId", instance.id);
        return response;
    }

    private JsonObject register(JsonObject r) {
        Instance instance = instanceFor(r, false);
        if (instance == null || instance.registered) {
            return unknownInstance();
        }
        if (!instance.expectedToken.equals(string(r, "token"))) {
            return status(WRONG_TOKEN, "wrong token");
        }
        instance.registered = true;
        instance.deviceId = newToken();
        for (Definition d : wallets.get(instance.mobileAppId)) {
            FileEntry entry = new FileEntry(d, d.projectId, null, "available");
            entry.displayName = d.displayName;
            change(instance, entry);
            instance.files.add(entry);
        }
        JsonObject response = status(OK, "OK");
        response.addProperty("deviceId", instance.deviceId);
        return response;
    }

    private JsonObject unregister(JsonObject r) {
        instances.remove(string(r, "mobileAppInstanceId"));
        return status(OK, "OK");
    }

    private JsonObject updateDeviceInfo(JsonObject r) {
        Instance instance = instanceFor(r, true);
        if (instance == null) {
            return unknownInstance();
        }
        for (Map.Entry<String, JsonElement> e : r.entrySet()) {
            if (!e.getKey().equals("mobileAppInstanceId") && !e.getValue().isJsonNull()) {
                instance.deviceInfo.add(e.getKey(), e.getValue());
            }
        }
        return status(OK, "OK");
    }

    private JsonObject requestAddFile(JsonObject r) {
        Instance instance = instanceFor(r, true);
        if (instance == null) {
            return unknownInstance();
        }
        JsonObject id = r.getAsJsonObject("fileDefinitionIdentifier");
        FileEntry entry = null;
        for (FileEntry f : instance.files) {
            if (f.definition != null && f.fileId == null && f.definition.projectId == id.get("projectId").getAsLong()
                    && f.definition.name.equals(string(id, "fileDefinitionName"))) {
                entry = f;
            }
        }
        if (entry == null) {
            return status(UNKNOWN_FILE, "unknown file definition");
        }
        if (!entry.state.equals("available") && !entry.state.equals("rejected")) {
            return status(WRONG_STATE, "file definition is " + entry.state);
        }
        entry.state = "requestAdd";
        entry.parameters = r.has("parameters") ? r.getAsJsonArray("parameters") : null;
        change(instance, entry);
        return status(OK, "OK");
    }

    private JsonObject requestRemoveFile(JsonObject r) {
        Instance instance = instanceFor(r, true);
        if (instance == null) {
            return unknownInstance();
        }
        FileEntry entry = fileByName(instance, r.getAsJsonObject("fileName"));
        if (entry == null) {
            return status(UNKNOWN_FILE, "unknown file");
        }
        if (!entry.state.equals("deployed")) {
            return status(WRONG_STATE, "file is " + entry.state);
        }
        entry.state = "requestRemove";
        change(instance, entry);
        return status(OK, "OK");
    }

    private JsonObject synchronizeNeonFiles(JsonObject r) {
        Instance instance = instanceFor(r, true);
        if (instance == null) {
            return unknownInstance();
        }
        if (r.has("migrationInfos")) {
            instance.migrationInfos = r.getAsJsonArray("migrationInfos");
        }
        if (r.has("seOperations")) {
            instance.seOperationResults = r.getAsJsonArray("seOperations");
            // the results of the operations of the last answer (adapter/SeCommandEncoder)
            for (JsonElement e : instance.seOperationResults) {
                SeOperation op = instance.seOperations.get(e.getAsJsonObject().get("operationId").getAsLong());
                if (op != null && op.sent) {
                    op.result = string(e.getAsJsonObject(), "seData");
                }
            }
        }
        // the backend carries out what was requested since the last synchronisation
        for (FileEntry f : new ArrayList<>(instance.files)) {
            if (f.state.equals("requestAdd")) {
                FileEntry file = new FileEntry(null, f.definition.projectId, newFileId(), "deployed");
                file.displayName = f.definition.displayName;
                file.parameters = f.parameters;
                deploy(instance, file);
                change(instance, file);
                instance.files.add(file);
                f.state = "available";
                change(instance, f);
            } else if (f.state.equals("requestRemove")) {
                f.state = "removed";
                delete(instance, f);
                change(instance, f);
            }
        }
        long known = r.get("metadataVersion").getAsLong();
        boolean force = r.has("forceSync") && r.get("forceSync").getAsBoolean();
        JsonArray files = new JsonArray();
        for (FileEntry f : instance.files) {
            if (force || f.version > known) {
                files.add(toJson(f));
            }
        }
        JsonArray operations = new JsonArray();
        for (SeOperation op : instance.seOperations.values()) {
            if (!op.sent) {
                op.sent = true;
                JsonObject o = new JsonObject();
                o.addProperty("seData", op.request.toString());
                o.addProperty("operationId", op.id);
                operations.add(o);
            }
        }
        JsonObject response = status(OK, "OK");
        // callback/SyncTask sends the operations' results only with a follow-up request
        response.addProperty("done", operations.size() == 0 ? 0 : SE_RESULT_DELAY);
        response.addProperty("metadataVersion", instance.metadataVersion);
        response.add("files", files);
        if (operations.size() > 0) {
            response.add("seOperations", operations);
        }
        return response;
    }

    private JsonObject synchronizeLcMessages(JsonObject r) {
        Instance instance = instanceFor(r, true);
        if (instance == null) {
            return unknownInstance();
        }
        for (JsonElement e : r.getAsJsonArray("lcMessages")) {
            instance.lcMessages.add(e.getAsJsonObject());
        }
        return status(OK, "OK");
    }

    // ---- hotel server ----

    /**
     * The guest's key request: the reservation must match, and the device must be registered under
     * "custom#&lt;wallet&gt;-&lt;AppDeviceUniqueId&gt;". The key file is deployed at the next
     * synchronisation's answer.
     */
    synchronized boolean requestKey(JsonObject r) {
        Reservation reservation = reservations.get(string(r, "ReservationNumber"));
        String deviceId = string(r, "AppDeviceUniqueId");
        if (reservation == null || deviceId == null || !reservation.lastName.equalsIgnoreCase(string(r, "LastName"))
                || !reservation.room.equals(string(r, "RoomNumber"))) {
            return false;
        }
        Instance device = null;
        for (Instance i : instances.values()) {
            Matcher m = CUSTOM_ID.matcher(i.publicRegistrationId);
            if (i.registered && m.matches() && m.group(2).equals(deviceId)) {
                device = i;
            }
        }
        if (device == null) {
            return false;
        }
        String name = "Room " + reservation.room;
        for (FileEntry f : device.files) {
            if (f.fileId != null && f.state.equals("deployed") && name.equals(f.displayName)) {
                return true;
            }
        }
        FileEntry key = new FileEntry(null, reservation.projectId, newFileId(), "deployed");
        key.displayName = name;
        key.description = "Reservation " + string(r, "ReservationNumber");
        deploy(device, key);
        change(device, key);
        device.files.add(key);
        return true;
    }

    // ---- helpers ----

    private Instance instanceFor(JsonObject r, boolean registered) {
        Instance instance = instances.get(string(r, "mobileAppInstanceId"));
        return instance == null || (registered && !instance.registered) ? null : instance;
    }

    private static FileEntry fileByName(Instance instance, JsonObject name) {
        byte[] fileId = Base64.getDecoder().decode(string(name, "fileId"));
        long projectId = name.get("projectId").getAsLong();
        for (FileEntry f : instance.files) {
            if (f.fileId != null && f.projectId == projectId && java.util.Arrays.equals(f.fileId, fileId)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Gives a file going to deployed its content and queues the LC_DEPLOY_2 operation that puts it
     * into the SDK's reader-side store (filecommand/DeployCommand: the file is its own main file).
     */
    private void deploy(Instance instance, FileEntry file) {
        JsonObject rf = instance.deviceInfo.getAsJsonObject("supportedRfInterfaces");
        KeyFile k = new KeyFile(random, rf == null || rf.get("ble").getAsBoolean(),
                rf == null || rf.get("hce").getAsBoolean());
        file.keyFile = k;
        JsonObject entry = new JsonObject();
        entry.add("fileName", fileName(file));
        entry.addProperty("fileSize", k.data.length);
        entry.addProperty("fileType", k.fileType);
        JsonObject interfaces = new JsonObject();
        interfaces.addProperty("ble", k.ble);
        interfaces.addProperty("hce", k.hce);
        entry.add("rfInterfaces", interfaces);
        entry.addProperty("keyK2ROHash", hex(KeyFile.hash(k.keyRO)));
        entry.addProperty("keyK2RWHash", hex(KeyFile.hash(k.keyRW)));
        entry.addProperty("keyK2WOHash", hex(KeyFile.hash(k.keyWO)));
        entry.addProperty("keyK2EHash", hex(KeyFile.hash(k.keyE)));
        entry.addProperty("keyDeriveInfo", hex(k.keyDeriveInfo));
        entry.addProperty("keyRO", hex(k.keyRO));
        entry.addProperty("keyRW", hex(k.keyRW));
        entry.addProperty("keyWO", hex(k.keyWO));
        entry.addProperty("data", hex(k.data));
        JsonArray fileList = new JsonArray();
        fileList.add(entry);
        queue(instance, file, "LC_DEPLOY_2", fileList);
    }

    /** Queues the LC_DELETE_2 operation (filecommand/FileDeleter) for a removed file that is on the device. */
    private void delete(Instance instance, FileEntry file) {
        if (file.keyFile != null) {
            JsonObject entry = new JsonObject();
            entry.add("fileName", fileName(file));
            JsonArray fileList = new JsonArray();
            fileList.add(entry);
            queue(instance, file, "LC_DELETE_2", fileList);
        }
    }

    /** An operation as control/OperationDispatcher takes it: caller LC, API version 3. */
    private void queue(Instance instance, FileEntry file, String operation, JsonArray fileList) {
        JsonObject request = new JsonObject();
        request.addProperty("operation", operation);
        request.addProperty("apiVersion", 3);
        request.addProperty("caller", "LC");
        request.add("mainFileName", fileName(file));
        request.add("fileList", fileList);
        SeOperation op = new SeOperation(++lastOperationId, file, request);
        instance.seOperations.put(op.id, op);
    }

    /** model/ShtFilename.fromJson's form. */
    private static JsonObject fileName(FileEntry f) {
        JsonObject name = new JsonObject();
        name.addProperty("projectId", f.projectId);
        name.addProperty("fileId", Base64.getEncoder().encodeToString(f.fileId));
        return name;
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    private static void change(Instance instance, FileEntry entry) {
        entry.version = ++instance.metadataVersion;
    }

    /** One entry of the files list, as json/DataPackage.fromJson reads it. */
    private static JsonObject toJson(FileEntry f) {
        JsonObject o = new JsonObject();
        o.addProperty("projectId", f.projectId);
        if (f.fileId != null) {
            o.addProperty("fileId", Base64.getEncoder().encodeToString(f.fileId));
        } else {
            o.addProperty("fileDefinitionName", f.definition.name);
        }
        o.addProperty("fileStateSdk", f.state);
        boolean meta = !f.state.equals("removed");
        o.addProperty("metaUpdate", meta);
        if (meta) {
            JsonArray values = new JsonArray();
            addMeta(values, "systemParamName", "displayName", f.displayName);
            addMeta(values, "systemParamName", "description", f.description);
            if (f.parameters != null) {
                for (JsonElement p : f.parameters) {
                    addMeta(values, "customParamName", string(p.getAsJsonObject(), "name"),
                            string(p.getAsJsonObject(), "value"));
                }
            }
            o.add("meta", values);
        }
        return o;
    }

    private static void addMeta(JsonArray values, String kind, String name, String value) {
        if (name != null && value != null) {
            JsonObject m = new JsonObject();
            m.addProperty(kind, name);
            m.addProperty("stringValue", value);
            values.add(m);
        }
    }

    private byte[] newFileId() {
        byte[] id = new byte[12];
        random.nextBytes(id);
        return id;
    }

    private String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String string(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject unknownInstance() {
        return status(UNKNOWN_INSTANCE, "unknown or unregistered mobileAppInstanceId");
    }

    private static JsonObject status(int code, String description) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("description", description);
        JsonObject response = new JsonObject();
        response.add("status", status);
        return response;
    }
}
