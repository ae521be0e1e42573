import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Game screen: the player hops between 16-pixel board cells, one cell one way and two the other,
 * onto visible markers only.
 */
public class FlowHandler extends GameCanvas implements Runnable
{	
	private Artifactory artifactory = new Artifactory();
	private TiledLayer board = artifactory.Board();
	private Sprite player = artifactory.Player();
	private Sprite[] markers = artifactory.Markers();
	private LayerManager manager = artifactory.Manager();
	private Thread thread;
	/**
	 * GameCanvas hands back its off-screen buffer here; nothing shows until flushGraphics().
	 */
	private Graphics graphics = getGraphics();
	/**
	 * Screen size is read once at construction and never refreshed.
	 */
	private int screenWidth = getWidth();
	private int screenHeight = getHeight();
	boolean finished = false;
	private Main main;

	
	public FlowHandler()
	{
		// false keeps key events flowing to keyPressed instead of suppressing them.
		super(false);
	}
	
	public void start(Main main) 
	{
		this.main = main;
		//Position the player on the first tile
		player.setPosition(board.getX() + 17, board.getY() + 16);
		//Add the displayable objects to the layer manager
		for(int i = 0; i < 8; i++)
			manager.append(markers[i]);
		// LayerManager draws lower indexes on top, so markers cover the player and the board is
		// appended last to sit beneath everything.
		manager.append(player);		
		manager.append(board);
		//Start the game loop
		thread = new Thread(this);
        thread.start();
	}
	
	public void run() 
	{
		// Markers are computed once before the loop; after that, only keyPressed recomputes them.
		updateMarkers();
		while(!finished)
		{
			// paint a blank screen
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // paint level
            graphics.setColor(0x000000);
            // Centres the board, e.g. a 240-wide screen and 128-wide board give x offset 56.
            manager.paint(graphics, (screenWidth - board.getWidth()) / 2, (screenHeight - board.getHeight()) / 2);
            // show the off-screen buffer
            flushGraphics(); 
			try 
            {
				// About 33 frames per second.
				thread.sleep(30l);
			} 
            catch (InterruptedException e) 
            {
				// An interrupt does not end the loop; only finished does.
				e.printStackTrace();
			}
		}
	}
	
	private void updateMarkers()
	{
		//Hide all markers before state check
		for(int i= 0; i < 8; i++)
			markers[i].setVisible(false);
		
		// Cell index is coordinate / 16, e.g. x 48 gives column 3. Cell 0 counts as cleared and is
		// never a target.
		int x = player.getX();
		int y = player.getY();
		
		//Update the marker visibility
		//Top left
		if(((x - 16) >= board.getX()) && ((y - 32) >= board.getY()) && (board.getCell((x - 16)/16, (y - 32)/16) != 0))
		{
			// Marker indexes pair with keys in keyPressed: 0-1, 1-3, 2-6, 3-9, 4-#, 5-*, 6-7, 7-4.
			markers[0].setPosition(x - 16, y - 32);
			markers[0].setVisible(true);
		}
		//Top right
		if(((x + 16) < board.getHeight()) && ((y - 32) >= board.getY()) && (board.getCell((x + 16)/16, (y - 32)/16) != 0))
		{
			markers[1].setPosition(x + 16, y - 32);
			markers[1].setVisible(true);
		}
		//Right top
		if(((x + 32) < board.getWidth()) && ((y - 16) >= board.getY()) && (board.getCell((x + 32)/16, (y - 16)/16) != 0))
		{
			markers[2].setPosition(x + 32, y - 16);
			markers[2].setVisible(true);
		}
		//Right bottom
		if(((x + 32) < board.getWidth()) && ((y + 16) < board.getHeight()) && (board.getCell((x + 32)/16, (y + 16)/16) != 0))
		{
			markers[3].setPosition(x + 32, y + 16);
			markers[3].setVisible(true);
		}
		//Bottom right
		if(((x + 16) < board.getWidth()) && ((y + 32) < board.getHeight()) && (board.getCell((x + 16)/16, (y + 32)/16) != 0))
		{
			markers[4].setPosition(x + 16, y + 32);
			markers[4].setVisible(true);
		}
		//Bottom left
		if(((x - 16) >= board.getX()) && ((y + 32) < board.getHeight()) && (board.getCell((x - 16)/16, (y + 32)/16) != 0))
		{
			markers[5].setPosition(x - 16, y + 32);
			markers[5].setVisible(true);
		}
		//Left bottom
		if(((x - 32) >= board.getX()) && ((y + 16) < board.getHeight()) && (board.getCell((x - 32)/16, (y + 16)/16) != 0))
		{
			markers[6].setPosition(x - 32, y + 16);
			markers[6].setVisible(true);
		}
		//Left top
		if(((x - 32) >= board.getX()) && ((y - 16) >= board.getY()) && (board.getCell((x - 32)/16, (y - 16)/16) != 0))
		{
			markers[7].setPosition(x - 32, y - 16);
			markers[7].setVisible(true);
		}
		// The win check runs after every marker refresh.
		checkState();
	}
	
