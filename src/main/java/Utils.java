/*
 * Static helpers that load a PNG by name and read a two-byte-per-character text resource. They
 * also give random picks from 0 to 4, wrap lines by font width and take out text between
 * delimiters. The only state they share is one Random instance.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Utils
{
	private static Random random = new Random();
	
	/**
	 * On an IOException a message is printed and null is returned.
	 */
	public static Image loadImage( String name )
	{
		Image image = null;
		try
		{
			image = Image.createImage( "/" + name + ".png" );
		}
		catch( IOException ioe )
		{
			System.out.println( "不能装载图片：" + name );
		}
		return image;
	}
	
	public static int nextRandom( int key )
	{
		int r = random.nextInt();

		// Make the random number positive
		r &= 0x7fffffff;

		// Clearing the sign bit keeps the result in 0..4: -7 becomes 2147483641, and 2147483641 %
		// 5 = 1.
		return r % 5;
	}
        
        public static String readText( String res )
        {
            InputStream is = res.getClass().getResourceAsStream( "/" + res );

            StringBuffer sb = new StringBuffer();

            try
            {
                // 手动去除文件头。
                is.read();
                is.read();

                int ch = 0, ch2 = 0;

                while( true )
                {
                    ch = is.read();
                    ch2 = is.read();
                    if( ( ch | ch2 ) < 0 )
                    {
                        break;
                    }
                    // Low byte first: 0x41 then 0x00 gives 'A'. Reading stops once either byte is
                    // -1.
                    sb.append( ( char )( ( ch2 << 8 ) | ch ) );
                }
                
                is.close();
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }

            return sb.toString();
        }
        
	/**
	 * Lines are built greedily. Starting from the previous length, wrapLength shrinks while the
	 * text is too wide or grows while one more character fits. A fitting newline past index 0 ends
	 * a line early. Empty text gives an empty array.
	 */
	public static String[] wrapText( String text, Font font, int width )
	{
		Vector outputText = new Vector();
		String remainingText = text;

		// As long there is still some text
		int wrapLength = 1;
		while ( !remainingText.equals("") )
		{
			int newLine = remainingText.indexOf( '\n' );
			if ( (newLine > 0) && (font.stringWidth(remainingText.substring(0, newLine)) < width) )
			{
				outputText.addElement( remainingText.substring(0, newLine - 1) );
				remainingText = remainingText.substring( newLine + 1 );
				wrapLength = newLine + 1;
				continue;
			}
			if(wrapLength >= remainingText.length())
			{
				wrapLength = remainingText.length();
			}
			else
			{
				if(font.stringWidth(remainingText.substring(0, wrapLength)) > width)
				{
					while( wrapLength < remainingText.length() && font.stringWidth( remainingText.substring(0, wrapLength) ) > width )
					{
						wrapLength--;
					}
				}
				else
				{
					while( wrapLength < remainingText.length() && font.stringWidth( remainingText.substring(0, wrapLength + 1) ) <= width )
					{
						wrapLength++;
					}
				}
			}
			outputText.addElement( remainingText.substring(0, wrapLength) );
			remainingText = remainingText.substring(wrapLength);
		}
		String[] result = new String[outputText.size()];
		for(int i=0; i<result.length; i++)
		{
			result[i] = ((String)outputText.elementAt(i)).trim();
		}
		return result;
	}
        
        
	/**
	 * Returns the trimmed text after the occurrence of start numbered index (counted from 0), up
	 * to the next end. An empty start or end means the string's edge, and a missing delimiter
	 * gives "". For "[a][b]" with "[", "]" and index 1 the result is "b".
	 */
	public static String substringBetween( String s, String start, String end, int index )
	{
            String tmp = "";

            int startIndex = 0;
            int endIndex = s.length();

            if( !start.equals( "" ) )
            {
                startIndex = s.indexOf( start );
                for( int i = 0; i < index && startIndex != -1; i++ )
                {
                    startIndex = s.indexOf( start, startIndex + start.length() );
                }

            }
            if( !end.equals( "" ) )
            {
                endIndex = s.indexOf( end, startIndex + start.length() );
            }

            if( startIndex != -1 && endIndex != -1 )
            {
                tmp = s.substring( startIndex + start.length(), endIndex );
            }

            return tmp.trim();
	}
}
