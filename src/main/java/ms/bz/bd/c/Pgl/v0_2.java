/*
 * Extracts matching top-level assets to temporary files and returns their paths as a String array.
 * The argument is first normalised so that it starts with a fixed prefix, and each entry of the
 * asset root is then tested against it with endsWith. Copies go through a 256-byte buffer. Only
 * copies that wrote at least one byte are kept; the others are deleted in the finally block.
 */
package ms.bz.bd.c.Pgl;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

final class v0_2 extends pblz.pgla {
    public v0_2() {}

    // Copies each top-level asset whose name ends with the suffix to a temp file; returns the paths of non-empty copies.
    @Override
    public final Object b(long cookie, String argument, Object extra) throws IOException {
        Context context = pblw.b().a();
        AssetManager assets = context.getAssets();
        String suffix = argument;
        // An argument that already starts with the prefix is used as is; otherwise the prefix is
        // put in front once.
        if (!suffix.startsWith((String) com.volcengine.mobsecBiz.matrix.pgla.a(16777217, 0, 0L, "", new byte[]{}))) {
            suffix = (String) com.volcengine.mobsecBiz.matrix.pgla.a(16777217, 0, 0L, "", new byte[]{}) + suffix;
        }
        // Only the asset root is listed, so names inside subfolders are never matched.
        String[] children = assets.list("");
        ArrayList<String> resultPaths = new ArrayList<>();
        int index = 0;
        while (index < children.length) {
            if (children[index].endsWith(suffix)) {
                String assetName = children[index];
                // Created before the asset is opened; if this call throws, the IOException leaves
                // the method and no array is returned.
                File tempFile = File.createTempFile((String) com.volcengine.mobsecBiz.matrix.pgla.a(16777217, 0, 0L, "", new byte[]{}), "");
                String outputPath = tempFile.getAbsolutePath();
                InputStream input = null;
                FileOutputStream output = null;
                try {
                    // An open or read failure is caught below, so that asset is skipped and the
                    // loop continues with the next name.
                    input = assets.open(assetName);
                    output = new FileOutputStream(outputPath);
                    byte[] buffer = new byte[256];
                    long totalBytes = 0;
                    int read;
                    while ((read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                        totalBytes += read;
                    }
                    output.flush();
                    // A zero-length asset leaves no path, so the result can be shorter than the
                    // number of matches, or empty.
                    if (totalBytes > 0) {
                        resultPaths.add(outputPath);
                    }
                } catch (IOException ignored) {
                } finally {
                    pblo.a(input);
                    pblo.a(output);
                    // An empty or failed copy is not returned, so its temp file is removed.
                    if (!resultPaths.contains(outputPath)) tempFile.delete();
                }
            }
            index++;
        }
        return resultPaths.toArray(new String[0]);
    }
}
