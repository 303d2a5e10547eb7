/*
 * Formats an AWT color as #RRGGBB uppercase hex, masking off the alpha byte.
 */
package dk.jalrolix.dispatch.util;

import java.awt.Color;

public class Colors {

	private Colors() {
	}

	public static String toHex(Color color) {
		return String.format("#%06X", 0xFFFFFF & color.getRGB());
	}

}
