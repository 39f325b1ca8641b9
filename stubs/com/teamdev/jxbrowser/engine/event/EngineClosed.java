/* Stand-in for the embedded-browser library: event fired when the engine is closed. */
package com.teamdev.jxbrowser.engine.event;

public record EngineClosed() {
}
