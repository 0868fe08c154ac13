/*
 * Contract for a record store rooted in a folder under an Android Context. In FileStorage,
 * initialize sets the root path that listing, reading and deleting FileId records then use.
 */
package com.telmerex.mobile.sdk.storage2;

import android.content.Context;

import com.telmerex.mobile.sdk.model3.FileId;

import java.util.List;

public interface Storage {

	void initialize(String storageRootPath, Context context) throws StorageException;

	List<String> listFiles()  throws StorageException;

	byte[] readRecord(FileId fileId) throws StorageException;

	void deleteRecord(FileId fileId) throws StorageException;

}
