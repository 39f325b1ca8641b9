/* Stand-in for the Darcula look and feel (com.bulenkov.darcula): a Metal look and feel with dark colours. */
package com.bulenkov.darcula;

import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class DarculaLaf extends MetalLookAndFeel {
	/** Dark greys with blue accents; "white" is the text background and "black" the text colour. */
	private static class DarkTheme extends DefaultMetalTheme {
		public String getName() {
			return "Darcula";
		}

		protected ColorUIResource getPrimary1() {
			return new ColorUIResource(0x4B6EAF);
		}

		protected ColorUIResource getPrimary2() {
			return new ColorUIResource(0x4B6EAF);
		}

		protected ColorUIResource getPrimary3() {
			return new ColorUIResource(0x2F65CA);
		}

		protected ColorUIResource getSecondary1() {
			return new ColorUIResource(0x5E6060);
		}

		protected ColorUIResource getSecondary2() {
			return new ColorUIResource(0x4C5052);
		}

		protected ColorUIResource getSecondary3() {
			return new ColorUIResource(0x3C3F41);
		}

		protected ColorUIResource getBlack() {
			return new ColorUIResource(0xBBBBBB);
		}

		protected ColorUIResource getWhite() {
			return new ColorUIResource(0x2B2B2B);
		}
	}

	@Override
	public String getName() {
		return "Darcula";
	}

	@Override
	public String getID() {
		return "Darcula";
	}

	@Override
	public String getDescription() {
		return "Dark Metal look and feel";
	}

	@Override
	public UIDefaults getDefaults() {
		setCurrentTheme(new DarkTheme());
		return super.getDefaults();
	}
}
