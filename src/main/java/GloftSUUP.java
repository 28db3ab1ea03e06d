/*
 * MIDlet entry point: it records its running instance and creates the shared game canvas once on
 * start, then tells the platform it has finished when destroyed.
 */
import javax.microedition.midlet.MIDlet;

public class GloftSUUP extends MIDlet {

	public static long seed = -44739962589500707L;
	public static GameCanvas controller;
	static GloftSUUP instance;
	
	public GloftSUUP() {
		instance = this;
		
	    GloftSUUP.seed++;
	}

    protected void pauseApp() {
	}

    protected void startApp() {

		// startApp runs again after every pause, so this null check keeps a single canvas across
		// resumes.
		if (GloftSUUP.controller == null)
        	GloftSUUP.controller = new GameCanvas(this);
    }
    
    protected void destroyApp(boolean unconditional) {
	
        if (instance != null)
        	instance = null;
        
        this.notifyDestroyed();
    }
}
