/*
 * Stock FlutterActivity host for the Flutter UI; it adds nothing.
 */
package com.solratia.velvovia;

import io.flutter.embedding.android.FlutterActivity;

public class MainActivity extends FlutterActivity {
}
