public class Logic 
{
	/**
	 * Changes no state; the loop body is empty.
	 */
	public void Markers(int x, int y)
	{
        //Show all available moves on the player
        for(int i = 0; i < 8; i++)
        {                	
        }
	}
}
