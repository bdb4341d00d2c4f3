/*
 * Static wrapper over the MIDP device APIs for fonts, timing, images, resources, record stores,
 * sound and the canvas singletons. Errors from images, resources and record stores are swallowed
 * and become null or a silent no-op, so callers must check for null. Saved data lives in record
 * stores named "RMS" plus a slot number, each read and written as the record at index 0.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Platform
{
	public static Graphics graphics;
	public static final Painter canvas = new Painter();
	public static Font[] fonts;

	public static final void initFonts()
	{
		// Fonts come in small, medium and large sizes, each as a plain and bold pair. fontHeight
		// and stringWidth index this array, so initFonts must run first.
		fonts = new Font[ 6 ];
		fonts[ 0 ] = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		fonts[ 1 ] = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
		fonts[ 2 ] = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
		fonts[ 3 ] = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		fonts[ 4 ] = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE );
		fonts[ 5 ] = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
	}

	public static final void quitApp()
	{
		GameCanvas.instance.stop();
	}

	public static final void sleep( int millis )
	{
		// Zero or negative waits yield instead of sleeping. An interrupt ends the sleep early
		// without error.
		if ( millis <= 0 )
		{
			Thread.yield();
		}
		else
		{
			try
			{
				Thread.sleep( millis );
			}
			catch ( InterruptedException e )
			{
			}
		}

	}

	public static final long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	public static final void copyArray( Object src, int srcPos, Object dest, int destPos, int length )
	{
		System.arraycopy( src, srcPos, dest, destPos, length );
	}

	public static final String getLocale()
	{
		return System.getProperty( "microedition.locale" );
	}

	public static final String getAppProperty( String key )
	{
		return PlatformMIDlet.instance.getAppProperty( key );
	}

	public static final void openUrl( String url )
	{
		// All updatables stop before the request. After a 300 ms pause the MIDlet is destroyed
		// whether or not platformRequest succeeded.
		Updatable.stopAll();

		try
		{
			PlatformMIDlet.instance.platformRequest( url );
		}
		catch ( Exception e )
		{
		}

		sleep( 300 );
		PlatformMIDlet.instance.destroyApp( true );
	}

	public static final DataReader openResourceStream( String name )
	{
		InputStream stream;
		// Returns null when the resource is absent.
		if ( ( stream = PlatformMIDlet.instance.getClass().getResourceAsStream( name ) ) == null )
		{
			return null;
		}
		else
		{
			return new DataReader( new DataInputStream( stream ) );
		}
	}

	public static final byte[] loadRecord( int slot )
	{
		// Slot 3 reads the store named RMS3. Null when the store is missing, empty or unreadable.
		return readRecordStore( "RMS" + slot, 0 );
	}

	public static final void saveRecord( int slot, byte[] data, int length )
	{
		try
		{
			writeRecordStore( "RMS" + slot, 0, data, length );
		}
		catch ( Exception e )
		{
		}

	}

	public static final Updatable createSound( int mode, byte[] data )
	{
		return new SoundPlayer( mode, data );
	}

	public static final Painter getCanvas()
	{
		return canvas;
	}

	public static final int getScreenWidth()
	{
		return GameCanvas.screenWidth;
	}

	public static final int getScreenHeight()
	{
		return GameCanvas.screenHeight;
	}

	public static final Bitmap createImage( int id, byte[] data, int offset, int length )
	{
		Image image = Image.createImage( data, offset, length );
		return new Bitmap( image );
	}

	public static final Bitmap loadImage( int id, String name )
	{
		Image image;
		if ( ( image = openImage( name ) ) == null )
		{
			return null;
		}
		else
		{
			return new Bitmap( image );
		}
	}

	private static Image openImage( String name )
	{
		InputStream stream;
		if ( ( stream = PlatformMIDlet.instance.getClass().getResourceAsStream( name ) ) == null )
		{
			return null;
		}
		else
		{
			return decodeImage( stream );
		}
	}

	private static Image decodeImage( InputStream stream )
	{
		Image image;
		try
		{
			image = Image.createImage( stream );
			// A successful decode is followed by a 50 ms sleep. The finally block closes the
			// stream on success and on failure, and a decode error returns null.
			sleep( 50 );
		}
		catch ( Exception e )
		{
			return null;
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch ( Exception e )
			{
			}

		}

		return image;
	}

	public static final Bitmap createRgbImage( int[] rgb, int width, int height )
	{
		return new Bitmap( Image.createRGBImage( rgb, width, height, true ) );
	}

	public static final void flushScreen()
	{
		GameCanvas.repaintAndWait();
	}

	public static final int fontHeight( int font )
	{
		return fonts[ font ].getHeight();
	}

	public static final int stringWidth( int font, String text )
	{
		return fonts[ font ].stringWidth( text );
	}

	private static byte[] readRecordStore( String name, int index )
	{
		RecordStore store = null;

		byte[] record;
		try
		{
			// Opening with false throws for a missing store, which the catch turns into null.
			// Record ids start at 1, hence 1 + index.
			if ( ( store = RecordStore.openRecordStore( name, false ) ).getNumRecords() < index + 1 )
			{
				return null;
			}

			record = store.getRecord( 1 + index );
			return record;
		}
		catch ( Exception e )
		{
			record = null;
		}
		finally
		{
			if ( store != null )
			{
				try
				{
					store.closeRecordStore();
				}
				catch ( RecordStoreException e )
				{
				}
			}

		}

		return record;
	}

	private static void writeRecordStore( String name, int index, byte[] data, int length )
	{
		RecordStore store = null;

		try
		{
			// Opening with true creates the store when it does not exist.
			int numRecords = ( store = RecordStore.openRecordStore( name, true ) ).getNumRecords();
			if ( numRecords < index + 1 )
			{
				// pad missing records with one-byte placeholders before appending
				int padding = index + 1 - numRecords - 1;

				// padding equals index minus numRecords. For index 0 on an empty store it is 0, so
				// only the real record is added. Placeholders copy data's first byte.
				for ( int i = 0; i < padding; ++i )
				{
					store.addRecord( data, 0, 1 );
				}

				store.addRecord( data, 0, length );
				return;
			}

			// An existing record is overwritten in place. Failures are ignored, and the store is
			// still closed.
			store.setRecord( 1 + index, data, 0, length );
		}
		catch ( Exception e )
		{
		}
		finally
		{
			try
			{
				if ( store != null )
				{
					store.closeRecordStore();
				}
			}
			catch ( RecordStoreException e )
			{
			}

		}

	}
}
