/*
 * Launches the game as a MIDlet: the constructor builds the GameCanvas and records itself in a
 * static field. On start it runs the trial billing check once, then shows the canvas. If the check
 * fails, the app ends instead. The static shutdown call tears the app down through that stored
 * instance.
 */
package West;

import com.sincetimes.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CatMID extends MIDlet {
	private static CatMID instance;
	private GameCanvas canvas;
	
	public CatMID() {
		canvas = new GameCanvas();
		instance = this;
	}
	
	/**
	 * The flag is static, so once the check succeeds, a later startApp (for example after a pause)
	 * skips it and goes straight to the canvas.
	 */
	private static boolean isMasTrialStarted = false;
    protected void startApp() throws MIDletStateChangeException {
        if (!isMasTrialStarted)
        {
            if (TrialOnLaunches.checkOnLaunchesBilling(this))
            {
                isMasTrialStarted = true;
            }
            else
            {
            	// notifyDestroyed only tells the platform the MIDlet has ended. The return is
            	// needed so the canvas is not shown afterwards.
            	notifyDestroyed();
                return;
            }
        }
        showCanvas();
    }

    
    public final void showCanvas()
    {
        if (canvas == null) {
        	canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    
    /**
     * This relies on the instance set by the constructor and clears it at the end.
     * destroyApp(true) runs first so the canvas is released before the platform is told.
     */
    public final static void shutdown(){
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

    public final void pauseApp() { }

    public final void destroyApp(boolean unconditional) {
    	canvas.release();
    }
    
    
}
