package com.mivorio.dev391844.app447748;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Fetches a URL into a file over HTTP, reporting progress as it goes. */
final class FileFetcher {

    interface ProgressCallback {
        /** The expected size, or -1 when the server does not say. Called before any data. */
        void setTotalBytes(long totalBytes);

        /** How many bytes to fetch between two onProgress calls. */
        int getBufferSize();

        /** The bytes fetched so far; returning true stops the download. */
        boolean onProgress(long progressBytes);
    }

    private FileFetcher() {
    }

    /**
     * GETs fromUri and stores the body in file. A stop through onProgress returns normally; an HTTP
     * error or a refused content type throws. Either way nothing is left at file: the body goes to a
     * temporary file next to it, which is renamed only when the download is complete.
     */
    static void download(String fromUri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            callback.setTotalBytes(connection.getContentLength());
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long nextReport = callback.getBufferSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextReport) {
                        if (callback.onProgress(progressBytes)) return;
                        nextReport = progressBytes + callback.getBufferSize();
                    }
                }
                // A stop asked for while the last part arrived still discards the file.
                if (callback.onProgress(progressBytes)) return;
            } finally {
                out.close();
                in.close();
            }
            if (!partFile.renameTo(file)) throw new IOException("Unable to write " + file);
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) partFile.delete();
        }
    }
}
