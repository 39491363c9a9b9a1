package app.launcher.ui;

import android.util.Log;

import com.renlelio.launcher.SampService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a downloaded response body to a file in the given directory.
 */
public class ApkDownloadCallback implements g.d_2<e.g0> {
    public final SampService service;
    public final File file;
    public final String fileName;
    public final String completionKey;

    public ApkDownloadCallback(SampService service, File file, String fileName, String completionKey) {
        this.service = service;
        this.file = file;
        this.fileName = fileName;
        this.completionKey = completionKey;
    }

    @Override
    public void a(g.b_2<e.g0> call, g.c0<e.g0> response) {
        // dest is file/fileName. It is deleted on every failure path, so a partial download is not
        // kept.
        File dest = new File(file, fileName);
        if (response.a() && response.a.d == 200) {
            e.g0 body = response.b;
            if (body != null) {
                try {
                    InputStream inputStream = body.k().m();
                    OutputStream outputStream = new FileOutputStream(dest);
                    // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                } catch (Exception e) {
                    Log.e("SAMP-Launcher", "IO error " + fileName);
                    dest.delete();
                    return;
                }

                // Completion is broadcast only after the file has been fully written and closed.
                SampService.broadcastImageResult(service, completionKey);
                return;
            }
        }

        // Unsuccessful, non-200 or empty responses also delete any existing file with that name.
        dest.delete();
    }

    @Override
    public void a(g.b_2<e.g0> call, Throwable t) {
        // A network failure removes any file left at the destination.
        Log.e("SAMP-Launcher", "Failure " + fileName);
        File dest = new File(file, fileName);
        dest.delete();
    }
}
