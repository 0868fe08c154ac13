/*
 * Supplies the list of FileInfo entries and accepts a parsed FileConfig to apply; either call can
 * fail with CoreException.
 */
package com.telmerex.mobile.sdk.source;

import com.telmerex.mobile.sdk.model2.FileConfig;
import com.telmerex.mobile.sdk.model2.FileInfo;
import com.telmerex.mobile.sdk.model3.CoreException;

import java.util.List;

public interface FileInfoSource {

    List<FileInfo> getFileInfos() throws CoreException;

    void applyFileConfig(FileConfig fileConfig) throws CoreException;

}
