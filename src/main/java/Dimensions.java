public final class Dimensions
{
    private int width  = 5;
    private int height = 5;
	
    public final int getWidth()
    {
            return width;
    }
	
    public final void setWidth( int width )
    {
            this.width = width;
    }

    public final int getHeight()
    {
            return height;
    }

    public final void setHeight( int height )
    {
            this.height = height;
    }
}
