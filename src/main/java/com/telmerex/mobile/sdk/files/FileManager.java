package com.telmerex.mobile.sdk.files;

import com.telmerex.mobile.sdk.convert.NeonFileConverter;
import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.device.DefaultMode;
import com.telmerex.mobile.sdk.json.DataPackage;
import com.telmerex.mobile.sdk.json.FileMetadata;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.model2.FileDefinitionIdentifier;
import com.telmerex.mobile.sdk.model2.FileName;
import com.telmerex.mobile.sdk.model2.FileState;
import com.telmerex.mobile.sdk.model2.SdkFile;
import com.telmerex.mobile.sdk.model2.SdkFileException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The FileManager manages a list of all files in the memory.
 *
 * <b>Manages the file lifecycle</b><br>
 * Commands on a file are only executed if the lifecycle state of the file allows them.
 * <b>Persistence</b><br>
 * Files are read from, written to and erased from a store.
 */
public class FileManager {

    private final Object lock;
    private ArrayList<SdkFile> files;
    private final Callback store;

    /**
     * Constructs the file manager with a file store
     *
     * @param store file store
     */
    public FileManager(Callback store) {
        this.store = store;
        this.files = new ArrayList<>();
        this.lock = new Object();
    }

    /**
     * Reset file manager functionality
     */
    private void clearFiles() {
        synchronized (lock) {
            files.clear();
        }
    }

    /**
     * Writes every file that reports a pending change to the store; the first write error is
     * thrown after all files have been tried.
     */
    private void persistChanged() throws CoreException {
        // Only files for which consumeDirty() returns true are written. A failing write is skipped
        // so the remaining files are still written.
        CoreException failure = null;
        for (SdkFile f : files) {
            if (f.consumeDirty()) {
                try {
                    store.setFileState(f);
                } catch (CoreException e) {
                    if (failure == null) failure = e;
                }
            }
        }
        if (failure != null) throw failure;
    }

    /*
    Helper Methods
     */

    /**
     * Returns the stored file that equals the given file
     *
     * @param file given file
     * @return stored file
     * @throws FileException file not found or error while looking it up
     */
    private SdkFile findFile(SdkFile file) throws FileException {
        try {
            // Lookup uses equals, so the caller may pass any equal object; the stored instance is
            // returned.
            int idx = files.indexOf(file);
            if (idx != -1) {
                return files.get(idx);
            }
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.FILE_NOT_FOUND, "File not found " + file);
            throw new FileException(status);
        } catch (IndexOutOfBoundsException e) {
            // Index errors are reported as GENERAL_ERROR rather than FILE_NOT_FOUND.
            SdkStatus2 status = ErrorFactory.createError(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new FileException(status);
        }
    }

    /**
     * Checks, if the file lifecycle status is allowed:
     * {@link FileState#deployed} or {@link FileState#request_remove}
     *
     * @param file file which should be checked
     * @throws FileException file in wrong state
     */
    private void requireRemovableState(SdkFile file) throws FileException {
        if (file.getStatus() == FileState.deployed) {
            return;
        }
        if (file.getStatus() == FileState.request_remove) {
            return;
        }
        SdkStatus2 status = ErrorFactory.createError(ErrorCode.WRONG_FILE_STATE, "Wrong state " + file.getStatus());
        throw new FileException(status);
    }

    /**
     * Checks, if the file lifecycle status is allowed:
     * {@link FileState#deployed}, {@link FileState#deploy_in_progress} or {@link FileState#request_remove}
     *
     * @param file file which should be checked
     * @throws FileException file in wrong state
     */
    private void requireActiveState(SdkFile file) throws FileException {
        if (file.getStatus() == FileState.deployed) {
            return;
        }
        if (file.getStatus() == FileState.deploy_in_progress) {
            return;
        }
        if (file.getStatus() == FileState.request_remove) {
            return;
        }
        SdkStatus2 status = ErrorFactory.createError(ErrorCode.WRONG_FILE_STATE, "Wrong state " + file.getStatus());
        throw new FileException(status);
    }

    /**
     * Loads all files from the store.
     */
    public void loadFiles() throws FileException {
        try {
            // The in-memory list is replaced as a whole by the store's list; nothing held before
            // is merged.
            synchronized (lock) {
                files = store.getStoredFiles();
            }
        } catch (CoreException e) {
            // Only the error code of the store failure is passed on.
            throw new FileException(e.getErrorCode());
        }
    }

    /*
    Reset
     */

    /**
     * Clears all files held in memory
     */
    public void reset() {
        // Only the memory list is cleared; the store keeps its files.
        clearFiles();
    }

