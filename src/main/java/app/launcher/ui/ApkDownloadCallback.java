/*
 * Saves a downloaded response body as fileName inside the directory given as file, then reports
 * completion by passing completionKey to SampService.broadcastImageResult. Any outcome other than
 * a fully written 200 response deletes the destination file, so no partial file is left and no
 * completion is broadcast. These outcomes are an error status, a null body, an I/O exception or a
 * network failure.
 */
package app.launcher.ui;

import android.util.Log;

import com.renlelio.launcher.SampService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Writes a downloaded response body to a file in the given directory.
 */
public class ApkDownloadCallback implements Callback<ResponseBody> {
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
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // The destination is built up front because every failure path below deletes it.
        File dest = new File(file, fileName);
        if (response.isSuccessful() && response.raw().code() == 200) {
            ResponseBody body = response.body();
            if (body != null) {
                try (InputStream inputStream = body.source().inputStream();
                     OutputStream outputStream = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[4096];
                    int count;
                    // Copies in chunks of up to 4096 bytes until read returns -1 at the end of the
                    // stream.
                    while ((count = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                } catch (Exception e) {
                    Log.e("SAMP-Launcher", "IO error " + fileName);
                    // A copy that fails midway removes the partial file and returns before the
                    // broadcast.
                    dest.delete();
                    return;
                }

                SampService.broadcastImageResult(service, completionKey);
                return;
            }
        }

        dest.delete();
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        Log.e("SAMP-Launcher", "Failure " + fileName);
        File dest = new File(file, fileName);
        dest.delete();
    }
}
