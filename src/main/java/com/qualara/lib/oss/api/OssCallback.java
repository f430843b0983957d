/*
 * Upload progress callbacks, each given the file URL and upload URL; failure also carries the
 * exception.
 */
package com.qualara.lib.oss.api;

import com.qualara.lib.oss.exception.OssException;

public interface OssCallback {
    void onStart(String fileUrl, String uploadUrl);

    void onSuccess(String fileUrl, String uploadUrl);

    void onFailure(String fileUrl, String uploadUrl, OssException e);
}
