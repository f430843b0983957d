/*
 * Turns a stack report into an uploaded zip archive: the JSON variant first writes the text into a
 * timestamped evilStack_ file under the app's external files directory, the file-path variant uses
 * an existing file, and both zip it into that directory and hand the archive to the shared
 * uploader as a private APM upload. When the upload finishes, with success or failure, the source
 * file and the archive are both deleted and the listener is told the result.
 */
package com.qualara.lib.apm.upload;

import com.qualara.lib.apm.APMMgr;
import com.qualara.lib.oss.api.OssCallback;
import com.qualara.lib.oss.api.OssReqBean;
import com.qualara.lib.oss.api.OssUtils;
import com.qualara.lib.oss.exception.OssException;
import com.dalvenix.core.log.L;
import com.dalvenix.core.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class EvilStackUpload {
    private String TAG = getClass().getName();
    /**
     * Set lazily by either handle method before it zips, since the archive path is built from this
     * directory.
     */
    private File cacheFile;

    public void handleEvilStack(JSONObject jsonObject, final UploadListener listener) {
        if (cacheFile == null) {
            cacheFile = APMMgr.getsApmOptions().getContext().getExternalFilesDir(null);
        }
        // The millisecond timestamp in the name keeps reports written at different times apart.
        File file = new File(cacheFile, "evilStack_" + System.currentTimeMillis() + ".txt");
        writeEvilFile(file, jsonObject.toString());
        File zipFile = zipFile(file);
        uploadFile(file.getAbsolutePath(), zipFile.getAbsolutePath(), listener);
    }

    public void handleFlutterEvilStack(String filePath, final UploadListener listener) {
        if (cacheFile == null) {
            cacheFile = APMMgr.getsApmOptions().getContext().getExternalFilesDir(null);
        }
        // The archive still lands in the cache directory, whatever folder the source file is in,
        // and the caller's file is deleted after the upload.
        File file = new File(filePath);
        File zipFile = zipFile(file);
        uploadFile(file.getAbsolutePath(), zipFile.getAbsolutePath(), listener);
    }

    /**
     * Deletes every file in the cache directory whose name contains evilStack_, which covers both
     * the text reports and their zip archives.
     */
    private void ensureClearEvilFile() {
        File[] files = cacheFile.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().contains("evilStack_")) {
                file.delete();
            }
        }
    }

    private File zipFile(File file) {
        String filePath = file.getAbsolutePath();
        // file name without extension, keeping the leading "/"
        String folderName = filePath.substring(filePath.lastIndexOf("/"), filePath.lastIndexOf("."));
        // The name must contain a dot after its last slash, or substring throws. For
        // /x/evilStack_5.txt the name is /evilStack_5, and File resolves it under cacheFile,
        // giving evilStack_5.zip there.
        File zipFile = new File(cacheFile, folderName + ".zip");
        zipFile(file, zipFile);
        return zipFile;
    }

    private void zipFile(File resFile, File zipFile) {

        if (resFile == null || !resFile.exists()) {
            return;
        }

        if (!zipFile.exists()) {
            zipFile.delete();
        }
        FileUtils.ensureFileExists(zipFile.getAbsolutePath());

        ZipOutputStream zipout = null;
        FileInputStream is = null;
        ZipEntry zipEntry = null;
        int readLength = 0; // 每次读取的字节长度
        byte[] buffer = new byte[1024]; // 每次读取出来的数据
        try {
            zipout = new ZipOutputStream(new FileOutputStream(zipFile));

            zipEntry = new ZipEntry(resFile.getName()); // 压缩包内只使用文件名
            zipout.putNextEntry(zipEntry);
            is = new FileInputStream(resFile);

            // Copies in 1 KB chunks until read signals end of file.
            while ((readLength = is.read(buffer)) > 0) {
                zipout.write(buffer, 0, readLength);
            }

            // Closing here finishes the entry and writes the zip directory; the second close in
            // the finally block then has no further effect.
            is.close();
            zipout.closeEntry();
            zipout.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            zipFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
            // A broken archive is removed, so its upload fails instead of sending it.
            zipFile.delete();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (zipout != null) {
                    zipout.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues the archive with the shared uploader and returns at once; the result comes back
     * through the callback. Only the archive is uploaded; filePath is kept so the source can be
     * deleted afterwards.
     */
    private void uploadFile(final String filePath, final String zipFile, final UploadListener listener) {
        try {
            OssReqBean bean = new OssReqBean();
            OssUtils ossUtils = OssUtils.getInstance();
            ossUtils.uploadFile(bean.setFilePath(zipFile).setApmReq(true).setCallback(new OssCallback() {
                @Override
                public void onStart(String fileUrl, String uploadUrl) {
                    L.info(TAG, "uploadEvilFile onStart, s: " + fileUrl + ", s1:" + uploadUrl);
                }

                @Override
                public void onSuccess(String fileUrl, String uploadUrl) {
                    L.info(TAG, "uploadEvilFile onSuccess, s: " + fileUrl + ", s1:" + uploadUrl);
                    FileUtils.removeFile(filePath);
                    FileUtils.removeFile(zipFile);
                    listener.onSuccess(fileUrl);
                }

                @Override
                public void onFailure(String fileUrl, String uploadUrl, OssException e) {
                    L.info(TAG, "uploadEvilFile fail : " + e.toString());
                    FileUtils.removeFile(filePath);
                    FileUtils.removeFile(zipFile);
                    // A failed upload also reports through onSuccess, with an empty string instead
                    // of a URL, so listeners tell failure apart by the empty value.
                    listener.onSuccess("");
                }
            }).setPrivate(true));

        } catch (OssException e) {
            // If the request cannot be queued, only this log is written: the listener is not
            // called and neither file is deleted.
            e.printStackTrace();
            L.error(TAG, "uploadEvilFile OssException, e: " + e.toString());
        }
    }

    /**
     * Writes msg as the whole file content using the platform default charset; a write error is
     * only printed, and the file is returned either way.
     */
    private File writeEvilFile(File evilFile, String msg) {
        FileUtils.ensureFileExists(evilFile.getAbsolutePath());
        BufferedWriter bufferedWriter = null;
        try {
            FileWriter fw = new FileWriter(evilFile.getAbsolutePath());
            bufferedWriter = new BufferedWriter(fw);
            bufferedWriter.write(msg);
            bufferedWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return evilFile;
    }

    /**
     * Receives the uploaded file's URL, or an empty string when the upload failed.
     */
    public interface UploadListener {
        void onSuccess(String url);
    }

}
