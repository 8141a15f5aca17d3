/**
 * Holds a group's entry count and its parallel x and y short arrays.
 */
public final class TileGroup
{
	public short count;
	public short[] xs;
	public short[] ys;
}