    /**
     * Clears the protection of the given file
     *
     * @param file file to refresh
     */
    public void refreshFile(SdkFile file) throws FileException {
        // Acts on the given object directly, without lookup or persistence.
        file.clearProtection();
    }

    /*
    File state changes
     */

    /**
     * Checks the file state, sets the read protection of the corresponding stored {@link SdkFile}
     * and persists it.
     *
     * @param file The {@link SdkFile} object used to find the stored file
     * @throws FileException When different exceptions occur in the called methods
     */
    public void deployFile(SdkFile file) throws FileException {
        synchronized (lock) {
            try {
                requireRemovableState(file);
                SdkFile internalFile = findFile(file);
                internalFile.setReadProtected(true);
                // The flag is set on the stored file first, so the following write picks it up along
                // with any other pending changes.
                persistChanged();
                // The explicit save happens only in auto-save mode, after the changed files have been
                // written.
                if (store.isRegistered()) {
                    store.storeFile(internalFile);
                }
            } catch (CoreException e) {
                throw new FileException(e.getErrorCode());
            }
        }
    }

    /**
     * Clears the read protection of the corresponding stored {@link SdkFile} and persists it.
     * The file state is only checked if <code>activated</code> is <code>false</code>.
     *
     * @param file      The {@link SdkFile} object used to find the stored file
     * @param activated <code>true</code> to skip the file state check
     * @throws FileException FileException Manage file exception
     */
    public void setFileActivated(SdkFile file, boolean activated) throws FileException {
        synchronized (lock) {
            try {
                // With activated set to true the state check is skipped and protection is cleared in
                // any state.
                if (!activated) requireActiveState(file);

                // Find the stored file, clear its read protection and persist it
                SdkFile internalFile = findFile(file);
                internalFile.setReadProtected(false);
                persistChanged();

                if (store.isRegistered()) {
                    store.storeFile(internalFile);
                }
            } catch (CoreException e) {
                throw new FileException(e.getErrorCode());
            }
        }
    }

    /**
     * Finds the corresponding {@link SdkFile}, marks its SE data as missing and updates it in the store.
     *
     * @param file {@link SdkFile} object used to find the stored file
     * @throws FileException FileException Manage file exception
     */
    public void requestRemove(SdkFile file) throws FileException {
        synchronized (lock) {
            try {
                // No state check is made here; the stored file is updated in the store directly.
                SdkFile internalFile = findFile(file);
                internalFile.setMissingSeData(true);
                store.storeFile(internalFile);
            } catch (CoreException e) {
                throw new FileException(e.getErrorCode());
            }
        }
    }

    /**
     * Checks if a protection bit is set. Checks the write protection for {@link
     * DefaultMode#GLOBAL_DEFAULT} or the delete protection for {@link DefaultMode#PROJECT_DEFAULT}.
     *
     * @param file The file object to check
     * @param mode The requested default mode
     * @return write protection or delete protection dependent to mode
     * @throws FileException FileException Manage file exception
     */
    public boolean isDefaultMode(SdkFile file, DefaultMode mode) throws FileException {
        SdkFile internalFile;
        synchronized (lock) {
            internalFile = findFile(file);
        }
        // GLOBAL_DEFAULT maps to write protection and PROJECT_DEFAULT to delete protection; any
        // other mode is a WRONG_PARAMETER error.
        switch (mode) {
            case GLOBAL_DEFAULT:
                return internalFile.isWriteProtected();
            case PROJECT_DEFAULT:
                return internalFile.isDeleteProtected();
            default: {
                SdkStatus2 status = ErrorFactory.createError(ErrorCode.WRONG_PARAMETER, "File state mode unknown");
                throw new FileException(status);
            }
        }
    }

