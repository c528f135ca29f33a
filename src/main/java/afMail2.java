/*
 * Draws a black strip in which one label scrolls leftward as two copies, painted into an
 * off-screen image and then copied to the screen in one step. The owning applet drives the motion:
 * its repaint loop reaches scroll, which calls repaint, and each resulting paint moves both
 * copies two pixels left. Each copy wraps back to the right on its own once it has fully left the
 * left edge. setLabel swaps the text and restarts both positions.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

class afMail2 extends Canvas {

    int test;
    
    public void paint(Graphics g) {
	paintDisplayer(g);	
	}
		 
	    public void scroll() 
	{
	repaint();
	}
	     
	    /**
	     * Pixel width of the label in f1 plus 5, which is how far a copy travels past x = 0 before
	     * it wraps.
	     */
	    int labelWidth; 
	    Font f1 = new Font("TimesRoman",Font.PLAIN, 20);
	    
	  FontMetrics fmet = getFontMetrics(f1); 
        String label;
        int val;
    	  afMailMe dad;
	 
	boolean Displayer;
	Color presColor = Color.gray;
	 
	/**
	 * X positions of the two copies of the label; paint moves both left on every frame.
	 */
	int labelX;
	int labelX2;
	boolean complete;
	       int stripWidth;
	       Color scCol = Color.red;
	      //Construct the scrolling display
	      public afMail2( String colC, afMailMe daddy, String lab, boolean proto,int width) {
		
		dad = daddy;
		label = lab;
		Displayer = proto;
		stripWidth = width;
		complete = false;
	        labelWidth = (fmet.stringWidth(label)+5);
	        // With a label 95 px wide and width 200, labelWidth is 100, so the first copy starts at
	        // 300 and the second at 201, both to the right of a strip 200 px wide.
	        labelX =labelWidth + stripWidth;
                
                scCol = MaketheColor(colC);
		labelX2 = 1 + stripWidth;
	}
	 
		 
	      public void paintDisplayer(Graphics g )
	       {
               g.setFont(f1);
	      g.setColor(Color.black);
	      g.fillRect(0,0, size().width, size().height);
	      
	      g.setColor(scCol);
	      // Two pixels per frame; with labelWidth 100 a copy that reaches -100 jumps back to 100, and
	      // complete is set on the first wrap and never cleared in this class.
	      labelX -= 2;
	      if (labelX <=  -labelWidth) {
		  labelX = labelWidth;
		  complete = true;
	      }

	      labelX2 -= 2;
	      if (labelX2 <=  -labelWidth) {
		  labelX2 = labelWidth;
	      }
       
	      g.drawString(label,labelX2,20);
              g.drawString(label,labelX,20);
              
	      g.setColor(Color.lightGray);
	      g.draw3DRect(0,0, size().width -1, size().height-1,false);

	    } 

	 public final synchronized void update(Graphics g)
       {
           Dimension d = size();
           // The off-screen buffer is rebuilt only when there is none yet or the canvas size has
           // changed; otherwise the same image is reused for every frame.
           if ((offScreenImage == null) || (d.width != offScreenSize.width) || (d.height != offScreenSize.height))  {
               offScreenImage = createImage(d.width, d.height);
               offScreenSize = d;
               offScreenGraphics = offScreenImage.getGraphics();
           }
           paint(offScreenGraphics);
           g.drawImage(offScreenImage, 0, 0, null);
       }
       private Image offScreenImage;
       private Dimension offScreenSize;
       private Graphics offScreenGraphics;


              Color MaketheColor(String col)
          {
          String extendcol = col;
          // An optional leading '#' is dropped and the rest is read as a hex RGB value, so
          // "#00ff00" becomes green; any parse failure gives red.
          if (extendcol.startsWith("#")) 
              {    
            	    extendcol = col.substring(1);
            }
          Color p;
            try {
                int r = Integer.parseInt(extendcol, 16);
                p = new Color(r);
            } catch (Exception ex) {
                p = Color.red;
            }
          
              return  p;
          }

	      public void setLabel(String s) 
         {	
	        label = s;
		labelWidth = (fmet.stringWidth(label)+5);
		// The two copies restart at stripWidth and labelWidth + stripWidth, so the new text enters
		// from the right edge, with the second copy one label width behind.
		labelX = stripWidth;
	        labelX2 = labelWidth +stripWidth;
              repaint();
		}
   
	}
