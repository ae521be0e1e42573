import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MediaPlayer 
{	
	//Set up and play the background music
	public void play()
	{
			// Any failure is swallowed: the game continues without music. The Player is local, so
			// nothing can stop it later.
			try
			{
				// Create an InputStream from the midi file
				InputStream input = getClass().getResourceAsStream("/Ajl.mid");
				//Create a player for the midi stream
				Player player = Manager.createPlayer(input, "audio/midi");
				//Start playing
				player.start();		
			}
			catch(MediaException e)
			{
			
			} 
			catch(IOException e) 
			{
			
			}
	}
}
