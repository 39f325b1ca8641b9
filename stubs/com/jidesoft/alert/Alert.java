/* Stand-in for the commercial JIDE alert library (com.jidesoft.alert): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.alert;

import com.jidesoft.popup.JidePopup;

/** A notice popup; showing, timeout and moving come from JidePopup. */
public class Alert extends JidePopup {
}
