/**
 * Plain data holder for one placed sprite, with its kind byte, position and active flag.
 */
public final class Cell
{
	public byte kind;
	public AnimSprite sprite;
	public int x;
	public int y;
	public boolean active;
}
