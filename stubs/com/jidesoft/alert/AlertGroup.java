/* Stand-in for the commercial JIDE alert library (com.jidesoft.alert): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.alert;

import java.util.ArrayList;
import java.util.List;

/** Alerts of one group replace each other: adding an alert hides the others that are still showing. */
public class AlertGroup {
	private final List<Alert> alerts = new ArrayList<>();

	public void add(Alert alert) {
		for (Alert a : new ArrayList<>(alerts))
			if (a != alert && a.isPopupVisible())
				a.hidePopup();
		if (!alerts.contains(alert))
			alerts.add(alert);
	}

	public void remove(Alert alert) {
		alerts.remove(alert);
	}
}
