/*
 * Wraps a raw byte array as request parameters. encode returns a NetworkParams whose body is the
 * given bytes and whose other settings are forwarded to the NetworkParams passed at construction.
 * Because that object is returned as FileParams, NetworkParams is a FileParams, so the result can
 * go to code expecting file parameters. Forwarding happens on each getter call, so later changes
 * to the wrapped parameters show through.
 */
package com.dalvenix.core.data.parser;

import com.android.volley.Request;
import com.dalvenix.core.data.transporter.param.FileParams;
import com.dalvenix.core.data.transporter.param.NetworkParams;

import java.util.Map;

public class FileParamsBytesParser<Rsp> extends Parser<FileParams, byte[]> {

    /**
     * Template for every setting except the body; each object encode returns reads it live and
     * never copies it.
     */
    private NetworkParams<Rsp> mNetworkParams;

    public FileParamsBytesParser(NetworkParams<Rsp> networkParams) {
        mNetworkParams = networkParams;
    }

    @Override
    public byte[] decode(FileParams fileParams) {
        return null;
    }

    @Override
    public FileParams encode(final byte[] bytes) {
        return new NetworkParams<Rsp>() {
            @Override
            public long getCacheExpireTimeMillis() {
                return mNetworkParams.getCacheExpireTimeMillis();
            }

            @Override
            public long getCacheRefreshTimeMillis() {
                return mNetworkParams.getCacheRefreshTimeMillis();
            }

            @Override
            public int getTimeout() {
                return mNetworkParams.getTimeout();
            }

            @Override
            public int getMaxRetryTimes() {
                return mNetworkParams.getMaxRetryTimes();
            }

            @Override
            public int getBackoffMultiplier() {
                return mNetworkParams.getBackoffMultiplier();
            }

            @Override
            public String getUrl() {
                return mNetworkParams.getUrl();
            }

            @Override
            public Map<String, String> getHeaders() {
                return mNetworkParams.getHeaders();
            }

            // Taken from the array rather than the template so it matches getBody; a null array
            // makes this throw NullPointerException, while getBody just returns null.
            @Override
            public int getBodySize() {
                return bytes.length;
            }

            @Override
            public String getToken() {
                return mNetworkParams.getToken();
            }

            @Override
            public String getBodyContentType() {
                return mNetworkParams.getBodyContentType();
            }

            @Override
            public Map<String, String> getParams() {
                return mNetworkParams.getParams();
            }

            // Returns the very array passed to encode, so later writes to that array change the
            // body.
            @Override
            public byte[] getBody() {
                return bytes;
            }

            @Override
            public Request.Priority getPriority() {
                return mNetworkParams.getPriority();
            }

            @Override
            public int getMethod() {
                return mNetworkParams.getMethod();
            }

            @Override
            public String getCacheKey() {
                return mNetworkParams.getCacheKey();
            }

			@Override
			public boolean testDataEnabled() {
				return mNetworkParams.testDataEnabled();
			}

			@Override
			public String testDataFolderPath() {
				return mNetworkParams.testDataFolderPath();
			}

			@Override
			public String testDataFileName() {
				return mNetworkParams.testDataFileName();
			}

			@Override
			public Class<? extends Rsp> getResponseType() {

				return mNetworkParams.getResponseType();
			}

			@Override
			public boolean shouldUseCustomCache() {
				return mNetworkParams.shouldUseCustomCache();
			}
        };
    }
}
