/* Stand-in for Flutter's MessageCodec: no messages are encoded here, so it is only a type. */
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
