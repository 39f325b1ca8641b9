/*
 * Single-method hook returning a path for a record from base, relative and destination paths.
 */
package app.viewer;

public interface PathResolver {
  String resolvePath(DicomRecord rec, String basePath, String relativePath, String destPath);
}
