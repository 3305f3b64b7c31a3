/*
 * Wraps one Font so panels measure and draw text with it. The measuring methods pass straight to
 * the font, and each draw call swaps the font into the Graphics, draws, then puts the caller's
 * font back.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer
{
   public Font font;
   
   public TextRenderer( Font font )
   {
      this.font = font;
   }
   
   public final int charWidth( char ch )
   {
      return font.charWidth( ch );
   }
   
   public final int stringWidth( String str )
   {
      return font.stringWidth( str );
   }
   
   public final int charsWidth( char[] buffer, int offset, int length )
   {
      return font.charsWidth( buffer, offset, length );
   }
   
   public final int getHeight()
   {
      return font.getHeight();
   }
   
   public final void drawString( Graphics g, String str, int x, int y, int anchor )
   {
      // The caller's font is saved and restored so drawing here leaves the Graphics as it was.
      Font f = g.getFont();
      g.setFont( font );
      g.drawString( str, x, y, anchor );
      g.setFont( f );
   }
   
   public final void drawChars( Graphics g, char[] chars, int offset, int length, int x, int y, int anchor )
   {
      Font f = g.getFont();
      g.setFont( font );
      g.drawChars( chars, offset, length, x, y, anchor );
      g.setFont( f );
   }   
   
}
