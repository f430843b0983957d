/*
 * Contract for the uploader: configure it once with init, then submit upload requests.
 */
package com.qualara.lib.oss.api;

import com.qualara.lib.oss.exception.OssException;

public interface IOssInterface {
    void init(OssConfig mConfig);

    void uploadFile(OssReqBean bean) throws OssException;
}
