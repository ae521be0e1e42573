import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Builds the game's layers from the images at the jar's root.
 */
public class Artifactory 
{
	//Create an 8x8 board of 16-pixel cells, every cell the visible tile 1
	public TiledLayer Board()
	{
		try
		{
			TiledLayer board = new TiledLayer(8, 8, Image.createImage("/tile.png"), 16, 16);
			// Cell 0 is a cleared cell, so every cell starts on tile 1.
			board.fillCells(0, 0, 8, 8, 1);
			return board;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
	
	//Create the player sprite
	public Sprite Player()
	{
		try
		{
			return new Sprite(Image.createImage("/player.png"));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
	
	//Create the eight marker sprites, one for each hop
	public Sprite[] Markers()
	{
		Sprite[] markers = new Sprite[8];
		try
		{
			Image image = Image.createImage("/marker.png");
			for(int i = 0; i < 8; i++)
				markers[i] = new Sprite(image);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
		return markers;
	}
	
	//Create the layer manager that draws the board, player and markers
	public LayerManager Manager()
	{
		return new LayerManager();
	}
}
