import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

/**
 * Contains all the strings to be displayed by the game.
 * 
 */
public final class StringTable {

	public static final int MENU_FINE_PRINT_1 = 17;
	public static final int MENU_INFO = 19;
	public static final int MENU_PRESENTATION = 112;
	public static final int MENU_FINE_PRINT_2 = 129;
	public static final int MENU_ALERT = 175;

	public static final int DEMO_ALERT_2 = 203;
	public static final int DEMO_ALERT_3 = 204;
	public static final int DEMO_ALERT_4 = 205;

	public static String strings[ ];

	public static void loadStrings(DataInputStream stream) {
		try {
			int len = stream.readInt();
			StringTable.strings = new String[len];
			// The loading progress counters track string reads. The first string doubles as the
			// loading hint.
			GameCanvas.loadCount = len;

			for (int index = 0; index < len; ++index) {
				GameCanvas.loadIndex = index;
				String val = StringTable.strings[index] = stream.readUTF();
				if (index == 0) {
					GameCanvas.currentHint = val;
				}
			}

			String arg[ ] = new String[3];
			arg[0] = GameCanvas.getProperty("MIDlet-Version");
			arg[1] = String.valueOf( 69 );
			arg[2] = "$Name:  $";
			// Index 15 gets the version, the number 69 and a literal tag substituted into its
			// first three %U placeholders.
			strings[15] = formatString(15, arg);

			String name = new StringBuffer().append(StringTable.strings[22]).append(" / ").append(StringTable.strings[23]).toString();

			int iArray[] = new int[] { MENU_FINE_PRINT_1, MENU_INFO, MENU_ALERT, MENU_FINE_PRINT_2, MENU_PRESENTATION };
			for (int ptr = 0; ptr < iArray.length; ++ptr) {
				int depth = iArray[ptr];
				// Repeats until no %U is left, so every placeholder in these strings receives the
				// same combined name made from strings 22 and 23.
				while (strings[depth].indexOf("%U") != -1) {
					strings[depth] = formatString(depth, name);
				}
			}

			// Both slots default to empty, so any %U in DEMO_ALERT_2 is still replaced when there
			// is no demo URL or the demo mode is unknown.
			String sArray[] = new String[] { "", "" };
			if( GameMidlet.demoMode == 0x01 ) {
				if( !GameMidlet.demoUrl.equals("") ) {
					sArray[0] = wrapText(GameMidlet.demoUrl);
				}
			}
			else if( GameMidlet.demoMode == 0x02 ) {
				if( !GameMidlet.demoUrl.equals("") ) {
					sArray[0] = wrapText(GameMidlet.demoUrl);
					sArray[1] = getString( DEMO_ALERT_3 );
				}
			}

			StringTable.strings[DEMO_ALERT_2] = formatString( DEMO_ALERT_2, sArray );
			StringTable.strings[DEMO_ALERT_4] = GameMidlet.upSellText;
		}
		catch (Exception e) {
			// Keep whatever was loaded so far.
		}
	}

	/**
	 * Returns a string.
	 * 
	 * @param swfIndex
	 *          Index of a string.
	 * 
	 * @return See above.
	 */
	public static String getString( int swfIndex ) {
		String result = null;
		// A negative index is not caught here and throws ArrayIndexOutOfBoundsException.
		if( ( swfIndex < strings.length ) ) {
			result = strings[ swfIndex ];
		}
		else {
			result = "!" + swfIndex;
		}
		return result;
	}

	/**
	 * Replaces each <code>%U</code> tag in turn with the next value.
	 */
	public static String formatString(int index, String[] values) {
		String str = new String(getString(index));

		// Extra values beyond the number of %U tags are ignored. Missing values leave the
		// remaining tags in place.
		for (int i = 0; i < values.length; ++i) {
			int start = str.indexOf("%U");
			str = ((start != -1) ? (new StringBuffer().append(str.substring(0, start)).append(values[i]).append(str.substring(start + "%U".length()))).toString() : str);
		}
		return str;
	}

	/**
	 * Formats a loaded string with a single value.
	 * 
	 * @param stringIndex
	 *          The index of the string
	 * @param value
	 *          The value that replaces <code>%U</code>.
	 */
	public static String formatString( int stringIndex, String value ) {
		String values[] = new String[ 1 ];
		values[ 0 ] = value;
		return formatString( stringIndex, values );
	}

	private static String wrapText( String s ) {
		String ret = "";

		if( s == null ) {
			return s;
		}

		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

		// Have we got room to do anything about it at all?
		int nominalCharWidth = font.charWidth( 'M' );
		int screenWidth = GameMidlet.canvas.getWidth();
		if( font.stringWidth( s ) > screenWidth - nominalCharWidth ) {

			// Splits the string into fixed-size chunks separated by spaces.
			int charsPerLine = ( screenWidth - nominalCharWidth ) / nominalCharWidth;
			int roughLines = ( s.length() / charsPerLine ) + 1;

			// Now we loop over the chunks.
			int i = 0;
			for( i = 0; i < roughLines - 1; i++ ) {
				String nextChunk = s.substring( i * charsPerLine, ( i + 1 ) * charsPerLine );
				// Each chunk is prefixed by a space so that later word wrapping can break the
				// unbroken URL. The result therefore starts with a space.
				ret = ret + " " + nextChunk;
			}
			ret = ret + " " + s.substring( i * charsPerLine );
			return ret;
		}
		else {
			return s;
		}
	}

}
