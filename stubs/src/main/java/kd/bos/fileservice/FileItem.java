// Stand-in for the host platform's kd.bos.fileservice.FileItem: a file to upload (name, wanted path, content).
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private final String fileName;
    private final String path;
    private final InputStream in;

    public FileItem(String fileName, String path, InputStream in) {
        this.fileName = fileName;
        this.path = path;
        this.in = in;
    }

    String fileName() {
        return fileName;
    }

    String path() {
        return path;
    }

    InputStream in() {
        return in;
    }
}
