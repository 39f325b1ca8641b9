package app.viewer;

import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.swing.Searchable;
import com.jidesoft.swing.TristateCheckBox;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.widgets.PaddedTableCellRenderer;
import it.drarivo.imageviewer.widgets.WaitLayerUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.LayerUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.AbstractDocument;
import javax.swing.text.JTextComponent;

import sun.swing.table.DefaultTableCellHeaderRenderer;

/**
 * Graphic utilities class.
 */
public class SwingUtils {

	/**
	 * All size tables are indexed by sizeIndex or fontSizeIndex, so every table must keep the same
	 * length of 6 and any index set must stay in 0..5, or the getters throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int[] iconSizes = new int[] {10, 10, 15, 20, 24, 28};

	public static final int[] buttonSizesSmall = new int[] {18, 18, 22, 26, 32, 38};

	public static final int[] buttonSizes = new int[] {20, 24, 30, 36, 44, 52};

	public static final int[] toolbarSizes = new int[] {24, 32, 40, 48, 64, 80};

	public static final int[] largeIconSizes = new int[] {48, 64, 80, 96, 96, 128};

	/**
	 * Indexed by fontSizeIndex; index 1, the default, gives 11, matching the size of the initial
	 * defaultFont.
	 */
	public static final int[] fontSizes = new int[] {10, 11, 14, 18, 24, 32};

	public static final int[] iconPaddings = new int[] {16, 18, 22, 28, 36, 44};

	public static final int[] tabHeights = new int[] {46, 48, 50, 52, 54, 58};

	/**
	 * Serialises SVG icon creation; loadSvgIcon and createSvgIcon both take it, and the lock is
	 * reentrant so the nested call does not block.
	 */
	public static final Object lock = new Object();

