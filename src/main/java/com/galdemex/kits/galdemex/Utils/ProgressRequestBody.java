package com.galdemex.kits.galdemex.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/** A file as a request body that reports to UploadCallbacks the percent sent. */
public class ProgressRequestBody extends RequestBody {
    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);
    }

    private final File file;
    private final UploadCallbacks listener;

    public ProgressRequestBody(File file, UploadCallbacks listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("image/*");
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = file.length(), sent = 0;
        byte[] buffer = new byte[2048];
        try (FileInputStream in = new FileInputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                sink.write(buffer, 0, n);
                sent += n;
                // This is the integer percent of the size read at the start, so a 5000-byte file
                // reports 40, 81, then 100. max(total, 1) keeps a zero size from dividing by zero,
                // and an empty file reports nothing.
                listener.onProgressUpdate((int) (100 * sent / Math.max(total, 1)));
            }
        }
    }
}
