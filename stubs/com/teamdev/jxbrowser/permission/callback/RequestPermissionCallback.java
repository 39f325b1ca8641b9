/* Stand-in for the embedded-browser library: callback asked to grant a permission to a page. */
package com.teamdev.jxbrowser.permission.callback;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.permission.PermissionType;

public interface RequestPermissionCallback {
	void on(Params params, Action action);

	interface Params {
		Frame frame();

		String url();

		PermissionType permissionType();
	}

	interface Action {
		void grant();

		void deny();
	}
}
