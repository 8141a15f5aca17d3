/*
 * Loads one layer of a tile map from a resource file and draws the part of it that is visible. The
 * file header lists named layers with their byte sizes, and readHeader turns those sizes into
 * offsets. loadLayer uses an offset to skip straight to one record and parse its tile grids,
 * collision grid, tile records and groups. Callers then supply images through setImages, size the
 * view with initScreen and move it with setViewport; the last two recompute the cell range that
 * drawLayers walks. Static helpers draw lines, rectangles, text, digit strips and clipped or
 * transformed image regions through DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
	private String mapPath;
	
	private byte layerCount;
	private byte startLayer;
	private String[] layerNames;
	private long[] layerSizes;
	/**
	 * Byte position of each layer record in the file; loadLayer skips exactly this many bytes
	 * before parsing.
	 */
	private long[] layerOffsets;
	
	private byte tileWidth;
	private byte tileHeight;
	
	private short mapColumns;
	private short mapRows;
	
	/**
	 * A tile value v in 1..overlayBoundary uses entry v - 1.
	 */
	private TileInfo[] tileInfos;
	/**
	 * A tile value above overlayBoundary selects group value - overlayBoundary - 1.
	 */
	private TileGroup[] groups;
	private Image[] tileImages;
	private String[] auxNames;
	
	/**
	 * Indexed [depth][row][col]; values of 0 and below are not drawn.
	 */
	private short[][][] layers;
	private byte[][] collision;
	
	/**
	 * Count of TileInfo records, and the highest value treated as a basic tile.
	 */
	private short overlayBoundary;
	private short groupCount;
	
	private byte depth;
	private byte imageCount;
	
	private int viewX;
	private int viewY;
	private int screenWidth;
	private int screenHeight;
	
	private int startRow;
	private int startCol;
	private int endRow;
	private int endCol;
	/**
	 * Set to 1 by initScreen when the screen is not a whole number of tiles, so one more partly
	 * visible column or row is drawn.
	 */
	private int extraCols;
	private int extraRows;
	
	private boolean loaded;
	
	/**
	 * A file value of -1 means no background fill; any other value is used by drawLayers as the
	 * colour that clears the screen.
	 */
	private boolean hasOverlay;
	private int overlayIndex;
	

	public TileMap( String mapPath, String layerName )
	{
		this.mapPath = mapPath;
		
		// An IOException from the header, or any exception from finding or loading the layer, is
		// printed rather than thrown; loaded then tells whether tile grids exist.
		try
		{
			// 读取头文件
			readHeader( this.mapPath );
			
			// 读取图层信息
			try
			{
				// An unknown name gives -1, and loadLayer then only prints a message.
				startLayer = findLayerIndex( layerName );
				loadLayer( this.mapPath, startLayer );
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
		}
		catch( IOException ioe )
		{
			ioe.printStackTrace();
		}
		loaded = layers != null;
	}
	
	public TileMap()
	{
	}
	
	/**
	 * The first match wins when names repeat; the result is -1 when none matches, or when no
	 * header was read because layerCount is then 0.
	 */
	private byte findLayerIndex( String layerName )
	{
		byte index = -1;
		for( byte i = 0; i < layerCount; i++ )
		{
			if( layerNames[i].equals( layerName ) )
			{
				index = i;
				break;
			}
		}
		return index;
	}
	
	private void readHeader( String mapPath ) throws IOException
	{
		InputStream is = getClass().getResourceAsStream( mapPath );
		DataInputStream dis = new DataInputStream( is );
		
		// 文件标识
		if( dis.readInt() != 1396917574 )
		{
			// Wrong file marker: layerCount stays 0, so no layer can be found afterwards.
			dis.close();
			return;
		}
		
		layerCount = dis.readByte();
		
		layerNames = new String[layerCount];
		layerSizes = new long[layerCount];
		layerOffsets = new long[layerCount];
		
		for( int i = 0; i < layerCount; i++ )
		{
			layerNames[i] = dis.readUTF();
			layerSizes[i] = dis.readLong();
		}
		
		// The first record starts after the 4-byte marker and the 1-byte count, plus, for each
		// layer, a 2-byte UTF length, the name bytes and an 8-byte size. Layers named "a" and "bg"
		// give 5 + 11 + 12 = 28.
		long baseOffset = 5;
		for( int i = 0; i < layerCount; i++ )
		{
			baseOffset += 2 + layerNames[i].getBytes( "UTF-8" ).length + 8;
		}
		// Records follow in header order, so sizes of 100 and 200 give offsets 28 and 128.
		for( int i = 0; i < layerCount; i++ )
		{
			layerOffsets[i] = baseOffset;
			baseOffset += layerSizes[i];
		}
		
		dis.close();
	}
	
	/**
	 * Reads must follow the file order exactly, because each read starts where the previous one
	 * stopped.
	 */
	private void loadLayer( String mapPath, byte index ) throws IOException
	{
		if( index >= 0 )
		{
			// Drops the previous layer's records, groups and images, so setImages must be called
			// again afterwards.
			releaseResources();

			InputStream is = getClass().getResourceAsStream( mapPath );
			DataInputStream dis = new DataInputStream( is );
			dis.skip( layerOffsets[index] );
			byte tWidth = dis.readByte();
			byte tHeight = dis.readByte();
			short colCount = dis.readShort();
			short rowCount = dis.readShort();
			// This local shadows the field and is stored only at the end.
			int overlayIndex = dis.readInt();
			imageCount = dis.readByte();
			auxNames = new String[imageCount];
			for( int i = 0; i < imageCount; i++ )
			{
				auxNames[i] = dis.readUTF();
			}
			depth = dis.readByte();
			// E.g. depth 2 with 20 rows of 15 columns reads 600 shorts.
			short[][][] layerData = new short[depth][rowCount][colCount];
			for( int i = 0; i < depth; i++ )
			{
				for( int row = 0; row < rowCount; row++ )
				{
					for( int col = 0; col < colCount; col++ )
					{
						layerData[i][row][col] = dis.readShort();
					}
				}
			}
			byte[][] collisionData = new byte[rowCount][colCount];
			for( int row = 0; row < rowCount; row++ )
			{
				for( int col = 0; col < colCount; col++ )
				{
					collisionData[row][col] = dis.readByte();
				}
			}

			overlayBoundary = dis.readShort();

			// Each record takes 14 bytes: 1 + 2 + 4 + 4 + 1 + 1 + 1.
			TileInfo[] tiles = new TileInfo[overlayBoundary];
			for( int i = 0; i < overlayBoundary; i++ )
			{
				tiles[i] = new TileInfo();
				tiles[i].imageIndex = dis.readByte();
				tiles[i].baseTile = dis.readShort();
				tiles[i].srcX = dis.readInt();
				tiles[i].srcY = dis.readInt();
				tiles[i].transform = dis.readByte();
				tiles[i].flags = dis.readByte();
				tiles[i].attribute = dis.readByte();
			}

			groupCount = dis.readShort();

			TileGroup[] groupData = new TileGroup[groupCount];
			for( int i = 0; i < groupCount; i++ )
			{
				groupData[i] = new TileGroup();
				groupData[i].count = dis.readShort();
				groupData[i].xs = new short[groupData[i].count];
				groupData[i].ys = new short[groupData[i].count];
				for( int col = 0; col < groupData[i].count; col++ )
				{
					groupData[i].xs[col] = dis.readShort();
					groupData[i].ys[col] = dis.readShort();
				}
			}

			// These fields are assigned only after the whole record is read, so a failed read
			// leaves them as they were.
			tileWidth = tWidth;
			tileHeight = tHeight;
			mapColumns = colCount;
			mapRows = rowCount;

			copyLayers( layerData );
			collision = collisionData;
			tileInfos = tiles;
			groups = groupData;
			if( overlayIndex == -1 )
			{
				hasOverlay = false;
			}
			else
			{
				hasOverlay = true;
				this.overlayIndex = overlayIndex;
			}
			
			dis.close();
		}
		else
		{
			System.out.println( "未找到地图" );
		}
	}
	
	/**
	 * System.arraycopy copies row references, so layers and source share the same row arrays.
	 */
	private void copyLayers( short[][][] source )
	{
		layers = new short[source.length][][];
		for( int i = 0; i < source.length; i++ )
		{
			layers[i] = new short[source[i].length][source[i][0].length];
			System.arraycopy( source[i], 0, layers[i], 0, source[i].length );
		}
	}
	
	/**
	 * A layer must be loaded first. The source origin of each transformed tile is moved to where
	 * the tile sits once the whole image is transformed, because drawImageRotatedClipped
	 * transforms the full image and then clips it. The values are rewritten in place, so a second
	 * call converts them again.
	 */
	public final void setImages( Image[] images )
	{
		imageCount = ( byte ) images.length;
		tileImages = new Image[imageCount];
		for( int i = 0; i < imageCount; i++ )
		{
			tileImages[i] = images[i];
		}
		for( int i = 0; i < tileInfos.length; i++ )
		{
			if( tileInfos[i].transform != 0 )
			{
				int newX = 0;
				int newY = 0;

				int x = tileInfos[i].srcX;
				int y = tileInfos[i].srcY;
				int w = tileWidth;
				int h = tileHeight;
				int iw = tileImages[tileInfos[i].imageIndex].getWidth();
				int ih = tileImages[tileInfos[i].imageIndex].getHeight();

				// For code 2 (180 degrees) in a 64x64 image with 16x16 tiles, a tile at (0, 0)
				// moves to (48, 48). Codes 1, 3, 5 and 7 swap the axes.
				switch( tileInfos[i].transform )
				{
					case 1:
						newX = ih - h - y;
						newY = x;
						break;
					case 2:
						newX = iw - w - x;
						newY = ih - h - y;
						break;
					case 3:
						newX = y;
						newY = iw - w - x;
						break;
					case 4:
						newX = iw - w - x;
						newY = y;
						break;
					case 5:
						newX = y;
						newY = x;
						break;
					case 6:
						newX = x;
						newY = ih - h - y;
						break;
					case 7:
						newX = ih - h - y;
						newY = iw - w - x;
						break;
				}
				tileInfos[i].srcX = newX;
				tileInfos[i].srcY = newY;
			}
		}
	}
	
	public final byte getTileWidth()
	{
		return tileWidth;
	}
	
	public final byte getTileHeight()
	{
		return tileHeight;
	}
	
        public final int getMapPixelWidth()
	{
		return mapColumns * tileWidth;
	}
        
        public final int getMapPixelHeight()
	{
		return mapRows * tileHeight;
	}
        
	public final short getMapColumns()
	{
		return mapColumns;
	}
	
	public final short getMapRows()
	{
		return mapRows;
	}
	
	/**
	 * The arguments run (layer, column, row), but the grid is indexed [layer][row][column].
	 */
	public final short getLayerValue( int layer, int col, int row )
	{
		return layers[layer][row][col];
	}
	
	public final byte getCollision( int col, int row )
	{
		return collision[row][col];
	}
	
	/**
	 * Grids, collision data and dimensions stay until the next loadLayer.
	 */
	public final void releaseResources()
	{
		if( tileInfos != null )
		{
			for( int i = 0; i < tileInfos.length; i++ )
			{
				tileInfos[i] = null;
			}
			tileInfos = null;
		}
		if( groups != null )
		{
			for( int i = 0; i < groups.length; i++ )
			{
				groups[i] = null;
			}
			groups = null;
		}
		if( tileImages != null )
		{
			for( int i = 0; i < tileImages.length; i++ )
			{
				tileImages[i] = null;
			}
			tileImages = null;
		}
	}
	
	/**
	 * Values are 1-based: 0, negatives and values above the record count give false. Otherwise any
	 * bit shared with flag gives true.
	 */
	public final boolean hasFlag( int tileIndex, byte flag )
	{
		boolean hasFlag;
		if(tileIndex > tileInfos.length || tileIndex < 1 )
		{
			hasFlag = false;
		}
		else
		{
			if( ( tileInfos[tileIndex - 1].flags & flag ) == 0 )
			{
				hasFlag = false;
			}
			else
			{
				hasFlag = true;
			}
		}
		return hasFlag;
	}
	
	
	// ------------------------------引擎------------------------------
	
	private int animX;
	private int animY;
	private int lastX;
	private int lastY;
	private int pendingX;
	private int pendingY;
	private int pendingCount;
	private int fx;
	private int fy;
	private int fz;
	private int flagA;
	private int flagB;
	private Image spareImage;
	private Graphics graphics;
	private boolean dirty;
        
	/**
	 * With 16-pixel tiles, a 240-pixel screen and viewX 20: startCol is 1, widthRem is 1 and
	 * extraCols is 0, so endCol = 1 + 15 + 0 + 1 = 17.
	 */
	private void updateBounds()
	{
		int widthRem = viewX % tileWidth != 0 ? 1 : 0;
		int heightRem = viewY % tileHeight != 0 ? 1 : 0;
		
		startCol = viewX / tileWidth;
		endCol = startCol + screenWidth / tileWidth + extraCols + widthRem;
		startRow = viewY / tileHeight;
		endRow = startRow + screenHeight / tileHeight + extraRows + heightRem;
	}
	
	/**
	 * Coordinates are not clamped; cells outside the map fall inside the range and are skipped
	 * while drawing.
	 */
	public final void setViewport( int x, int y )
	{
		viewX = x;
		viewY = y;
		updateBounds();
	}
        
	/**
	 * Needs a loaded layer, because the tile size divides the screen size here and in
	 * updateBounds.
	 */
	public final void initScreen( int screenWidth, int screenHeight )
	{
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		if( this.screenWidth % tileWidth != 0 )
		{
			extraCols = 1;
		}
		if( this.screenHeight % tileHeight != 0 )
		{
			extraRows = 1;
		}
		
		updateBounds();
	}
	
	public final int getViewX()
	{
		return viewX;
	}
	
	public final int getViewY()
	{
		return viewY;
	}
	
	public final void resetAnimState()
	{
		animX = 0;
		animY= 0;
		pendingCount = 0;
		fy = 0;
		fx = 0;
		fz = 0;
		lastX = 0;
		lastY = 0;
		pendingX = 0;
		pendingY = 0;
		flagA = 0;
		flagB = 0;
		spareImage = null;
		graphics = null;
		dirty = false;
	}
	
	private final void drawTile( Graphics g, int x, int y, int tile )
	{
		drawImageRotatedClipped( g, tileImages[tileInfos[tile - 1].imageIndex], x, y, tileInfos[tile - 1].srcX, tileInfos[tile - 1].srcY, tileWidth, tileHeight, tileInfos[tile - 1].transform );
	}
	
	/**
	 * The group's first entry picks the record whose image and transform are used; the source
	 * origin comes from the record at that entry's baseTile.
	 */
	private final void drawObject( Graphics g, int x, int y, int tile )
	{
		int id = tile - overlayBoundary - 1;
		byte aux = tileInfos[groups[id].xs[0]].imageIndex;
		short index = tileInfos[groups[id].xs[0]].baseTile;
		byte r = tileInfos[groups[id].xs[0]].transform;
		
		drawImageRotatedClipped( g, tileImages[aux], x, y, tileInfos[index].srcX, tileInfos[index].srcY, tileWidth, tileHeight, r );
	}
	
	/**
	 * Later depths paint over earlier ones. A cell's screen position is its map pixel position
	 * minus the view origin.
	 */
	public final void drawLayers( Graphics g )
	{
		if( loaded )
		{
			// 绘制背景
			if( hasOverlay )
			{
				fillRect( g, 0, 0, screenWidth, screenHeight, overlayIndex );
			}
		
			// 绘制图层
			for( int i = 0; i < layers.length; i++ )
			{
				for( int row = startRow; row < endRow; row++ )
				{

					for( int col = startCol; col < endCol; col++ )
					{
						if( row < 0 || col < 0 || row >= mapRows || col >= mapColumns )
						{
							// 不可绘制的区域
						}
						else
						{
							// 基础图元或图形层
							short tile = layers[i][row][col];

							if( tile > 0 && tile <= overlayBoundary )
							{
								drawTile( g, col * tileWidth - viewX, row * tileHeight - viewY, tile );
							}

							// 对象层
							if( tile > overlayBoundary )
							{
								drawObject( g, col * tileWidth - viewX, row * tileHeight - viewY, tile );
							}
						}
					}
				}
			}
		}
	}
	
	
	
	// ------------------------------core------------------------------
	
	private static int toRotation( int rot )
	{
		// Codes 1 to 7 map to DirectGraphics rotation and flip constants; any other value gives 0,
		// which means untransformed.
		int result = 0;
		switch( rot )
		{
                    case 1:
                            result = DirectGraphics.ROTATE_270;
                            break;
                    case 2:
                            result = DirectGraphics.ROTATE_180;
                            break;
                    case 3:
                            result = DirectGraphics.ROTATE_90;
                            break;
                    case 4:
                            result = DirectGraphics.FLIP_HORIZONTAL;
                            break;
                    case 5:
                            result = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_270;
                            break;
                    case 6:
                            result = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_180;
                            break;
                    case 7:
                            result = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90;
                            break;
		}
		return result;
	}
	
	// ------------------------------图形操作------------------------------

	public static void drawLine( Graphics g, int x1, int y1, int x2, int y2, int color )
	{
		g.setColor( color );
		g.drawLine( x1, y1, x2, y2 );
	}
	
	public static void drawRect( Graphics g, int x, int y, int w, int h, int color )
	{
		g.setColor( color );
		g.drawRect( x,  y,  w,  h );
	}
	
	public static void fillRect( Graphics g, int x, int y, int w, int h, int color )
	{
		g.setColor( color );
		g.fillRect( x, y, w, h );
	}
        
        public static void drawText( Graphics g, String txt, int x, int y, int color, int anchor )
        {
            g.setColor( color );
            g.drawString( txt, x, y, anchor );
        }
        
        public static void drawShadowedText( Graphics g, String txt, int x, int y, int shadowX, int shadowY, int color, int shadowColor, int anchor )
        {
            g.setColor( shadowColor );
            g.drawString( txt, x + shadowX, y + shadowY, anchor );
            
            g.setColor( color );
            g.drawString( txt, x, y, anchor );
        }        
        
        /**
         * Four copies, offset one pixel in each direction, form the outline under the main text.
         */
        public static void drawOutlinedText( Graphics g, String txt, int x, int y, int color, int outlineColor, int anchor )
        {
            g.setColor( outlineColor );
            g.drawString( txt, x - 1, y,     anchor );
            g.drawString( txt, x + 1, y,     anchor );
            g.drawString( txt, x,     y - 1, anchor );
            g.drawString( txt, x,     y + 1, anchor );

            g.setColor( color );
            g.drawString( txt, x, y, anchor );
        }        
                
	public static void drawImage( Graphics g, Image img, int x, int y )
	{
	    if( img != null )
	    {
	    	g.drawImage( img, x, y, Graphics.TOP | Graphics.LEFT );
	    }
	}
        
	/**
	 * The clip is narrowed to the destination and the whole image is drawn shifted by the source
	 * offset; then the caller's clip is restored. E.g. with xPos 32 the image is drawn at x - 32.
	 */
	public static void drawImageClipped( Graphics g, Image img, int x, int y, int xPos, int yPos, int w, int h )
	{
		if( img != null && w > 0 && h > 0 )
		{
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			g.setClip( x, y, w, h );
			g.drawImage( img, x - xPos, y - yPos, Graphics.LEFT | Graphics.TOP );
			g.setClip( cx, cy, cw, ch );
		}
	}
	
	public static void drawImageRotated( Graphics g, Image img, int x, int y, byte rotation )
	{
		if( img != null )
		{
			DirectGraphics dg = DirectUtils.getDirectGraphics( g );
			dg.drawImage( img, x, y, Graphics.LEFT | Graphics.TOP, toRotation( rotation ) );
		}
	}
        
	public static void drawImageRotatedClipped( Graphics g, Image img, int x, int y, int xPos, int yPos, int w, int h, byte rotation )
	{
		if( img != null && w > 0 && h > 0 )
		{
			// 当前剪切区域
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			
			DirectGraphics dg = DirectUtils.getDirectGraphics( g );
			g.setClip( x, y, w, h );
			dg.drawImage( img, x - xPos, y - yPos, Graphics.LEFT | Graphics.TOP, toRotation( rotation ) );
			g.setClip( cx, cy, cw, ch );
		}
	}
        
	/**
	 * The sign is dropped, and digit d is taken from the strip at d * frameWidth. For 305, frames
	 * 3, 0 and 5 are drawn at x, x + frameWidth and x + 2 * frameWidth.
	 */
	public static void drawNumber( Graphics g, Image img, int num, int x, int y, int frameWidth, int frameHeight, int anchor, boolean horizontal, int spacing )
	{
		int number = Math.abs( num );
		String numbers = Integer.toString( number );
		
		for( int i = 0; i < numbers.length(); i++ )
		{
			drawImageClipped( g, img, x, y, ( numbers.charAt( i ) - '0' ) * frameWidth, 0, frameWidth, frameHeight );
			x += frameWidth;
		}
	}
}
