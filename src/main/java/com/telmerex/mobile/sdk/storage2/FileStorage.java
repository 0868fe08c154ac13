package com.telmerex.mobile.sdk.storage2;

import android.content.Context;

import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.core.EncodingException;
import com.telmerex.mobile.sdk.model3.ConfigParseException;
import com.telmerex.mobile.sdk.model3.FileId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class to handle file storage
 */
public class FileStorage implements Storage {

    /**
     * Set by initialize to the app files directory plus the given folder. Every other method
     * resolves its paths under it.
     */
    private String rootPath;

    /**
     * Method to initialize file system
     *
     * @throws StorageException
     */
    @Override
    public void initialize(String folder, Context context) throws StorageException {
        // Get root path of filesystem
        rootPath = context.getFilesDir() + "/" + folder;
        // Check if all folders are available
        createFolder(rootPath);
    }

    /**
     * Method to list all files in root
     *
     * @return List<String>
     */
    @Override
    public List<String> listFiles() throws StorageException {
        // Load files and folders
        String[] fileArray = listFolder(rootPath);
        // Check if folder is empty
        if (fileArray == null) {
            // File.list returns null when the listing fails. That case is reported as an empty
            // folder rather than an error.
            return new ArrayList<>(0);
        }
        List<String> fileList = new ArrayList<>(fileArray.length);
        for (String file : fileArray) {
            fileList.add(file);
        }
        return fileList;
    }

    /**
     * Method to read record
     *
     * @param fileId
     * @return byte[]
     * @throws StorageException
     */
    @Override
    public byte[] readRecord(FileId fileId) throws StorageException {
        try {
            // A record's file name is the encoded bytes of its FileId. deleteRecord resolves the
            // same name, so both must keep the same encoding.
            String recordId = ByteUtils.toHex(fileId.toBytes());
            return readFile(rootPath, recordId);
        } catch (ConfigParseException | EncodingException e) {
            // Conversion errors from the FileId are rewrapped so callers see only
            // StorageException.
            throw new StorageException(e);
        }
    }

    /**
     * Delete a file in root folder
     *
     * @param fileId
     * @throws StorageException
     */
    @Override
    public void deleteRecord(FileId fileId) throws StorageException {
        try {
            String recordId = ByteUtils.toHex(fileId.toBytes());
            deleteFile(rootPath, recordId);
        } catch (ConfigParseException | EncodingException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Read complete folder
     *
     * @param folder
     * @return String[]
     * @throws StorageException
     */
    private String[] listFolder(String folder) throws StorageException {
        try {
            File fileDirectory = new File(folder);
            // Check if folder
            if (!fileDirectory.isDirectory()) {
                // Thrown inside the try, so it reaches callers wrapped in StorageException like
                // any other failure here.
                throw new DataException("Unable to inventory folder");
            }
            return fileDirectory.list();
        } catch (Exception e) {
            throw new StorageException(e);
        }
    }

    /**
     * Read file from folder
     *
     * @param path
     * @param fileId
     * @return data
     * @throws StorageException
     */
    private byte[] readFile(String path, String fileId) throws StorageException {
        FileInputStream fileInputStream = null;
        String fullPath = path + "/" + fileId;
        try {
            // Open input stream
            fileInputStream = new FileInputStream(fullPath);
            // Get length of buffer
            int size = fileInputStream.available();
            byte[] data = new byte[size];
            // Read complete data
            int bytes = fileInputStream.read(data, 0, size);
            // Shrink data size
            return Arrays.copyOf(data, bytes);
        } catch (FileNotFoundException e) {
            throw new StorageException("Unable to open file on filesystem", e);
        } catch (IOException e) {
            throw new StorageException("Unable to read file on filesystem", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    throw new StorageException("Unable to close file on filesystem", e);
                }
            }
        }
    }

    /**
     * Delete wrapper
     *
     * @param path
     * @param fileId
     * @throws StorageException
     */
    private void deleteFile(String path, String fileId) throws StorageException {
        try {
            String fullPath = path + "/" + fileId;
            File file = new File(fullPath);
            // Check if file exists
            if (!file.exists()) {
                // A missing file is an error, not a silent success.
                throw new StorageException("File not found");
            }
            // Check if file is a directory
            if (file.isDirectory()) {
                throw new StorageException("File is a directory");
            }
            file.delete();
        } catch (NullPointerException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Create sub-folder, only if it does not exists. Raise an exception if could not be created
     *
     * @param folder
     * @throws StorageException
     */
    private void createFolder(String folder) throws StorageException {
        // An existing directory is accepted as it is. A plain file with the same name fails even
        // when mkdirs was not needed.
        File fileDirectory = new File(folder);
        if (!fileDirectory.exists()) {
            // mkdirs also creates any missing parent folders.
            boolean result = fileDirectory.mkdirs();
            if (!result) {
                throw new StorageException("Error while creating folder on filesystem");
            }
        }
        if (!fileDirectory.isDirectory()) {
            throw new StorageException("Folder name already taken by a file");
        }
    }

}
