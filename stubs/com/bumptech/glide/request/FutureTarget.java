/* Part of the Glide replacement (see Glide.java): the pending result of a submitted request. */
package com.bumptech.glide.request;

import java.util.concurrent.Future;

public interface FutureTarget<R> extends Future<R> {
}