	protected void keyPressed(int key)
	{
		// Kept so an out-of-bounds move can be reverted and the departed cell cleared.
		int x = player.getX();
		int y = player.getY();
		//Check for valid '1' key press
		if((key == KEY_NUM1) && markers[0].isVisible())
		{
			//Position the player at the top left marker
			player.setPosition(markers[0].getX(), markers[0].getY());
		}
		//Check for valid '3' key press
		if((key == KEY_NUM3) && markers[1].isVisible())
		{
			//Position the player at the top right marker
			player.setPosition(markers[1].getX(), markers[1].getY());
		}
		
		//Check for valid '6' key press
		if((key == KEY_NUM6) && markers[2].isVisible())
		{
			//Position the player at the right top marker
			player.setPosition(markers[2].getX(), markers[2].getY());
		}
		
		//Check for valid '9' key press
		if((key == KEY_NUM9) && markers[3].isVisible())
		{
			//Position the player at the right bottom marker
			player.setPosition(markers[3].getX(), markers[3].getY());
		}
		
		//Check for valid '#' key press
		if((key == KEY_POUND) && markers[4].isVisible())
		{
			//Position the player at the bottom right marker
			player.setPosition(markers[4].getX(), markers[4].getY());
		}
		//Check for valid '*' key press
		if((key == KEY_STAR) && markers[5].isVisible())
		{
			//Position the player at the bottom left marker
			player.setPosition(markers[5].getX(), markers[5].getY());
		}
		//Check for valid '7' key press
		if((key == KEY_NUM7) && markers[6].isVisible())
		{
			//Position the player at the left bottom marker
			player.setPosition(markers[6].getX(), markers[6].getY());
		}
		//Check for valid '4' key press
		if((key == KEY_NUM4) && markers[7].isVisible())
		{
			//Position the player at the left top marker
			player.setPosition(markers[7].getX(), markers[7].getY());
		}
		
		//Disallow moving off the board
		if((player.getX() > board.getWidth()) || (player.getY() > board.getHeight()))
		{
			//Reset the player if the move was invalid
			player.setPosition(x, y);
		}
		if((player.getX() < board.getX()) || (player.getY() < board.getY()))
		{
			//Reset the player if the move was invalid
			player.setPosition(x, y);
		}		
		//Draw over the tile just moved from. Set its grid field to the redraw space
		board.setCell(x/16, y/16, 0);
		
		// Runs after any key, even one that matched no marker; the cell at the starting position
		// is already 0 by then.
		updateMarkers();
	}
	
	public void restart()
	{
		board = artifactory.Board();
	}
		
	/**
	 * Reaching 63 sets finished, which ends the paint loop after its current frame.
	 */
	private void checkState()
	{
		int count = 0;
		//Count the cleared tiles other than the player's own
		for(int x = 0; x < 8; x++)
			for(int y = 0; y < 8; y++)
				if((board.getCell(x,y) == 0) && ((player.getX() / 16 != x) || (player.getY() / 16 != y)))
					++count;
		
		if(count == 63)
		{
			finished = true;
			//Display the win splash screen
			main.showPass();
		}
	}
}
