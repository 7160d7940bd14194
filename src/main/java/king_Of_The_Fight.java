/*
 * Entry point: the first start shows a new FightCanvas, later starts restore the screen saved at
 * pause, and a static instance lets exit() end the app from any class.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class king_Of_The_Fight extends MIDlet {
    public static king_Of_The_Fight instance; 
   
    
   /**
    * Set by pauseApp; when non-null, startApp restores it instead of building a new canvas.
    */
   Displayable savedDisplayable=null;
	
	public king_Of_The_Fight() {
		super();
		instance = this;
	}
	
    public void startApp() {
    	if(savedDisplayable!=null)
    		Display.getDisplay(this).setCurrent(savedDisplayable);
    	else
    	{
      
            instance = this;
            FightCanvas canvas = new FightCanvas();
            Display.getDisplay(this).setCurrent(canvas);
    	}
  
    }


    public void pauseApp() {
    	savedDisplayable=Display.getDisplay(this).getCurrent();
    }


    public void destroyApp(boolean unconditional) {
        instance.notifyDestroyed();
        instance = null;
        }


    public static void exit() {
        instance.destroyApp(true);
        instance = null;
    }
}
