import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Splash extends Canvas
{
	Image image;
	Image title;
	Image pass;

	public Splash()
	{
		// If either load fails, that image stays null.
		try
		{
			//Create the title image
			title = Image.createImage("/title.png");
			//Create the pass image
			pass = Image.createImage("/pass.png");
		} 
		catch (IOException e) {}
		// The title is shown until drawPass is called.
		image = title;
	}
	
	//Switch Splash screen to title screen
	public void drawTitle()
	{
		image = title;
	}
	
	//Switch Splash screen to pass completion screen
	public void drawPass()
	{
		image = pass;
	}
	
	//Paint background & appropriate image
	protected void paint(Graphics g)
	{
		//Compute the center
	    int xx = (getWidth() - title.getWidth()) / 2;
	    // Both images are centred using the title's size, e.g. screen 240 and image 200 gives
	    // offset 20.
	    int yy = (getHeight() - title.getHeight()) / 2;
	    //Fill the background
		g.fillRect(0, 0, getWidth(), getHeight());
		//Set the color to black
		g.setColor(0);
		//Paint the correct image
		g.drawImage(image, xx, yy, 0);
	}
}
