/*
 * Draws one panel of a menu or score screen in a look chosen by the mode field. The looks are
 * centred wrapped text (mode 2, filled in through the public fields), a plain image (4), an icon
 * with a badge (5), a par row (6), a player's score row (7) and a numbered selection grid (8).
 * Callers pick content with a setter, lay the panel out with getWidth and getHeight, then call
 * paint with the slot's position and width. Both score-card rows use indexAtScroll to find their
 * first visible hole and drawBadge to print numbers from a digit strip image, reading hole flags,
 * pars, scores and the current hole from the MIDlet on every paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PanelRenderer
{
   /**
    * Source of the images, text, hole tables and game view that every mode reads while painting.
    */
   public JavaGolfMIDlet midlet;
   // appearance determined by content
   public int mode;
   // content and appearance
   public Image image;
   public Image badgeImage;
   public int badgeX;
   public int badgeY;
   public int width;
   // text mode:
   public int color;
   public char[] chars;
   /**
    * Line i's text runs from lineOffsets[i] + 1 up to lineOffsets[i + 1], so the array holds one
    * more entry than lineWidths; e.g. offsets {-1, 5, 11} give chars 0-4 and 6-10.
    */
   public int[] lineOffsets;
   public int[] lineWidths;
   // score card data layout mode:
   public int player;
   /**
    * Space on the left that is subtracted before working out how many 20 px hole columns fit.
    */
   public int margin;
   /**
    * Number of extra flagged holes indexAtScroll steps back past; setPlayer resets it to 0.
    */
   public int scroll;
   public boolean highlighted;
   // numbered grid mode:
   public int cellCount;
   public int columns;
   /**
    * Bit i marks grid cell i as selected.
    */
   public int selectedMask;
   public int cursor;
      
   public PanelRenderer( JavaGolfMIDlet midlet )
   {
      this.midlet = midlet;
   }
   
   public final void setImage( Image image )
   {
      mode = 4;
      this.image = image;
   }
   
   public final void setIcon( int n )
   {
      mode = 5;
      // A non-negative n reads the icon, badge and badge offset from tables at that same index.
      if (n >= 0)
      {
         image = midlet.icons[n];
         badgeImage = midlet.badges[n];
         // Badge offsets are x,y pairs in badgeLocations, starting at index 24.
         badgeX = midlet.badgeLocations[24 + (n << 1)];
         badgeY = midlet.badgeLocations[24 + (n << 1) + 1];
      }
      else
      {
         // Negative n picks a silhouette: -1 selects silhouettes[0].
         image = midlet.silhouettes[-n - 1];
         badgeImage = null;
      }
   }
   
   public final void setWidth( int width )
   {
      mode = 6;
      this.width = width;
   }
   
   /**
    * Scroll is reset so a newly assigned row starts at its default window.
    */
   public final void setPlayer( int player, int width )
   {
      mode = 7;
      this.player = player;
      this.width = width;
      scroll = 0;
   }
   
   public final void setGrid( int cellCount, int columns, int selectedMask, int cursor )
   {
      mode = 8;
      this.cellCount = cellCount;
      this.columns = columns;
      this.selectedMask = selectedMask;
      this.cursor = cursor;
   }
   
   /**
    * Draws at x,y in a slot w wide; image and grid modes centre themselves with getWidth, text
    * centres each line, and the score rows fill w but lay out their columns from their own width
    * field.
    */
   public final void paint( Graphics g, int x, int y, int w )
   {
      int h;
      switch (mode)
      {
         case 2:
            g.setColor( color );
            for (int i = 0; i < lineWidths.length; i++)
            {
               // Centres the line in the slot; e.g. w 100 and a 60 px line give ox = x + 20.
               int ox = x + ((w - lineWidths[i]) >> 1);
               midlet.textRenderer.drawChars( g, chars, lineOffsets[i] + 1,
                                              lineOffsets[i + 1] - lineOffsets[i] - 1,
                                              ox, y + 0, Graphics.TOP|Graphics.LEFT );
               // Lines step by font height plus a 1 px gap, the same spacing getHeight uses for
               // mode 2.
               y += midlet.textRenderer.getHeight() + 1;
            }
            break;
         case 4:
         case 5:
            x += (w - getWidth()) >> 1;
            g.drawImage( image, x, y, Graphics.TOP|Graphics.LEFT );
            // The badge is drawn only while the game view's animationPhase(32) equals 7.
            if ( mode == 5
               && badgeImage != null
               && midlet.gameView.animationPhase( 32 ) == 7 )
            {
               g.drawImage( badgeImage,
                            x + badgeX,
                            y + badgeY,
                            Graphics.TOP|Graphics.LEFT );
            }
            break;
         case 6:
         {
            h = getHeight();
            // Hole columns that fit after the margin and 28 px for the label and total; e.g. width
            // 176, margin 20 gives (176 - 20 - 28) / 20 = 6.
            int cellCount = (width - margin - 28) / 20;
            int total;
            // A current hole of -1 is treated as 18, so every hole counts.
            int holeCount = midlet.gameView.currentHole[midlet.gameView.mode];
            if (holeCount == -1)
            {
               holeCount = 18;
            }   

            // background
            g.setColor( 0x227744 );
            g.fillRect( x, y, w, h );
            
            // label
            g.setColor( 0xFFFFFF );
            midlet.textRenderer.drawString( g, midlet.getText( 133 ),
                                        x + 2, y + h - midlet.textRenderer.getHeight(),
                                        Graphics.TOP|Graphics.LEFT );
            
            // total
            total = 0;
            // Sums the par of holes flagged 1 in this game mode's 18-entry slice of holes, up to
            // but not including the current hole.
            for (int i = 0; i < holeCount && i < 18; i++)
            {
               if (midlet.holes[midlet.gameView.mode * 18 + i] == 1)
               {
                  total += midlet.holePar[i];
               }
            }
            drawBadge( g, total, 3, x + width - 22, y + 15, 18, 9, 1, -1, -1 );

            // When indexAtScroll returns -1 there are too few flagged holes to step back through,
            // so drawing starts at hole 0.
            int i = indexAtScroll( scroll );
            if (i == -1)
            {
               i = 0;
            }   

            // data
            int col = 0;
            // Columns are right-aligned so the last one ends 24 px before the panel's right edge,
            // beside the total.
            x += width - 24 - cellCount * 20;
            // The bound i <= holeCount lets the current hole appear; its par badge uses offR 2, a
            // different row of the digit strip.
            while (col < cellCount && i < 18 && i <= holeCount)
            {
               // Holes not flagged 1 are skipped without using a column.
               if (midlet.holes[midlet.gameView.mode * 18 + i] == 1)
               {
                  // even column background
                  if ((col & 1) == 0)
                  {
                     g.setColor( 0x006622 );
                     g.fillRect( x, y, 20, h );
                  }
                  // hole #
                  drawBadge( g, i + 1, 2, x, y + 1, 18, 9, 1, -1, -1 );
                  // par
                  drawBadge( g, midlet.holePar[i], 1, x, y + 11, 18, 18, (i == holeCount) ? 2 : 0, 0x33AA44, 0x777777 );
                  x += 20;
                  col++;
               }
               i++;
            }
            break;
         }
         case 7:
         {
            h = getHeight();
            int cellCount = (width - margin - 28) / 20;
            int bg = (highlighted) ? 0x33AA44 : 0x228833;
            int fg = (highlighted) ? 0x000000 : 0xFFFFFF;
            int holeCount = midlet.gameView.currentHole[midlet.gameView.mode];
            if (holeCount == -1)
            {
               holeCount = 18;
            }

            // background
            g.setColor( bg );
            g.fillRect( x, y - 2, w, h + 2 );

            // label
            g.setColor( fg );
            // Indexes below 4 show "P1", 4 shows "P2" and higher indexes take their label from
            // getText(236 + player).
            if (player < 4)
            {
               midlet.textRenderer.drawString( g, "P1",
                                           x + 2, (y + 1) + ((h - midlet.textRenderer.getHeight()) >> 1),
                                           Graphics.TOP|Graphics.LEFT );
            }
            else if (player == 4)
            {
               midlet.textRenderer.drawString( g, "P2",
                                           x + 2, (y + 1) + ((h - midlet.textRenderer.getHeight()) >> 1),
                                           Graphics.TOP|Graphics.LEFT );
            }
            else
            {
               midlet.textRenderer.drawString( g, midlet.getText( 236 + player ),
                                           x + 2, (y + 1) + ((h - midlet.textRenderer.getHeight()) >> 1),
                                           Graphics.TOP|Graphics.LEFT );
            }

            // divider
            if (!highlighted)
            {
               g.setColor( 0x227744 );
               g.fillRect( x + width - 24, y - 2, 24, h + 2 );
            }

            // total
            int total = 0;
            // Sums this player's scores for flagged holes before the current one, from the
            // player's 18-entry slice of scores.
            for (int i = 0; i < holeCount && i < 18; i++)
            {
               if (midlet.holes[midlet.gameView.mode * 18 + i] == 1)
               {
                  total += midlet.scores[player * 18 + i];
               }
            }
            drawBadge( g, total, 3, x + width - 22, y + 1, 20, 18, (highlighted) ? 0 : 1, -1, -1 );

            int i = indexAtScroll( scroll );
            if (i == -1)
            {
               i = 0;
            }

            // data
            int col = 0;
            x += width - 24 - cellCount * 20;
            while (col < cellCount && i < 18 && i <= holeCount)
            {
               // current
               if (i == midlet.gameView.currentHole[midlet.gameView.mode])
               {
                  drawBadge( g, 0, 1, x, y, 18, 18, 0, 0x227744, -1 );
               }
               else if (midlet.holes[midlet.gameView.mode * 18 + i] == 1)
               {
                  // even column background
                  if ((col & 1) == 0)
                  {
                     // Darkens bg channel by channel; 0x33AA44 gives 0x119922 and 0x228833 gives
                     // 0x007711.
                     g.setColor( bg - 0x221122 );
                     g.fillRect( x, y - 2, 20, h + 2 );
                  }

                  // score
                  int c = 0xDDDDEE;
                  // Scores above par and below par get their own digit colours; a score equal to
                  // par keeps the default.
                  if (midlet.scores[player * 18 + i] > midlet.holePar[i])
                  {
                     c = 0xBB6677;
                  }
                  else if (midlet.scores[player * 18 + i] < midlet.holePar[i])
                  {
                     c = 0x88CCFF;
                  }
                  drawBadge( g, midlet.scores[player * 18 + i], 2, x, y + 1, 18, 18, 0, c, 0x777777 );
                  x += 20;
                  col++;
               }
               i++;
            }
            break;
         }
         case 8:
            for (int i = 0; i < cellCount; i++)
            {
               // The cursor blinks, drawn white only while bit 2 of stateTime is clear. Otherwise
               // the cell falls back to its selected or plain look.
               if (i == cursor && (midlet.stateTime & 4) == 0)
               {
                  // Cell i sits at column i % columns, row i / columns on a 19 px pitch inside a
                  // grid centred in w; e.g. 6 columns and i 8 give column 2, row 1, offset 38,19.
                  drawBadge( g, i + 1, 2,
                             x + ((w - getWidth()) >> 1) + (i % columns) * 19,
                             y + (i / columns) * 19,
                             18, 18, 0, 0xffffff, 0x777777 );
               }
               else if ((selectedMask & (1 << i)) != 0)
               {
                  drawBadge( g, i + 1, 2,
                             x + ((w - getWidth()) >> 1) + (i % columns) * 19,
                             y + (i / columns) * 19,
                             18, 18, 2, 0x33AA44, 0x777777 );
               }
               else
               {
                  drawBadge( g, i + 1, 2,
                             x + ((w - getWidth()) >> 1) + (i % columns) * 19,
                             y + (i / columns) * 19,
                             18, 18, 0, 0x006622, -1 );
               }
            }
            break;
      }
   }
   
   /**
    * Walks back from the current hole (17 when it is -1) over flagged holes until it has passed
    * visible columns - 1 + scroll of them, and returns -1 if hole 0 comes first; e.g. 6 columns,
    * scroll 0, current 10, all flagged: returns 5, so holes 5-10 fill six columns.
    */
   public final int indexAtScroll( int scroll )
   {
      int i = midlet.gameView.currentHole[midlet.gameView.mode];
      if (i == -1)
      {
         i = 17;
      }
      int count =  ((width - margin - 28) / 20) + scroll - 1;
      while (count > 0 && i > 0)
      {
         i--;
         if (midlet.holes[midlet.gameView.mode * 18 + i] == 1)
         {
            count--; 
         }   
      }
      return ( count == 0 ) ? i : -1;
   }

   /**
    * Draws an optional filled disc (bgColor -1 skips it) and outline (fgColor -1 skips it), then
    * centres val's digits, each cut from digitsImage through a 6x9 clip; offR selects a 9 px row
    * of the strip, and zero prints nothing.
    */
   public final void drawBadge( Graphics g, int val, int digitsExpected, int x,
                           int y, int w, int h, int offR, int bgColor,
                           int fgColor )
   {
      if (bgColor != -1)
      {
         g.setColor( bgColor );
         g.fillArc( x, y, w, h, 0, 360 );
      }   
      if (fgColor != -1)
      {
         g.setColor( fgColor );
         g.drawArc( x - 1, y - 1, w + 1, h + 1, 0, 360 );
      }   
      if (val != 0)
      {
         int digits = 0;
         int v = val;
         // Counts decimal digits; e.g. 123 gives 3.
         while (v != 0)
         {
            digits++;
            v /= 10;
         }
         // The clip is saved because clipRect only narrows it, so it is restored after each glyph.
         int clipx = g.getClipX();
         int clipy = g.getClipY();
         int clipw = g.getClipWidth();
         int cliph = g.getClipHeight();
         int digWidth = 7;
         int digHeight = 9;
         int y2 = y + ((h - digHeight) >> 1);
         // glyphs in the digit strip are (digWidth - 1) pixels wide
         if (digits > digitsExpected)
         {
            int xv = x + ((w - ((digitsExpected * digWidth) - 1)) >> 1);
            // Starts at the rightmost slot and moves left, so digits come out least significant
            // first.
            xv += (digitsExpected - 1) * digWidth;
            for (int i = 0; i < digitsExpected; i++)
            {
               g.clipRect( xv, y2, digWidth - 1, digHeight );
               g.drawImage( midlet.digitsImage, xv - 10 * (digWidth - 1), y2 - offR * digHeight, Graphics.TOP|Graphics.LEFT );
               g.setClip( clipx, clipy, clipw, cliph );
               xv -= digWidth;
            }   
         }      
         else
         {
            int xv = x + ((w - ((digits * digWidth) - 1)) >> 1);
            xv += (digits - 1) * digWidth;
            while (val != 0)
            {
               g.clipRect( xv, y2, digWidth - 1, digHeight );
               // Shifting the strip left by digit * 6 puts that digit's glyph under the clip; e.g.
               // digit 3 shifts by 18.
               g.drawImage( midlet.digitsImage, xv - ((val % 10) * (digWidth - 1)), y2 - offR * digHeight, Graphics.TOP|Graphics.LEFT );
               g.setClip( clipx, clipy, clipw, cliph );
               xv -= digWidth;
               val /= 10;
            }   
         }   
      }   
   }
   
   public final int getHeight()
   {
      if (mode == 2)
      {
         return (midlet.textRenderer.getHeight() + 1) * lineWidths.length;
      }
      else if (mode == 6)
      {
         return 30;
      }
      else if (mode == 7)
      {
         return 20;
      }
      else if (mode == 8)
      {
         // Cells sit on a 19 px pitch, 18 px wide with a 1 px gap. A part-filled last row counts as
         // a row. The trailing gap is dropped.
         return ((cellCount + columns - 1) / columns) * 19 - 1;
      }
      else
      {
         // Modes 4 and 5 size the panel to the current image.
         return image.getHeight();
      }
   }
   
   public final int getWidth()
   {
      if (mode == 2)
      {
         return width;
      }
      else if (mode == 6)
      {
         return width;
      }
      else if (mode == 7)
      {
         return width;
      }
      else if (mode == 8)
      {
         // Each column adds 19 px minus the final gap; e.g. 6 columns give 113.
         return (columns * 19) - 1;
      }
      else
      {
         return image.getWidth();
      }
   }
   
   /**
    * Gives a Graphics that draws into the panel's current image, which MIDP allows only for
    * mutable images.
    */
   public final Graphics getGraphics()
   {
      return image.getGraphics();
   }
}
