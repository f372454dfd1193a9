// Stand-in for the host platform's kd.bos.fileservice.FileService: blob storage (in memory here).
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    /** Stores the item's bytes and returns the path they are stored under. */
    String upload(FileItem item);

    /** Size in bytes of the file at path (or at the path= parameter of a download URL); 0 if absent. */
    long getFileSize(String path);

    /** The bytes at path (or at the path= parameter of a download URL); throws if absent. */
    InputStream getInputStream(String path);
}
