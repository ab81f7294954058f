import java.io.InputStream;
import java.io.InputStreamReader;

public final class LocalizedStrings {
	

	
	/**
	 * Shared by every instance; each constructor call refills it, and getString reads it
	 * statically.
	 */
	private static String[]strings;

	
	
	public LocalizedStrings() throws Exception
	{
		/////////////////////////////////////////////////////////////////
		//Load localization bin file as Strings
		
		strings = new String[39];

		try
		{
			int candidate = localeIndex(System.getProperty("microedition.locale"));
			loadStrings(candidate);
		}
		catch( Exception e )
		{
			//English if the locale's file can't be read; an error there is passed on
			loadStrings(0);
		}		
		

		
	}

	/**************************************************************************
	 * Some fonts don't display accented characters, so placeholder chars
	 * in the text are replaced by the accented ones
	 *************************************************************************/
	private static String decodeChars( String text )
	{
		String result = "";
		// Builds the result one character at a time, so the cost grows with the square of the
		// length.
		for( int i = 1; i <= text.length(); i++ )
		{
			//Convert placeholder chars to accented chars
			String currentChar = text.substring( i-1, i );
			if( currentChar.compareTo("|") == 0 )	
				currentChar = "\u00E0"; //grave a
			else if( currentChar.compareTo("~") == 0 )	
				currentChar = "\u00E9";	//acute e
			else if( currentChar.compareTo(";") == 0 )	
				currentChar = "\u00E4";	//umlaut a
			else if( currentChar.compareTo("`") == 0 )	
				currentChar = "\u00F6";	//umlaut o
			else if( currentChar.compareTo("=") == 0 )	
				currentChar = "\u00E5";	//ring a
			else if( currentChar.compareTo("{") == 0 )	
				currentChar = "\u00EB";	//umlaut e
			else if( currentChar.compareTo("}") == 0 )	
				currentChar = "\u00FC"; //umlaut u
				

			result = result + currentChar;
		}
		return result;
	}
	
	/**************************************************************************
	 * Calculate what language to show based on the locale's language code 
	 *************************************************************************/
	private static int localeIndex( String ucid )
	{
		// Only the first two characters are used, so "fr-CA" and "fr" both give index 1.
		if( ucid == null || ucid.length() < 2 ) return 0;
		String s = ucid.substring( 0, 2 ).toLowerCase();
	
		//Now check language
		if( s.equals("fr")) return 1;
		else if( s.equals("cf")) return 1;
		else if( s.equals("en")) return 0;
		else if( s.equals("de")) return 2;
		else if( s.equals("es")) return 3;
		else if( s.equals("it")) return 4;
		else if( s.equals("sv")) return 5;
		else if( s.equals("pl")) return 6;
		else if( s.equals("pt")) return 7;
		
		//by default is english
		return 0;		

	}
	
	public static final String getString( int index )
	{
	 // Decodes on every call rather than once at load time; a null entry throws here.
	 return decodeChars(strings[index]);
	}
	
	private void loadStrings( int idx )
	 throws Exception
	{
	 int index = 0;
	 //1. this grabs the resource and dumps it into a string
	 strings[0] = "";
	 String txt = null;
	 String currentChar;
	 // The language index picks the file, e.g. index 2 gives "/l2.bin".
	 String binName = "/l" + idx + ".bin";
	 txt = ( readResource( binName ) );
	 for ( int c = 1; c <= txt.length(); c++)
	 {
	  //2. this splits the string into one entry per line,
	  // dropping carriage returns
	  currentChar = txt.substring(( c - 1  ), c );
	  // Each '\n' starts a new entry, so a file ending in a newline leaves a trailing empty entry.
	  if ( currentChar.compareTo("\n") == 0 )
	  {
	   index++;
	   strings[index] = "";
	  }
	  else
		  if ( currentChar.compareTo("\r") != 0 )
		   strings[index] = strings[index] + currentChar;
	 }
	}
	public final String readResource( String resource )
	
	{
	 InputStream is = null;
	 InputStreamReader isr = null;
	 StringBuffer b = null;
	 try
	 {
		is = getClass().getResourceAsStream(resource);
	  if(is == null)
	   throw new Exception("File Does Not Exist");
	  // read the file as ISO-8859-1 characters
	  isr = new InputStreamReader(is, "ISO8859_1");
	  int chunk = 0;
	  b = new StringBuffer();
	  // Reads one character per call until read returns -1.
	  while ( ( chunk = isr.read() ) > -1 ) {
	   // append chunks of data into buffer
	   b.append( ( char ) chunk );
	  }
	  isr.close();
	 } catch (Exception e)
	 {
	  // The error is only printed; b stays null when the stream is missing, so the return below
	  // throws.
	  System.out.println( e );
	 }
	 return b.toString();
	}
	
	
}
