/**
 * Holds the grenade and bugle counts, each starting at 5; both setters store whatever value they
 * get, with no bounds check.
 */
public final class Inventory
{
    private int grenades = 5;
    private int bugles   = 5;
	
    public final int getGrenades()
    {
            return grenades;
    }
	
    public final void setGrenades( int grenades )
    {
            this.grenades = grenades;
    }

    public final int getBugles()
    {
            return bugles;
    }

    public final void setBugles( int bugles )
    {
            this.bugles = bugles;
    }
}
