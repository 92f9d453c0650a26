/*
 * Stand-in for the Flutter engine: no renderer and no Dart VM, only the [DartExecutor] whose
 * messenger carries the method channels.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    val dartExecutor = DartExecutor()
}
