/*
 * Wraps constructors of Android surface types and java.nio file-system exceptions in static
 * methods, each returning a fresh instance; two further methods do nothing.
 */
package androidx.tracing;

import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;

/** Static factories for platform types, plus two empty methods. */
public final class TraceApiHelper {
  public static SurfaceControl.Transaction createTransaction() {
    return new SurfaceControl.Transaction();
  }

  public static SurfaceSyncGroup createSurfaceSyncGroup(String name) {
    return new SurfaceSyncGroup(name);
  }

  /**
   * Returns the exception without throwing it, so the caller chooses whether and where to throw.
   */
  public static FileSystemException createFileSystemException(String file) {
    return new FileSystemException(file);
  }

  public static FileSystemLoopException createFileSystemLoopException(String file) {
    return new FileSystemLoopException(file);
  }

  public static void noOp() {}

  public static void noOpSecond() {}
}