    /**
     * Updates a {@link SdkFile} to set or unset the write protection for {@link
     * DefaultMode#GLOBAL_DEFAULT} or the delete protection for {@link DefaultMode#PROJECT_DEFAULT}.
     *
     * @param file       The file object to update
     * @param mode       The requested default mode
     * @param setDefault <code>true</code> to set a protection <code>false</code> to unset a
     *                   protection
     * @throws FileException FileException Manage file exception
     */
    public void updateDefaultMode(SdkFile file, DefaultMode mode, boolean setDefault) throws FileException {
        synchronized (lock) {
            // This checks the state of the object passed in, not of the stored file.
            requireRemovableState(file);

            if (setDefault) {
                // Set the mode on the file and remove it from the other files
                switch (mode) {
                    case GLOBAL_DEFAULT:
                        // remove default mode of all files
                        for (SdkFile seFile : files) {
                            if (seFile.equals(file)) {
                                seFile.setWriteProtected(true);
                            } else if (seFile.isWriteProtected()) {
                                seFile.setWriteProtected(false);
                            }
                        }
                        break;
                    case PROJECT_DEFAULT:
                        // remove default mode of all files with the same file number
                        for (SdkFile seFile : files) {
                            if (seFile.equals(file)) {
                                seFile.setDeleteProtected(true);
                            } else if (seFile.getFileNumber() == file.getFileNumber()) {
                                seFile.setDeleteProtected(false);
                            }
                        }
                        break;
                }
            } else {
                // Remove the mode from this file only
                SdkFile f = findFile(file);
                switch (mode) {
                    case GLOBAL_DEFAULT:
                        f.setWriteProtected(false);
                        break;
                    case PROJECT_DEFAULT:
                        f.setDeleteProtected(false);
                        break;
                }
            }
            // Only files whose consumeDirty reports a change are written, inside the lock.
            try {
                persistChanged();
            } catch (CoreException e) {
                throw new FileException(e.getErrorCode());
            }
        }
    }

    public void addFile(DataPackage dataPackage) throws FileException {
        synchronized (lock) {
            try {
                SdkFile file = SdkFile.fromDataPackage(dataPackage);
                // The stored instance is used from here on when the file is already known, so
                // updates land on the list element and not on the freshly built object.
                SdkFile sdkFile = !files.contains(file) ? file
                        : findFile(file);

                // File is not in list
                if (!files.contains(file)) {
                    // A new file goes to the store before it is added to memory; if the store call
                    // throws, the list is left unchanged.
                    store.storeFile(file);
                    files.add(file);

                    // A newly added file must be saved, so set the changed flag
                    file.setChanged(true);
                } else {
                    // file is in list
                    sdkFile.update(file);
                }

                switch (sdkFile.getStatus()) {
                    case deployed:
                        if (sdkFile.isMissingSeData()) {
                            sdkFile.setMissingSeData(false);
                        }
                        break;
                    case remove_in_progress:
                        store.resetFileStates(sdkFile);
                        if (sdkFile.isReadProtected()) {
                            store.deactivateFile(sdkFile, true);
                        }
                        break;
                    case removed: {
                        if (sdkFile.isReadProtected()) {
                            store.deactivateFile(sdkFile, true);
                        }
                        store.removeFile(sdkFile);
                        // This looks up the incoming object, which equals the stored one, so the
                        // stored entry is the one removed from memory after it is erased from the
                        // store.
                        int idx = files.indexOf(file);
                        files.remove(idx);
                    }
                    break;
                }

                // A removed file is no longer in memory, so it is not written back with
                // updateFile.
                if (sdkFile.getStatus() != FileState.removed) {
                    // Update the file in storage if it changed in memory
                    if (sdkFile.isChanged()) store.storeFile(sdkFile);
                }

                // Write metadata of a changed file
                if (sdkFile.isChanged()) {
                    // The flag is cleared before the metadata write, so a failing write still
                    // leaves the file marked unchanged.
                    sdkFile.setChanged(false);
                    store.notifyFileChanged(sdkFile);
                }
            } catch (SdkFileException e) {
                throw new FileException(e.getErrorCode());
            } catch (CoreException e) {
                throw new FileException(e.getErrorCode());
            }
        }
    }

    public List<FileMetadata> getFileDescriptors() throws FileException {
        try {
            ArrayList<FileMetadata> fileDescriptions = new ArrayList<>();
            synchronized (lock) {
                for (SdkFile file : files) {
                    // Null entries and files without metadata are skipped rather than failing the
                    // whole list.
                    if (file == null) {
                        continue;
                    }

                    FileMetadata descriptor = SdkFile.toFileMetadata(file);
                    if (descriptor == null) {
                        continue;
                    }
                    fileDescriptions.add(descriptor);
                }
            }
            return fileDescriptions;
        } catch (SdkFileException e) {
            throw new FileException(e.getErrorCode());
        }
    }

    /**
     * Returns the list of all {@link SdkFile}s that are valid and whose SE data is not missing.
     *
     * @return The list of all valid {@link SdkFile} objects
     */
    public List<SdkFile> getActiveFiles() throws FileException {
        synchronized (lock) {
            ArrayList<SdkFile> list = new ArrayList<>(files.size());
            for (SdkFile fileInfo : files) {
                // Files that are invalid or lack SE data are left out; the returned list is new,
                // so changes to it do not touch the manager.
                if (fileInfo.isFileValid()) {
                    if (fileInfo.isMissingSeData()) continue;
                    list.add(fileInfo);
                }
            }
            return list;
        }
    }

