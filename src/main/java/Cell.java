public final class Cell
{
	public byte kind;
	public AnimSprite frame;
	public int x;
	public int y;
	public boolean active;
}
