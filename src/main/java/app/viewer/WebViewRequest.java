/*
 * Holds presentation options as a mutable bean: title, tooltip, icon name and size, tint, a
 * KeyBinding action, a BrowserBridge layout, and several display flags. It has no behaviour beyond
 * field accessors, and defaults come from the field declarations. visible and hidden start false,
 * the other flags start true, the icon size is 16 and the tint is null.
 */
package app.viewer;

import java.awt.Color;

public class WebViewRequest {

	private String title;
	private String tooltip;
	private String iconName;
	private KeyBinding	action;
	/**
	 * visible and hidden are separate fields; neither setter changes the other, so a caller must
	 * keep the two consistent.
	 */
	private boolean visible = false;
	private BrowserBridge layout;
	private boolean enabled = true;
	/**
	 * This field and closable have getters only, so every instance reports the declared default of
	 * true.
	 */
	private boolean selectable = true;
	private boolean closable = true;
	private boolean resizable = true;
	private boolean floatable = true;
	private boolean hidden = false;
	private boolean showText = true;
	/**
	 * The default is 16; setIconSize accepts any int without a range check.
	 */
	private int iconSize = 16;
	/**
	 * Null by default, so getTint returns null until setTint is called.
	 */
	private Color tint = null;
	
	public String getTitle() {
		return title;
	}

	public String getTooltip() {
		return tooltip;
	}

	public String getIconName() {
		return iconName;
	}

	public KeyBinding getAction() {
		return action;
	}

	public boolean isVisible() {
		return visible;
	}

	public BrowserBridge getLayout() {
		return layout;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isSelectable() {
		return selectable;
	}
	
	public boolean isClosable() {
		return closable;
	}
	
	public boolean isResizable() {
		return resizable;
	}
	
	public boolean isFloatable() {
		return floatable;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public boolean isShowText() {
		return showText;
	}

	public int getIconSize() {
		return iconSize;
	}

	public Color getTint() {
		return tint;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public void setAction(KeyBinding action) {
		this.action = action;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setLayout(BrowserBridge layout) {
		this.layout = layout;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	public void setFloatable(boolean floatable) {
		this.floatable = floatable;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setShowText(boolean showText) {
		this.showText = showText;
	}

	public void setIconSize(int iconSize) {
		this.iconSize = iconSize;
	}

	public void setTint(Color tint) {
		this.tint = tint;
	}
	
}
