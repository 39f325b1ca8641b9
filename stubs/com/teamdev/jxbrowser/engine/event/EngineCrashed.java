/* Stand-in for the embedded-browser library: event of an engine crash (the Swing renderer has no separate process to crash). */
package com.teamdev.jxbrowser.engine.event;

public record EngineCrashed(int exitCode) {
}
