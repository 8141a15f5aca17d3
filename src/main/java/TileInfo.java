/**
 * Plain mutable record of seven public tile fields, with no behaviour.
 */
public final class TileInfo
{
	public byte imageIndex;
	public short baseTile;
	public int srcX;
	public int srcY;
	public byte transform;
	public byte flags;
	public byte attribute;
}
