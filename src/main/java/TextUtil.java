/*
 * Wraps text into lines that fit a pixel width and draws strings with an optional outline, using a
 * font passed as a plain Object and cast to a MIDP Font. wrapText first breaks the input into
 * tokens with splitTokens, then fills each line greedily, measuring width with getStringWidth.
 * drawOutlinedString draws nothing when the font object is not a Font.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil {

	public static String[] wrapText( Object fontObject, String s, int maxLineWidth ) {
		Vector lexemes = splitTokens( s, "\t\n", " " );
		StringBuffer buffer = new StringBuffer( );
		int x = 0;
		Vector lines = new Vector( );

		final String indent = "  ";

		final int spaceWidth = getStringWidth( fontObject, " " );

		final int lexemeCount = lexemes.size( );
		for( int indx = 0; indx < lexemeCount; ++indx ) {
			String lexeme = (String) lexemes.elementAt( indx );

			// Go to the next line, if we must.
			if( lexeme.equals( "\n" ) ) {
				// A newline token ends the current line even when it is empty, so two newlines in
				// a row give a blank line.
				lines.addElement( buffer.toString( ) );
				buffer.delete( 0, buffer.length( ) );
				x = 0;
				continue;
			}

			// A tab becomes two spaces.
			if( lexeme.equals( "\t" ) ) {
				lexeme = indent;
			}

			// Check to see if the lexeme fits on the line.
			int lexemeWidth = getStringWidth( fontObject, lexeme );
			// A space is counted only before a token that is not first on its line; e.g. with
			// maxLineWidth 50, x 40, a 6-pixel word and a 4-pixel space, advance is 10 and the
			// word just fits, leaving x at 50.
			int advance = lexemeWidth + ( ( x == 0 ) ? 0 : spaceWidth );
			if( maxLineWidth - x >= advance ) {
				// It fits!
				if( x != 0 ) {
					buffer.append( ' ' );
				}
				buffer.append( lexeme );
				x = x + advance;
			}
			else {
				// It doesn't fit!
				lines.addElement( buffer.toString( ) );
				buffer.delete( 0, buffer.length( ) );
				buffer.append( lexeme );
				// A token wider than maxLineWidth is never split; it starts a line alone, and if
				// it comes first an empty line is added before it.
				x = lexemeWidth;
			}
		}

		// Leftovers!
		if( buffer.length( ) > 0 ) {
			lines.addElement( buffer.toString( ) );
		}

		final String[ ] result = new String[ lines.size( ) ];
		lines.copyInto( result );
		return result;
	}

	/** Method that tokenizes the string. */
	private static Vector splitTokens( String input, String separateTokens, String delimiters ) {
		String allChars = new StringBuffer( ).append( separateTokens ).append( delimiters ).toString( );
		Vector v = new Vector( );
		StringBuffer buffer = new StringBuffer( );

		final int length = input.length( );
		for( int indx = 0; indx < length; ++indx ) {
			final char c = input.charAt( indx );
			// Spaces only end the current token, so runs of spaces yield no empty tokens, while
			// tabs and newlines also become single-character tokens.
			if( allChars.indexOf( c ) != -1 ) {
				if( buffer.length( ) > 0 ) {
					v.addElement( buffer.toString( ) );
					buffer.delete( 0, buffer.length( ) );
				}
				if( separateTokens.indexOf( c ) != -1 ) {
					v.addElement( new StringBuffer( ).append( "" ).append( c ).toString( ) );
				}
			}
			else {
				buffer.append( c );
			}
		}

		if( buffer.length( ) > 0 ) {
			v.addElement( buffer.toString( ) );
		}
		return v;
	}

	public static int getFontHeight( Object fontObject ) {
		return ( (Font) fontObject ).getHeight( );
	}

	public static int getStringWidth( Object fontObject, String s ) {
		Font f = (Font) fontObject;
		// A null font falls back to the default font.
		if( f == null ) {
			f = Font.getDefaultFont( );
		}
		return f.stringWidth( s );
	}

	public static void drawOutlinedString( Object fo, Graphics ca, int textColor, String text, int x, int y, int anchor, int outlineColor ) {
		if (fo instanceof Font) {
			ca.setFont((Font)fo);
			// draw outline, unless the color is -1
			if (outlineColor != -1) {
				ca.setColor(outlineColor);
				// The text is drawn at all nine offsets of a 3x3 grid in the outline color, then
				// once on top in the text color, leaving a one-pixel border.
				for (int i = -1; i < 2; ++i) {
					for (int j = -1; j < 2; ++j) {
						ca.drawString(text, x + i, y + 0 + j, anchor);
					}
				}
			}
			// draw text itself
			ca.setColor(textColor);
			ca.drawString(text, x, y + 0, anchor);
		}
	}

}
