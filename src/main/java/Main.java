import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

//Inheriting from MIDlet class
public class Main extends MIDlet implements CommandListener
{
	/**
	 * Set in startApp before any command can arrive.
	 */
	private Display display;
	private FlowHandler handler;	
	private Splash splash = new Splash();	
	
	// Setup commands
	private Command exitCommand = new Command("Exit", Command.EXIT, 99);
	/**
	 * All OK commands share priority 99, so their placement is left to the device.
	 */
	private Command musicCommand = new Command("Music", Command.OK, 99);
	private Command startCommand = new Command("Start", Command.OK, 99);
	private Command restartCommand = new Command("Restart", Command.OK, 99);
	
	private MediaPlayer music;
	
	//Responding to commands
	public void commandAction (Command c, Displayable d)
	{
		if(c == exitCommand)
		{
			destroyApp(true);
			// Tells the application manager the MIDlet has shut down.
			notifyDestroyed();
		}
		else if(c == startCommand)
		{
			//Create a new game view
			handler = new FlowHandler();
			handler.addCommand(exitCommand);	
			handler.addCommand(restartCommand);
			handler.addCommand(musicCommand);
			handler.setCommandListener(this);
			// start the game
			handler.start(this);
			display.setCurrent(handler);
		}
		else if(c == musicCommand)
		{
			// Music is created once; later presses do nothing.
			if(null == music)
			{
				//Start music
				music = new MediaPlayer();
				music.play();
			}
		}
		else if(c == restartCommand)
		{
			// Ends this game's loop and returns to the title splash; Start then creates a fresh game.
			handler.finished = true;
			startApp();
		}
	}
	
	public void startApp()
	{
		
		display = Display.getDisplay(this);
		
		// Adding a command already present has no effect, so startApp can run again.
		splash.addCommand(exitCommand);	
		splash.addCommand(startCommand);
		splash.setCommandListener(this);	
		splash.drawTitle();
	
		display.setCurrent(splash);
		
	}
	
	public void pauseApp() {}
	
	public void destroyApp(boolean unconditional) 
	{
		display = null;
		handler = null;
	}
	
	public void showSplash()
	{
		splash.drawTitle();
		splash.addCommand(restartCommand);
		display.setCurrent(splash);
	}
	
	//Display the win splash screen
	public void showPass()
	{
		splash.drawPass();
		// Leaves only Exit on the pass screen.
		splash.removeCommand(startCommand);
		splash.removeCommand(restartCommand);
		display.setCurrent(splash);
	}
}
