package it.drarivo.imageviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import app.viewer.ActionManager2;
import app.viewer.ViewerFrame;
import app.viewer.ViewerSettings;

/** Job 5: scripted actions from the start parameter, viewer:// and viewerscreen:// URLs and performMultipleActions run in order. */
class ScriptedActionsTest {

	@Test
	void actionsRunInOrderFromParameterUrlsAndCommandString() throws Exception {
		ImageViewer viewer = ViewerHarness.start(Map.of("execViewerActionOnStartup", "genericThumbSwitchToSeriesMode_||_genericThumbSwitchToImagesMode"));
		assertEquals(1, ViewerSettings.getInstance().viewerMode);
		ViewerFrame screen = viewer.getFocusedScreen();
		viewer.getViewerActions().handleUrl(screen, "viewer://genericThumbSwitchToSeriesMode", false);
		assertEquals(0, ViewerSettings.getInstance().viewerMode);
		viewer.getViewerActions().handleUrl(screen, "viewerscreen://genericThumbSwitchToImagesMode", false);
		assertEquals(1, ViewerSettings.getInstance().viewerMode);
		ActionManager2.performAction(viewer.getActionManager().getAction("performMultipleActions"), screen, "genericThumbSwitchToImagesMode,genericThumbSwitchToSeriesMode[]");
		assertEquals(0, ViewerSettings.getInstance().viewerMode);
	}
}
