/* Stand-in for the embedded-browser library: engine options and their builder. */
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;

public record EngineOptions(RenderingMode renderingMode, Path userDataDir) {
	public static Builder newBuilder(RenderingMode renderingMode) {
		return new Builder(renderingMode);
	}

	public static final class Builder {
		private final RenderingMode renderingMode;
		private Path userDataDir;

		private Builder(RenderingMode renderingMode) {
			this.renderingMode = renderingMode;
		}

		public Builder userDataDir(Path dir) {
			userDataDir = dir;
			return this;
		}

		/** The Swing renderer is not the licensed engine, so no key applies to it. */
		public Builder licenseKey(String key) {
			return this;
		}

		/** Pages are shown without scripts or media capture, so there is no secure-context check. */
		public Builder treatInsecureOriginAsSecure(String... origins) {
			return this;
		}

		public EngineOptions build() {
			return new EngineOptions(renderingMode, userDataDir);
		}
	}
}