    /**
     * Returns all files available in the store, converted for the caller. The list may include
     * files that are deleted.
     *
     * @return The list of all converted files
     */
    public List getAllFileInfos() throws FileException {
        synchronized (lock) {
            try {
                // Reads from the store rather than the memory list, so the result can hold files
                // not currently in memory.
                List<SdkFile> fileInfos = store.getStoredFiles();
                List results = new ArrayList<>(fileInfos.size());
                for (SdkFile fileInfo : fileInfos) {
                    results.add(NeonFileConverter.toNeonFile(fileInfo));
                }
                return results;
            } catch (CoreException e) {
                throw new FileException(e.getErrorCode());
            }
        }
    }

    /**
     * Returns all files available in the store with a given state, converted for the caller. The
     * list may include files that are deleted.
     *
     * @param state The file state corresponding to {@link FileState}
     * @return The list of all converted files with the given state
     */
    public List getFilesByState(FileState state) throws FileException {
        synchronized (lock) {
            try {
                List<SdkFile> fileInfos = store.getStoredFiles();
                List results = new ArrayList<>(fileInfos.size());
                for (SdkFile fileInfo : fileInfos) {
                    // Status is compared by identity; files in any other state are skipped.
                    if (fileInfo.getStatus() != state) continue;
                    results.add(NeonFileConverter.toNeonFile(fileInfo));
                }
                return results;
            } catch (CoreException e) {
                throw new FileException(e.getErrorCode());
            }
        }
    }

    public List<SdkFile> getFileCopies() {
        // The list is new, but it holds the same SdkFile objects as the manager.
        synchronized (lock) {
            return new ArrayList<>(files);
        }
    }

    /**
     * Returns the {@link SdkFile} corresponding to the {@link FileDefinitionIdentifier}.
     *
     * @param identifier The identifier to search for.
     * @return The {@link SdkFile} with the given identifier.
     * @throws FileException If the file is not found.
     */
    public SdkFile findFileByDefinition(FileDefinitionIdentifier identifier) throws FileException {
        synchronized (lock) {
            for (SdkFile file : files) {
                FileDefinitionIdentifier fileIdentifier = file.getFileDefinitionId();
                // Files without a definition identifier are skipped. The first file matching both
                // project id and definition name is returned.
                if (fileIdentifier == null) continue;
                if (identifier.getProjectId() != fileIdentifier.getProjectId()) continue;
                if (!identifier.getFileDefinitionName().equals(fileIdentifier.getFileDefinitionName())) {
                    continue;
                }
                return file;
            }

            SdkStatus2 status = ErrorFactory.createError(ErrorCode.FILE_NOT_FOUND, "File for file definition identifier " + identifier + " not found.");
            throw new FileException(status);
        }
    }

    public SdkFile findFileByName(FileName identifier) throws FileException {
        synchronized (lock) {
            for (SdkFile file : files) {
                FileName fileIdentifier = file.getFileId();
                if (fileIdentifier == null) continue;
                if (identifier.getProjectId() != fileIdentifier.getProjectId()) continue;
                // File ids are compared by content, element by element, so distinct arrays with
                // equal bytes match.
                if (!Arrays.equals(identifier.getFileId(), fileIdentifier.getFileId())) continue;
                return file;
            }

            SdkStatus2 status = ErrorFactory.createError(ErrorCode.FILE_NOT_FOUND, "File for file name " + identifier + " not found.");
            throw new FileException(status);
        }
    }

    /**
     * Returns the {@link SdkFile} corresponding to the {@link ShtFilename}.
     *
     * @param filename The filename to search for.
     * @return The {@link SdkFile} with the given filename.
     * @throws FileException If the file is not found.
     */
    public SdkFile findFileByFilename(ShtFilename filename) throws FileException {
        synchronized (lock) {
            for (SdkFile file : files) {
                if (!file.hasFileId()) continue;
                FileName fileId = file.getFileId();
                // A file that reports an id but returns none ends the whole search with
                // FILE_NOT_FOUND, even if a later file would match.
                if (fileId == null) throw new FileException(ErrorFactory.createError(ErrorCode.FILE_NOT_FOUND, "File not found"));
                if (filename.getProjectId() != fileId.getProjectId()) continue;
                if (!Arrays.equals(filename.getFileId(), fileId.getFileId())) continue;
                return file;
            }

            SdkStatus2 status = ErrorFactory.createError(ErrorCode.FILE_NOT_FOUND, "File for filename " + filename + " not found.");
            throw new FileException(status);
        }
    }
}