	/**
	 * Set of shortcut keys.
	 */
	public static final HashSet<KeyStroke> shortcutKeys = new HashSet<>();
	static {
		// Each entry combines the extended mask with the old mask for the same modifier, so the
		// stored KeyStroke matches whatever form getKeyStroke normalises to. Entries with modifier
		// 0 match only the unmodified key.
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_H, KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, 0));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_COPY, 0));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_PASTE, 0));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_CUT, 0));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK));
		shortcutKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
	}
	/**
	 * Replaced, not mutated, when the font size index changes, so components that already hold the
	 * old instance keep it.
	 */
	public static Font defaultFont = new Font("Tahoma", Font.PLAIN, 11);

	private static int sizeIndex = 1;

	private static int fontSizeIndex = 1;

	/**
	 * GraphicsConfiguration to use for rendering, when fixed.
	 */
	private static GraphicsConfiguration fixedConfiguration = null;


	/**
	 * Get the index of the current size.
	 *
	 * @return The index.
	 */
	public static int getSizeIndex() {
		return sizeIndex;
	}

	/**
	 * Get the index of the current font size.
	 *
	 * @return The index.
	 */
	public static int getFontSizeIndex() {
		return fontSizeIndex;
	}

	/**
	 * Set the index of the current size.
	 *
	 * @param sizeIndex The size index.
	 */
	public static void setSizeIndex(int sizeIndex) {
		// No range check: an index outside 0..5 is stored and fails only later, in the size
		// getters.
		if (SwingUtils.sizeIndex != sizeIndex) {
			SwingUtils.sizeIndex = sizeIndex;
		}
	}

	/**
	 * Set the index of the current font size.
	 *
	 * @param fontSizeIndex The font size index.
	 */
	public static void setFontSizeIndex(int fontSizeIndex) {
		if (SwingUtils.fontSizeIndex != fontSizeIndex) {
			SwingUtils.fontSizeIndex = fontSizeIndex;
			// The font is rebuilt only on a real change of index, but it is pushed into UIManager
			// on every call, so calling this with the same index reapplies the current font.
			defaultFont = new Font("Tahoma", Font.PLAIN, fontSizes[SwingUtils.fontSizeIndex]);
		}
		// Only UIManager defaults change; components already created keep their fonts until their
		// UI is updated.
		applyDefaultFont(defaultFont);
	}

	/**
	 * Enable rendering the GUI using the specified configuration.
	 */
	public static void setFixedConfiguration(GraphicsConfiguration configuration) {
		fixedConfiguration = configuration;
	}

	/**
	 * Get the height of the rows in toolbar and in tables.
	 *
	 * @return Row's height.
	 */
	public static int getToolbarRowHeight() {
		// Six pixels above the small button size; at the default index 1 that is 18 + 6 = 24.
		return getButtonSize() + 6;
	}

	/**
	 * Get the current font size.
	 *
	 * @return Font size.
	 */
	public static int getFontSize() {
		return fontSizes[fontSizeIndex];
	}

	/**
	 * Get the size for the current index.
	 *
	 * @return The size.
	 */
	public static int getIconSize() {
		return iconSizes[sizeIndex];
	}

	/**
	 * Get the size for the current index.
	 *
	 * @return The size.
	 */
	public static int getButtonSize() {
		return buttonSizesSmall[sizeIndex];
	}

	/**
	 * Get the size for the current index.
	 *
	 * @return The size.
	 */
	public static int getLargeButtonSize() {
		return buttonSizes[sizeIndex];
	}

	/**
	 * Get the toolbar size for the current index.
	 *
	 * @return The size.
	 */
	public static int getToolbarSize() {
		return toolbarSizes[sizeIndex];
	}

	/**
	 * Get the icon size for dialogs, for the current index.
	 *
	 * @return The size.
	 */
	public static int getDialogIconSize() {
		return largeIconSizes[sizeIndex];
	}

	/**
	 * Get the padding to use for icons, for the current index.
	 *
	 * @return The padding.
	 */
	public static int getIconPadding() {
		return iconPaddings[fontSizeIndex];
	}

	/**
	 * Get the icon and text gap to use, for the current index.
	 *
	 * @return The gap.
	 */
	public static int getIconGap() {
		// Uses the same table as getIconPadding, so gap and padding are always equal for a given
		// font size index.
		return iconPaddings[fontSizeIndex];
	}

	/**
	 * Modify default JVM's fonts.
	 *
	 * @param font New default font.
	 */
	public static void applyDefaultFont(Font font) {
		// Title fonts get a bold copy; every other matching key gets the plain font as given.
		Font boldFont = font.deriveFont(Font.BOLD);

		Enumeration<?> keys = UIManager.getDefaults().keys();

		while (keys.hasMoreElements()) {

			Object key = keys.nextElement();

			String value = "";
			if (key instanceof String) {

				// Keys are matched case insensitively by suffix, so every look and feel entry
				// ending in one of these names is overwritten, whatever component it belongs to.
				String lc = ((String) key).trim().toLowerCase();

				if (lc.endsWith(".font") ||
						lc.endsWith(".messagefont") ||
						lc.endsWith(".buttonfont") ||
						lc.endsWith(".acceleratorfont")|| 
						lc.endsWith(".selectedtabfont")) {

					UIManager.put(key, font);
				} else if (lc.endsWith(".titlefont")) {
					UIManager.put(key, boldFont);
				}
			}
		}

		// Set explicitly after the loop so these library keys get the font even if they are not
		// yet present in the UIManager defaults being enumerated.
		UIManager.put("JideButton.font", font);
		UIManager.put("JideSplitButton.font", font);
		UIManager.put("JideTabbedPane.font", font);
		UIManager.put("DockableFrame.font", font);
		UIManager.put("DockableFrameTitlePane.font", font);
	}

	/**
	 * Get an image icon with the given name (we manage images only in jar)
	 *
	 * @param iconName name
	 * @param scale scale factor
	 * @return image icon
	 */
	public static ImageIcon loadScaledIcon(String iconName, float scale) {
		// The icon must live under the fixed images path on the classpath; a missing resource
		// gives a null URL here.
		ImageIcon icon = new ImageIcon(SwingUtils.class.getResource("/it/drarivo/imageviewer/images/" + iconName));
		// With a scale of exactly 1 the loaded icon is returned unchanged and no copy is made.
		if (scale!=1.0f) {
			Image  srcImg = icon.getImage();
			// Size is truncated, not rounded: a 15 pixel icon at scale 1.5 gives 22 pixels. A
			// scale small enough to make a side 0 makes BufferedImage throw.
			BufferedImage resizedImg = new BufferedImage((int)(icon.getIconWidth() * scale), (int)(icon.getIconHeight() * scale), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = resizedImg.createGraphics();

			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.drawImage(srcImg, 0, 0, resizedImg.getWidth(), resizedImg.getHeight(), null);
			g2.dispose();

			icon = new ImageIcon(resizedImg);
		}
		return icon;
	}

	/**
	 * Get an svg image icon with the given name (we manage images only in jar)
	 *
	 * @param iconName name
	 * @return svg icon
	 */
	public static SVGIcon loadSvgIcon(String iconName) {
		synchronized (lock) {
			if (iconName!=null) {
				try {
					// A missing resource makes toURI throw a NullPointerException, which is
					// swallowed so the method returns null; callers must handle a null icon.
					return createSvgIcon(app.viewer.SwingUtils.class.getResource("/it/drarivo/imageviewer/images/" + iconName).toURI());
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Create an SVG icon.
	 * 
	 * @param uri URI to the icon.
	 * @return SVG Icon.
	 */
	public static SVGIcon createSvgIcon(URI uri) {
		synchronized (lock) {
			if (uri!=null) {
				try {
					SVGIcon icon = new SVGIcon();					

					icon.setSvgURI(uri);
					icon.setInterpolation(SVGIcon.INTERP_BICUBIC);
					// Best-fit autosize lets the icon scale to its preferred size, which
					// resizeSvgIcon changes later.
					icon.setScaleToFit(true);
					icon.setAntiAlias(true);

					return icon;

				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Resize an svg icon.
	 * 
	 * @param icon SVG icon.
	 * @param size New size.
	 */
	public static void resizeSvgIcon(SVGIcon icon, int size) {
		Dimension preferredSize = icon.getPreferredSize();
		// Only the larger side is compared to the target, so the aspect ratio is kept: a 32 by 16
		// icon sized to 24 becomes 24 by 12. Adding 0.5 before the cast rounds to the nearest
		// pixel.
		if (Math.max(preferredSize.width, preferredSize.height) != size) {
			int iw = icon.getIconWidth();
			int ih = icon.getIconHeight();
			double scale = ((double)size) / Math.max(iw, ih);

			icon.setPreferredSize(new Dimension((int)((iw * scale) + 0.5), (int)((ih * scale) + 0.5)));
		}
	}

	/**
	 * Merge an array of icons in a single icon.
	 *
	 * @param icons Icons to merge.
	 * @return The merged icon.
	 */
	public static ImageIcon mergeIcons(Icon[] icons) {

		// Icons are laid side by side: the width is the sum of the widths and the height is the
		// tallest icon. An empty array gives a zero width, which BufferedImage rejects.
		int width = 0;
		int height = 0;
		for (int i = 0; i < icons.length; i++) {
			width += icons[i].getIconWidth();
			height = Math.max(height, icons[i].getIconHeight());
		}

		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);

		Graphics2D gr = (Graphics2D) bi.getGraphics();
		int x = 0;
		for (int i = 0; i < icons.length; i++) {
			if (icons[i] instanceof SVGIcon) {
				((SVGIcon) icons[i]).paintIcon(null, gr, x, height - icons[i].getIconHeight());
			} else {
				// Shorter icons are drawn aligned to the bottom edge, offset by the height
				// difference.
				icons[i].paintIcon(null, gr, x, height - icons[i].getIconHeight());
			}
			x += icons[i].getIconWidth();
		}
		gr.dispose();
		gr = null;

		return new ImageIcon(bi);
	}

	/**
	 * Returns a keystroke from a KeyEvent
	 *
	 */
	public static KeyStroke toKeyStroke(KeyEvent evt) {
		// Uses the extended key code and extended modifiers, and marks the stroke as on-release
		// only for KEY_RELEASED events.
		return KeyStroke.getKeyStroke(evt.getExtendedKeyCode(), evt.getModifiersEx(), evt.getID() == KeyEvent.KEY_RELEASED);
	}

	/**
	 * Converts a KeyStroke to a text, handling correctly modifiers text for the current language
	 *
	 */
	public static String keyStrokeToText(KeyStroke keyStroke) {
		if (keyStroke == null) {
			return "";
		}
		// The modifier text is upper-cased, for example "CTRL+SHIFT", then the key name follows
		// after a plus sign.
		String text = KeyEvent.getModifiersExText(keyStroke.getModifiers()).toUpperCase().trim();

		// When the key itself is a modifier, only the modifier text is returned, so pressing Ctrl
		// alone does not give the key name twice.
		if (keyStroke.getKeyCode() != KeyEvent.VK_ALT &&
				keyStroke.getKeyCode() != KeyEvent.VK_ALT_GRAPH &&
				keyStroke.getKeyCode() != KeyEvent.VK_CONTROL &&
				keyStroke.getKeyCode() != KeyEvent.VK_SHIFT &&
				keyStroke.getKeyCode() != KeyEvent.VK_META) {

			if (text.length() > 0) {
				text += "+";
			}

			text += KeyEvent.getKeyText(keyStroke.getKeyCode());
		}
		return text;
	}		

	/**
	 * Center a dialog on its parent frame
	 *
	 * @param dialog dialog to center
	 */
	public static final void centerDialog(final JDialog dialog) {
		// A frame owner is used only when it is visible and not minimised; otherwise, and for
		// hidden or missing owners, the dialog is centred on the screen.
		if (dialog.getOwner() != null &&  
				dialog.getOwner().isVisible() && 
				dialog.getOwner() instanceof JFrame && 
				(((JFrame) dialog.getOwner()).getExtendedState() & JFrame.ICONIFIED) == 0) {

			dialog.setLocationRelativeTo(dialog.getOwner());
		} else if (dialog.getOwner() != null &&  
				dialog.getOwner().isVisible() && 
				dialog.getOwner() instanceof Dialog) {
			dialog.setLocationRelativeTo(dialog.getOwner());
		} else {
			dialog.setLocationRelativeTo(null);
		}
	}

	/**
	 * Show a dialog with a question and multiple options
	 *
	 * @param parent parent component
	 * @param message question
	 * @param title dialog title
	 * @param options options to show as buttons
	 */
	public static Object showOptionsDialog(Component parent, String message, String title, Object options[]) {
		// The first option is the default button, so options must hold at least one element.
		return showOptionPane(parent, message, title, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, options, options[0]);
	}

	/**
	 * Show an error dialog with label and the given options
	 *
	 * @param parent parent window
	 * @param message message to show
	 * @param title dialog title
	 * @param options optional checkbox to show
	 */
	public static Object showMessageDialog(Component parent, String message, String title, Object options[]) {
		return showOptionPane(parent, message, title, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, options, null);
	}

	/**
	 * Show an error dialog with the buttons of the given option type
	 *
	 * @param parent parent component
	 * @param message question
	 * @param title dialog title
	 * @param optionType option type
	 */
	public static int showChoiceDialog(Component parent, String message, String title, int optionType) {
		Object ret = showOptionPane(parent, message, title, JOptionPane.ERROR_MESSAGE, optionType, null, null);
		// A null value, as when the dialog is closed without a choice, is reported as
		// CANCEL_OPTION. The value is cast to Integer, so this holds only when no custom options
		// are given.
		return ret!=null ? (Integer) ret : JOptionPane.CANCEL_OPTION;
	}

	/**
	 * Show a warning dialog with the buttons of the given option type
	 *
	 * @param parent parent component
	 * @param message question
	 * @param title dialog title
	 * @param optionType option type
	 */
	public static int showYesNoDialog(Component parent, String message, String title, int optionType) {
		Object ret = showOptionPane(parent, message, title, JOptionPane.WARNING_MESSAGE, optionType, null, null);
		return ret!=null ? (Integer) ret : JOptionPane.CANCEL_OPTION;
	}

	/**
	 * Show a dialog with a question and the buttons of the given option type
	 *
	 * @param parent parent component
	 * @param message question
	 * @param title dialog title
	 * @param optionType option type
	 */
	public static int showYesNoCancelDialog(Component parent, String message, String title, int optionType) {
		Object ret = showOptionPane(parent, message, title, JOptionPane.QUESTION_MESSAGE, optionType, null, null);
		return ret!=null ? (Integer) ret : JOptionPane.CANCEL_OPTION;
	}

	/**
	 * Show a dialog with a message and optional buttons
	 *
	 * @param parent parent component
	 * @param message question
	 * @param title dialog title
	 * @param messageType message type
	 */
	public static void showInfoDialog(Component parent, String message, String title, int messageType) {
		showOptionPane(parent, message, title, messageType, JOptionPane.DEFAULT_OPTION, null, null);
	}

	/**
	 * Show an input dialog to get a string from the user
	 *
	 * @param parent parent window
	 * @param message message
	 * @param title dialog title
	 * @param messageType option pane type
	 * @param defaultString text shown by default in the input box
	 * @return dialog value, null if the dialog was canceled
	 */
	public static String showInputDialog(Component parent, String message, String title, int messageType, String defaultString) {
		JOptionPane optionPane = new JOptionPane(message, messageType, JOptionPane.OK_CANCEL_OPTION);
		optionPane.setWantsInput(true);
		optionPane.setInitialSelectionValue(defaultString);

		JDialog dialog = optionPane.createDialog(parent, title);
		dialog.setLocationRelativeTo(parent);

		dialog.pack();
		dialog.setVisible(true);

		Object res = optionPane.getValue();

		// Only an explicit OK returns the typed text; closing the window or Cancel gives null.
		if (res instanceof Integer && (Integer) res == JOptionPane.OK_OPTION) {
			return (String) optionPane.getInputValue();
		}
		return null;
	}

	/**
	 * Show an input dialog to get username and password from the user
	 *
	 * @param parent parent window
	 * @param defaultLogin username shown by default
	 * @param defaultPwd password shown by default
	 * @return dialog values in a map, null if the dialog was canceled
	 */
	public static HashMap<String,String> showLoginDialog(Component parent, String defaultLogin, String defaultPwd) {

		JPanel loginPane 					= new JPanel(new BorderLayout(5, 5));

		JPanel labelPane 			= new JPanel(new GridLayout(0, 1, 2, 2));
		labelPane.add(new JLabel(Messages.getPrimaryLogger().getString("authenticationFrame.usernameLabel"), JLabel.RIGHT));
		labelPane.add(new JLabel(Messages.getPrimaryLogger().getString("authenticationFrame.passwordLabel"), JLabel.RIGHT));

		loginPane.add(labelPane, BorderLayout.WEST);

		JPanel fieldPane 			= new JPanel(new GridLayout(0, 1, 2, 2));

		final JTextField loginTextField   = new JTextField(defaultLogin);
		loginTextField.addAncestorListener(new AncestorListener() {

			@Override
			public void ancestorRemoved(AncestorEvent event) {
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
				// Focus is requested when the field is added and each time it moves, so the
				// username field gets focus once the option pane has been laid out and shown.
				loginTextField.requestFocusInWindow();
			}

			@Override
			public void ancestorAdded(AncestorEvent event) {
				loginTextField.requestFocusInWindow();
			}
		});

		fieldPane.add(loginTextField);

		final JPasswordField pwdField	  = new JPasswordField(defaultPwd);

		fieldPane.add(pwdField);
		loginPane.add(fieldPane, BorderLayout.CENTER);
		loginTextField.requestFocusInWindow();

		int optionVal = JOptionPane.showConfirmDialog(parent, loginPane, Messages.getPrimaryLogger().getString("authenticationFrame.frameTitle"), JOptionPane.OK_CANCEL_OPTION);

		if (optionVal == JOptionPane.OK_OPTION) {
			HashMap<String,String> retValues = new HashMap<String, String>();
			retValues.put("username", loginTextField.getText());
			// The password is copied into a String, so it stays in memory until collected.
			retValues.put("password", new String(pwdField.getPassword()));
			return retValues;
		}
		return null;
	}

	/**
	 * Show a dialog with a question and multiple options
	 *
	 * @param parentFrames parent components
	 * @param message question
	 * @param title dialog title
	 * @param options options to show as buttons
	 */
	public static Object showOptionsOnAll(ArrayList parentFrames, String message, String title, Object options[]) {
		return showOnAll(parentFrames, message, title, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, options, options[0]);
	}

	/**
	 * Show an error dialog with a message and optional buttons
	 *
	 * @param parentFrames parent components
	 * @param message question
	 * @param title dialog title
	 * @param options options to show as buttons
	 */
	public static Object showDialogOnAll(ArrayList parentFrames, String message, String title, Object options[]) {
		return showOnAll(parentFrames, message, title, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, options, null);
	}

	/**
	 * Show a dialog with a message and optional buttons
	 *
	 * @param parentFrames parent components
	 * @param message question
	 * @param title dialog title
	 * @param messageType message type
	 */
	public static void showInfoOnAll(ArrayList parentFrames, String message, String title, int messageType) {
		showOnAll(parentFrames, message, title, messageType, JOptionPane.DEFAULT_OPTION, null, null);
	}

	/**
	 * Show a dialog with an icon, a message and buttons
	 *
	 * @param parent parent component
	 * @param message message to show
	 * @param title dialog title
	 * @param messageType message type
	 * @param optionType optional type to show
	 * @param options options to show, could be string or CheckBoxAction
	 * @param defaultValue default value to select
	 */
	private static Object showOptionPane(Component parent, final String message, final String title, 
			final int messageType, int optionType, Object options[], Object defaultValue) {
		JOptionPane optionPane = null;

		Object ret = null;

		if (options==null) {

			optionPane = new JOptionPane(message, messageType, optionType);

		} else {
			Object ops[] = new Object[options.length];

			for (int i = 0; i < ops.length; i++) {
				// CheckBoxAction options are turned into check boxes inside the button row; their
				// state is read back from the action, not from the returned value.
				if (options[i] instanceof CheckBoxAction) {
					CheckBoxAction action = (CheckBoxAction) options[i];
					ops[i] = new JCheckBox(action);
				} else {
					ops[i] = options[i];
				}
			}

			if (defaultValue != null) {
				optionPane = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION, null, ops, defaultValue);
			} else {
				optionPane = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION, null, ops);
			}
		}

		final JDialog dialog = optionPane.createDialog(parent, title);
		dialog.setLocationRelativeTo(parent);	
		// Widened by 20 pixels before showing; the listener then repacks on show and resize, so
		// the final size follows the content.
		dialog.setSize(dialog.getWidth()+20, dialog.getHeight());

		dialog.addComponentListener(new ComponentListener() {

			@Override
			public void componentShown(ComponentEvent arg0) {
				dialog.revalidate();
				dialog.pack();
			}

			@Override
			public void componentResized(ComponentEvent arg0) {
				dialog.revalidate();
				dialog.pack();
			}

			@Override
			public void componentMoved(ComponentEvent arg0) {
			}

			@Override
			public void componentHidden(ComponentEvent arg0) {
			}
		});

		dialog.setVisible(true);
		// Blocks in setVisible until the modal dialog closes; the value is then the chosen option,
		// an Integer for standard option types, or null if closed.
		ret = optionPane.getValue();

		return ret;
	}

	private static Object showOnAll(ArrayList parentFrames, final String message, final String title, 
			final int messageType, final int optionType, final Object options[], final Object defaultValue) {

		// With no parents no dialog is shown, and the caller gets CANCEL_OPTION as if the user had
		// cancelled.
		if (parentFrames==null || parentFrames.isEmpty()) return JOptionPane.CANCEL_OPTION;

		final Object[] returnValue				= new Object[]{JOptionPane.CANCEL_OPTION};
		final ArrayList<JDialog>dialogs	= new ArrayList<>();

		for (int i = 0; i < parentFrames.size(); i++) {

			final Component dialogParent = (Component)parentFrames.get(i);

			Runnable runnable = new Runnable() {
				public void run() {

					JOptionPane optionPane = null;

					if (options==null) {

						optionPane = new JOptionPane(message, messageType, optionType);

					} else {
						Object ops[] = new Object[options.length];

						for (int i = 0; i < ops.length; i++) {
							if (options[i] instanceof CheckBoxAction) {
								CheckBoxAction action = (CheckBoxAction) options[i];
								ops[i] = new JCheckBox(action);
							} else {
								ops[i] = options[i];
							}
						}

						if (defaultValue != null) {
							optionPane = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION, null, ops, defaultValue);
						} else {
							optionPane = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION, null, ops);
						}
					}

					final JDialog _dialog = optionPane.createDialog(dialogParent, title);
					_dialog.setLocationRelativeTo(dialogParent);
					// Document modality blocks only the parent window of each dialog, so the
					// dialogs on the other frames can still be shown and answered.
					_dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

					optionPane.addPropertyChangeListener(new PropertyChangeListener() {

						public void propertyChange(PropertyChangeEvent e) {
							if (e.getPropertyName().equals(JOptionPane.VALUE_PROPERTY)) {
								// Whichever dialog gets an answer first wins; every dialog created
								// so far is then disposed, which also unblocks the setVisible call
								// of the last one.
								returnValue[0] = e.getNewValue();

								// close all the dialogs
								for (int i = 0; i < dialogs.size(); i++) {
									JDialog dialog = dialogs.get(i);
									dialog.dispose();
								}
							}
						}
					});

					dialogs.add(_dialog);
					_dialog.pack();
					_dialog.setVisible(true);
				}
			};

			// the last dialog runs on the calling thread, the others on the event thread from their own threads
			if (i==(parentFrames.size()-1)) {
				runnable.run();
			} else {
				Runnable delayedRunnable = new Runnable() {
					public void run() {
						runOnEventThread(runnable , true);
					}
				};
				Thread t = new Thread(delayedRunnable);
				t.setPriority(Thread.NORM_PRIORITY);
				t.start();
			}
		}

		// The result is read right after the loop, so only a choice made in the last dialog, which
		// runs synchronously on the calling thread and blocks while shown, is reliably seen here;
		// any earlier dialog's choice reaches returnValue only if it was made before that point.
		// Returns CANCEL_OPTION when nothing set the value.
		return returnValue[0];
	}

	/**
	 * Get a list of GraphicsDevices ordered by their position
	 *
	 * @return array of GraphicsDevice (ordered by position)
	 */
	public static GraphicsDevice[] getSortedScreenDevices() {
		// get the screens from left to right, in order
		GraphicsDevice availableScreens[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		GraphicsDevice sortedDevices[] = new GraphicsDevice[availableScreens.length];

		for (int i = 0; i < availableScreens.length; i++) {
			sortedDevices[i] = availableScreens[i];
		}

		boolean switched = true;

		while (switched) {
			switched = false;
			for (int i = 0; i < sortedDevices.length - 1; i++) {

				GraphicsDevice leftDevice = sortedDevices[i];
				GraphicsDevice rightDevice = sortedDevices[i + 1];

				GraphicsConfiguration leftConfig = leftDevice.getDefaultConfiguration();
				GraphicsConfiguration rightConfig = rightDevice.getDefaultConfiguration();

				boolean mustSwitch = false;
				// Devices without a default configuration never swap, so they keep their relative
				// position.
				if (leftConfig != null && rightConfig != null) {
					// Bubble sort by left edge, then by top edge for screens in the same column,
					// until a pass makes no swap; the result goes left to right and top to bottom.
					if (leftConfig.getBounds().x > rightConfig.getBounds().x) {
						mustSwitch = true;
					} else if (leftConfig.getBounds().x == rightConfig.getBounds().x) {
						// if we are here it means that they are the same column but different line
						// so we use the Y to switch
						if (leftConfig.getBounds().y > rightConfig.getBounds().y) {
							mustSwitch = true;
						}
					}

				}

				if (mustSwitch) {
					GraphicsDevice invert = sortedDevices[i];
					sortedDevices[i] = sortedDevices[i + 1];
					sortedDevices[i + 1] = invert;
					switched = true;
				}
			}
		}


		return sortedDevices;
	}	

	/**
	 * Get the screen count
	 *
	 * @return total number of available screens
	 */
	public static int getScreenCount() {
		// With a fixed configuration the rest of the code sees exactly one screen.
		if (fixedConfiguration!=null) {
			return 1;
		}
		return getSortedScreenDevices().length;
	}

	/**
	 * Get the GraphicsConfiguration of the specified screen
	 *
	 * @return GraphicsConfiguration of the specified screen, or null if the screen does not exist 
	 */
	public static GraphicsConfiguration getScreenConfiguration(int index) {
		if (fixedConfiguration!=null) 
			return fixedConfiguration;

		GraphicsConfiguration config = null;
		GraphicsDevice screens[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		// Indexes the unsorted device list, unlike getSortedScreenConfiguration; out-of-range
		// indexes give null.
		if (index >= 0 && index < screens.length) {
			config = screens[index].getDefaultConfiguration();
		}

		return config;
	}	

	/**
	 * Get the GraphicsConfiguration of the sorted screen
	 *
	 * @return GraphicsConfiguration of the specified sorted screen, or null if the screen does not exist 
	 */
	public static GraphicsConfiguration getSortedScreenConfiguration(int index) {
		if (fixedConfiguration!=null) 
			return fixedConfiguration;

		GraphicsConfiguration config = null;
		GraphicsDevice screens[] = SwingUtils.getSortedScreenDevices();
		// A negative index is not checked here and throws ArrayIndexOutOfBoundsException.
		if (index < screens.length) {
			config = screens[index].getDefaultConfiguration();
		}

		return config;
	}	

	/**
	 * Get the position index of the specified screen configuration
	 *
	 * @param config configuration to check
	 * @return screen position
	 */
	public static int indexOfScreen(GraphicsConfiguration config) {
		GraphicsDevice screens[] = SwingUtils.getSortedScreenDevices();
		for (int k = 0; k < screens.length; k++) {
			GraphicsDevice device = screens[k];
			// Compared by reference, so only a configuration obtained from getDefaultConfiguration
			// of the same device matches.
			if (config==device.getDefaultConfiguration()) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Get the screen index checking if it is still inside the available range
	 *
	 * @param screen screen index to check
	 * @return screen position
	 */
	public static int getValidScreenIndex(int screen) {
		int targetIndex = -1;
		GraphicsConfiguration screenConfiguration = getScreenConfiguration(screen);
		if (screenConfiguration!=null) {
			targetIndex = SwingUtils.indexOfScreen(screenConfiguration);
		}
		// Maps an index in the unsorted device order to its position in the sorted order; when it
		// cannot be mapped the input index is returned unchanged.
		return targetIndex < 0 ? screen : targetIndex;
	}

	/**
	 * Focus and optionally select all the text in the specified JTextField.
	 */
	public static void focusTextField(final JTextField textField, final boolean all) {
		final ActionListener actionListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				textField.requestFocus();
				if (all) {
					// Selecting from 0 selects all the text; otherwise start and end are both the
					// text length, which only places the caret at the end.
					textField.setSelectionStart(0);
				} else {
					textField.setSelectionStart(textField.getText().length());
				}
				textField.setSelectionEnd(textField.getText().length());
			}

		};
		// The focus is requested after 100 ms, once, so it is applied after the component has been
		// shown and laid out.
		Timer  timer = new Timer(100, actionListener);
		timer.setRepeats(false);
		timer.start();
	}

	/**
	 * Set font, row height and cell renderer for the specified table.
	 * 
	 * @param table JTable to customize.
	 */
	public static final void styleTable(JTable table) {
		table.setFont(defaultFont);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		try {
			PaddedTableCellRenderer renderer = new PaddedTableCellRenderer();
			table.setDefaultRenderer(String.class, renderer);
			table.setDefaultRenderer(Object.class, renderer);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		table.setRowHeight(getToolbarRowHeight());

		if (table.getTableHeader() != null) {
			TableCellRenderer tableCellRenderer = table.getTableHeader().getDefaultRenderer();

			// The alignment is changed only when the header uses the JDK's internal header
			// renderer; other renderers are left as they are.
			if (tableCellRenderer != null && tableCellRenderer instanceof DefaultTableCellHeaderRenderer) {
				((DefaultTableCellHeaderRenderer) tableCellRenderer).setHorizontalAlignment(JLabel.LEADING);
			}
		}
	}

	/**
	 * Check if the specified jcomponent is searchable.
	 * 
	 * @param jcomp JCompoenent to check.
	 * @return True if the component is searchable.
	 */
	public static boolean isSearchable(JComponent jcomp) {
		Object searchable = jcomp.getClientProperty("Searchable");
		// Recognises only a component that has a Searchable stored in its "Searchable" client
		// property.
		if (searchable!=null && searchable instanceof Searchable) {
			return true;
		}
		return false;
	}

	/**
	 * Check if this key stroke can be used as a file navigation shortcut
	 *
	 * @return true if this is a navigation shortcut
	 */
	public static boolean isNavigationKey(KeyStroke keyStroke) {
		// Keystrokes built with both the new and old modifier masks must match the stored ones
		// exactly, since KeyStroke equality compares the modifier value.
		if (shortcutKeys.contains(keyStroke)) {
			return true;
		}
		// altrimenti consideriamo che, se viene premuto solo il tasto
		int code 	= keyStroke.getKeyCode();
		int mod	 	= keyStroke.getModifiers();
		int shift 	= KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK;

		// Besides the fixed set, punctuation, symbol and dead keys count as navigation keys when
		// pressed alone or with Shift only, so typing such a character can be treated as a file
		// navigation shortcut. Letters and digits are not in these ranges and stay excluded.
		boolean isShortcut = ((code >= KeyEvent.VK_COMMA && code <= KeyEvent.VK_DIVIDE) || code == KeyEvent.VK_SPACE || 
				code == KeyEvent.VK_BACK_QUOTE || code == KeyEvent.VK_QUOTE || 
				code == KeyEvent.VK_QUOTE || (code >= KeyEvent.VK_DEAD_GRAVE && code <= KeyEvent.VK_DEAD_SEMIVOICED_SOUND) || 
				(code >= KeyEvent.VK_AMPERSAND && code <= KeyEvent.VK_LESS) ||
				(code >= KeyEvent.VK_GREATER && code <= KeyEvent.VK_BRACERIGHT) ||
				code >= KeyEvent.VK_AT && code <= KeyEvent.VK_UNDERSCORE);

		// Any other modifier, such as Ctrl or Alt, makes the key a non-shortcut, even inside the
		// ranges above.
		if (isShortcut && (mod == 0 || mod == shift)) {
			return true;
		}
		return false;		
	}

	/**
	 * Remove all the document listener from a text component
	 */
	public static DocumentListener[] removeDocumentListeners(JTextComponent comp) {
		// The document must be an AbstractDocument, or this cast throws ClassCastException.
		DocumentListener[] listeners = ((AbstractDocument) comp.getDocument()).getDocumentListeners();
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				comp.getDocument().removeDocumentListener(listeners[i]);
			}
		}
		return listeners;
	}

	/**
	 * Remove all the action listener from a button
	 */
	public static ActionListener[] removeActionListeners(AbstractButton comp) {
		ActionListener[] listeners = comp.getActionListeners();
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				comp.removeActionListener(listeners[i]);
			}
		}
		return listeners;
	}

	/**
	 * Restore the list of document listeners on a text component
	 */
	public static void restoreDocumentListeners(JTextComponent comp, DocumentListener[] dl) {
		if (dl != null) {
			for (int m = 0; m < dl.length; m++) {
				comp.getDocument().addDocumentListener(dl[m]);
			}
		}
	}

	/**
	 * Restore the list of action listeners on a button
	 */
	public static void restoreActionListeners(AbstractButton comp, ActionListener[] al) {
		if (al != null) {
			for (int m = 0; m < al.length; m++) {
				comp.addActionListener(al[m]);
			}
		}
	}

	/**
	 * Remove all the action listener from a combo box
	 */
	public static ActionListener[] removeActionListeners(JComboBox comp) {
		ActionListener[] listeners = comp.getActionListeners();
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				comp.removeActionListener(listeners[i]);
			}
		}
		return listeners;
	}

	/**
	 * Remove all the change listener from a slider
	 */
	public static ChangeListener[] removeChangeListeners(JSlider comp) {
		ChangeListener[] listeners = comp.getChangeListeners();
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				comp.removeChangeListener(listeners[i]);
			}
		}
		return listeners;
	}

	/**
	 * Restore the list of action listeners on a combo box
	 */
	public static void restoreActionListeners(JComboBox comp, ActionListener[] al) {
		if (al != null) {
			for (int m = 0; m < al.length; m++) {
				comp.addActionListener(al[m]);
			}
		}
	}

	/**
	 * Restore the list of change listeners on a slider
	 */
	public static void restoreChangeListeners(JSlider comp, ChangeListener[] cl) {
		if (cl != null) {
			for (int m = 0; m < cl.length; m++) {
				comp.addChangeListener(cl[m]);
			}
		}
	}

	/**
	 * Set a text, removing first all the document listener in order to avoid
	 * repetitive calls
	 */
	public static void setTextSilently(JTextComponent comp, String text) {
		// Skipped when the text is already equal, so no listeners are removed and nothing fires.
		// Listeners are always re-added after setText, in their original order.
		if (!ObjectUtil.equalsNullSafe(comp.getText(), text)) {
			DocumentListener[] dl = removeDocumentListeners(comp);
			comp.setText(text);
			restoreDocumentListeners(comp, dl);
		}
	}

	/**
	 * Set a selected index, removing first all the action listener in order to avoid
	 * repetitive calls
	 */
	public static void setSelectedIndexSilently(JComboBox comp, int index) {
		// Listeners are removed only for the change and re-added in their original order, so no
		// action event reaches them from this call.
		if (comp.getSelectedIndex() != index) {
			ActionListener[] al = removeActionListeners(comp);
			comp.setSelectedIndex(index);
			restoreActionListeners(comp, al);
		}
	}

	/**
	 * Set the selected item, removing first all the action listener in order to avoid
	 * repetitive calls
	 */
	public static void setSelectedItemSilently(JComboBox comp, Object item) {
		if (!ObjectUtil.equalsNullSafe(comp.getSelectedItem(), item)) {
			ActionListener[] al = removeActionListeners(comp);
			comp.setSelectedItem(item);
			restoreActionListeners(comp, al);
		}
	}

	/**
	 * Set selected, removing first all the action listener in order to avoid
	 * repetitive calls
	 */
	public static void setSelectedSilently(AbstractButton comp, boolean selected) {
		if (comp.isSelected() != selected) {
			ActionListener[] al = removeActionListeners(comp);
			comp.setSelected(selected);
			restoreActionListeners(comp, al);
		}
	}

	/**
	 * Set date, removing first all the action listener in order to avoid
	 * repetitive calls
	 */
	public static void setDateSilently(DateExComboBox comp, Date date) {
		if (!ObjectUtil.equalsNullSafe(comp.getDate(), date)) {
			ActionListener[] al = removeActionListeners(comp);
			comp.setDate(date);
			restoreActionListeners(comp, al);
		}
	}

	/**
	 * Set the state of the tristate button
	 */
	public static void setStateSilently(TristateCheckBox comp, int state) {
		if (comp.getState() != state) {
			ActionListener[] al = removeActionListeners(comp);
			comp.setState(state);
			restoreActionListeners(comp, al);
		}
	}

	public static class CheckBoxAction extends AbstractAction {

		private boolean selected 	= false;
		private String label 		= "";

		public CheckBoxAction(String label) {
			this.label = label;
			// Registering SELECTED_KEY makes a JCheckBox built from this action track the selected
			// state; actionPerformed copies that state into the field.
			putValue (SELECTED_KEY, selected);
			putValue (NAME, this.label);
		}

		public boolean isSelected() {
			return selected;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Boolean selected = (Boolean) getValue(SELECTED_KEY);
			if (selected != null)
				this.selected = selected;
		}
	}	

	/**
	 * Runs the runnable on the swing thread, wrapping anything in an SwingUtilities.invokeLater when necessary
	 */
	public static void runOnEventThread(final Runnable runnable, final boolean waitForCompletion) {
		if (SwingUtilities.isEventDispatchThread()) {
			// On the event thread the runnable runs immediately, whatever waitForCompletion says.
			runnable.run();
		} else {
			if (waitForCompletion) {
				try {
					// Exceptions from the runnable or an interrupt while waiting are printed and
					// not rethrown, so the caller continues as if it had completed.
					SwingUtilities.invokeAndWait(runnable);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				SwingUtilities.invokeLater(runnable);
			}
		}		
	}

	/**
	 * Wrap the content of the dockable frame in order to add a wait layer
	 */
	public static void wrapWithWaitLayer(DockableFrame frame) {
		if (frame == null) {
			return;
		}
		Component[] comp = frame.getContentPane().getComponents();
		// Wrapping happens only when the content pane holds exactly one component, which must be a
		// JComponent; getWaitLayer relies on the same single-child layout to find the layer.
		if (comp.length == 1) {

			JComponent jcomp = (JComponent) comp[0];

			WaitLayerUI glassPaneUi = new WaitLayerUI(); 
			JLayer<JComponent> glassPane = new JLayer<JComponent>(jcomp, glassPaneUi);

			frame.getContentPane().removeAll();
			frame.getContentPane().add(glassPane);
		}
	}

	/**
	 * Get the wait layer for a specific frame
	 *
	 * @return wait layer
	 */
	public static WaitLayerUI getWaitLayer(DockableFrame frame) {
		if (frame == null) {
			return null;
		}
		Component[] comp = frame.getContentPane().getComponents();
		if (comp.length == 1) {

			if (comp[0] instanceof JLayer<?>) {
				LayerUI<?> layer = ((JLayer<?>) comp[0]).getUI();
				if (layer != null && layer instanceof WaitLayerUI) {
					return (WaitLayerUI) layer;
				}
			}
		}
		return null;
	}

	/**
	 * Wrap the content of the dialog in order to add a wait layer
	 */
	public static void wrapWithWaitLayer(JDialog frame) {
		if (frame == null) {
			return;
		}
		Component[] comp = frame.getContentPane().getComponents();
		if (comp.length == 1) {

			JComponent jcomp = (JComponent) comp[0];

			WaitLayerUI glassPaneUi = new WaitLayerUI(); 
			JLayer<JComponent> glassPane = new JLayer<JComponent>(jcomp, glassPaneUi);

			frame.getContentPane().removeAll();
			frame.getContentPane().add(glassPane);
		}
	}

	/**
	 * Get the wait layer for a specific dialog
	 *
	 * @return wait layer
	 */
	public static WaitLayerUI getWaitLayer(JDialog frame) {
		if (frame == null) {
			return null;
		}
		Component[] comp = frame.getContentPane().getComponents();
		if (comp.length == 1) {

			if (comp[0] instanceof JLayer<?>) {
				LayerUI<?> layer = ((JLayer<?>) comp[0]).getUI();
				if (layer != null && layer instanceof WaitLayerUI) {
					return (WaitLayerUI) layer;
				}
			}
		}
		return null;
	}

	/**
	 * Wrap the content of the frame in order to add a wait layer
	 */
	public static void wrapWithWaitLayer(JFrame frame) {
		if (frame == null) {
			return;
		}
		Component[] comp = frame.getContentPane().getComponents();
		if (comp.length == 1) {

			JComponent jcomp = (JComponent) comp[0];

			WaitLayerUI glassPaneUi = new WaitLayerUI(); 
			JLayer<JComponent> glassPane = new JLayer<JComponent>(jcomp, glassPaneUi);

			frame.getContentPane().removeAll();
			frame.getContentPane().add(glassPane);
		}
	}

	/**
	 * Get the wait layer for a specific frame
	 *
	 * @return wait layer
	 */
	public static WaitLayerUI getWaitLayer(JFrame frame) {
		if (frame == null) {
			return null;
		}
		Component[] comp = frame.getContentPane().getComponents();
		if (comp.length == 1) {

			if (comp[0] instanceof JLayer<?>) {
				LayerUI<?> layer = ((JLayer<?>) comp[0]).getUI();
				if (layer != null && layer instanceof WaitLayerUI) {
					return (WaitLayerUI) layer;
				}
			}
		}
		return null;
	}

	/**
	 * Return the length of a string without considering the line break characters
	 */
	public static int lengthWithoutLineBreaks(String text, int length) {
		int start 	= 0;
		int lbCount 	= 0;			
		// Counts only CRLF pairs that start before the given length, and subtracts one per pair,
		// so each pair counts as one character: "a\r\nb" with length 4 gives 3. A lone "\n" or
		// "\r" is not counted.
		while (start < length) {
			int index = text.indexOf("\r\n", start);
			if (index>=0 && index < length) {
				start = index + 2;
				// 2 for the length of "\r\n" 
				lbCount ++;
			} else {
				break; 
			}
		}

		return length - lbCount;
	}
	
	/**
	 * Check if a string is an integer in a range, without generating exceptions
	 */
	public static boolean isIntegerInRange(String value, int min, int max) {
		try {
			// A null, empty or non-numeric value and anything outside the int range are all
			// reported as false; min and max are both inclusive.
			int inVal = Integer.parseInt(value);
			if (inVal < min) {
				return false;
			}
			if (inVal > max) {
				return false;
			}
		} catch (Throwable t) {
			return false;
		}
		return true;
	}
}
