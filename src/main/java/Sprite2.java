/*
 * Loads packed sprite animations from binary game data into short arrays, plays them step by step,
 * and draws each step's images, lines, rectangles, ellipses and triangles onto a MIDP Graphics.
 * Images named by sprites go into a static cache of parallel slot arrays with use counts, so
 * sprites that share a texture share one decoded Image. In palette mode each texture is turned
 * into an uncompressed PNG built in memory (stored deflate blocks, Adler-32 and CRC-32 checksums)
 * and passed to Image.createImage. initialize must run first, then loadFrames or loadFrameSets
 * build the arrays that a Sprite2 wraps. advance moves through steps by elapsed milliseconds, and
 * release hands cache references back.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2
{	
	/**
	 * Holds true as initialized, which selects the palette branches in loadFrames, loadImage,
	 * cacheImage and initialize.
	 */
	private static boolean usePalettes = "null".equals("null");
	
	/**
	 * One entry per frame set as returned by loadFrames; null entries are allowed, and every
	 * accessor then returns a neutral value instead of reading it.
	 */
	private short[][] frames;	
	
	public int currentFrame;
	public int step;
	/**
	 * Index into the current frame set where the current step's part count starts, with the link
	 * bit already masked off.
	 */
	private int primOffset;
	/**
	 * Length of the current step in the same units as the advance argument; steps without a stored
	 * duration get 0x7FFF.
	 */
	private int duration;
	private int elapsed;
	/**
	 * When true, advance drops leftover time on each step change; when false, the overshoot
	 * carries into the next step.
	 */
	private boolean looping = true;
	/**
	 * Passes through the frame set before isFinished turns true; -1 never reaches zero, so
	 * playback repeats forever.
	 */
	private int repeatCount;
	private int remainingRepeats;

	/**
	 * Added to the draw position after the origin is subtracted; both stay zero unless set
	 * elsewhere.
	 */
	private short offsetX;	
	private short offsetY;
	
	/**
	 * Slot i of images, useCounts, keys and flags describes one cached texture; a key of -1 marks
	 * a released slot that cacheImage can reuse.
	 */
	private static Image[] images = new Image[0];
	private static int[] useCounts = new int[0];	
	private static int[] keys = new int[0];		
	private static int[] flags = new int[0];	
	
	/**
	 * Number of slots with key -1, so cacheImage knows whether to grow the arrays or reuse a slot.
	 */
	private static int freeSlots = 0;
	
	/**
	 * One array per palette, each color packed as 0xRRGGBBFF.
	 */
	private static int[][] palettes;
	private static Image emptyImage;
			
	public Sprite2( short[] aFrames, boolean looping )
	{
		this( new short[][] { aFrames }, looping );
	}
	
	/**
	 * Adds one use per image command in every set, balancing the decrement that release applies
	 * later.
	 */
	public Sprite2( short[][] aFrames, boolean looping )
	{		
		frames = aFrames;
		
		for( int i = frames.length; --i >= 0; )
		{
			short[] frame;
			if( ( frame = frames[i] ) != null )
				updateUseCounts( frame, 1 );
		}
		
		// A true looping argument becomes repeat count -1, which nextStep never decrements, so the
		// animation wraps forever; false gives a single pass that then holds the last step. The
		// looping field itself is set false.
		setFrame( 0, looping ? -1 : 1, false );
	}
	
	/**
	 * Decodes resource aId into a flat short array: [0..3] origin x, origin y, width, height; [4]
	 * step count; from 6 a table of (offset, duration) pairs, two per step; then each step's parts
	 * and draw commands. Returns null for id -1.
	 */
	public static short[] loadFrames( int aId )
	{
		if( aId == -1 )
			return null;
			
		int i, j, k;
		int f;
		int p;
		int t;
		int textureId;
		short frame;
		short frameSize;
		short duration;
		short parts;
		short commandCount;
		short type;
		short scale;
		byte[] data;
		short[] sprite;
		
		// The first two bytes form a big-endian header word; bit 15 selects one-byte coordinates,
		// bit 14 linked steps, and the low 14 bits give the output array length.
		i = ( data = GameEngine.loadData( aId ) )[ j = 0 ]; j++;
		frame = (short)( ( i << 8 ) | ( data[ j ] & 0xFF ) ); j++;
		
		boolean isLinked = (frame & 0x4000) == 0x4000;
		boolean byteCoords = (frame & 0x8000) == 0x8000;
		frameSize = (short)(frame & ( ~0xC000 ));

		sprite = new short[ frameSize ];
		
		sprite[ 4 ] = 1; // assume 1 step by default ( single image )
		
		if( isLinked ) // the step count follows the header word
			sprite[ 4 ] = (short)( ( data[ j ++ ] ) );	
				
		if( byteCoords ) // each coord uses one byte
		{
			// Positions are signed bytes while sizes are unsigned, so width and height reach 255
			// instead of 127.
			sprite[ 0 ] = (short)( data[ j++ ] );
			sprite[ 1 ] = (short)( data[ j++ ] );
			sprite[ 2 ] = (short)( data[ j++ ] & 0xFF );
			sprite[ 3 ] = (short)( data[ j++ ] & 0xFF );
		}
		else // each coord uses two bytes
		{	
			sprite[ 0 ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
			sprite[ 1 ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
			sprite[ 2 ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
			sprite[ 3 ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
		}
		
		// Step data starts right after the table; with 3 steps it begins at 6 + 3 * 2 = 12.
		p = 6 + ( sprite[ 4 ] << 1 );
							
		for( f = 0; f < sprite[ 4 ]; f++ ) // f = step index
		{
			i = p;
							
			frame = -1;
	
			duration = 0x7FFF;
							
			// A linked step stores a step index plus a big-endian duration; index -1 means the
			// step carries its own data, any other index reuses that step's data, whose table
			// entry must already be written, so it has to be an earlier step.
			if( isLinked )
			{																	
				frame = (short)data[ j++ ];
				duration = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
			}
			
			if( frame == -1 )	
			{																	
				// The command count comes before the parts in the stream but is stored after them,
				// so draw and updateUseCounts find it at offset + 1 + parts * 5.
				commandCount = (short)( data[ j++ ] & 0xFF );
												
				parts = (short)( data[ j++ ] & 0xFF );
				sprite[ p++ ] = parts;
				
				// each part is a type followed by four values
				
				for( k = 0; k < parts; k++ )
				{
					sprite[ p++ ] = (short)( data[ j++ ] & 0xFF );
					
					if( byteCoords ) // each coord uses one byte
					{	
						sprite[ p++ ] = (short)data[ j++ ];
						sprite[ p++ ] = (short)data[ j++ ];
						sprite[ p++ ] = (short)( data[ j++ ] & 0xFF );
						sprite[ p++ ] = (short)( data[ j++ ] & 0xFF );
					}
					else // each coord uses two bytes
					{										
						sprite[ p++ ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
						sprite[ p++ ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
						sprite[ p++ ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
						sprite[ p++ ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
					}					
				}
								
				// read commands
				
				sprite[ p++ ] = commandCount;
				
				for( k = 0; k < commandCount; k++ )
				{				
					// One command byte packs type in bits 0 to 2, scale minus one in bits 3 to 5
					// and flip bits in 6 and 7; 0x48 gives type 0, scale 2 and flip 1.
					type = (short)( data[ j ] & 0x07 );
					sprite[ p ] = type;
					p++;
					
					t = ( data[ j ] >> 6 ) & 3;
					scale = (short)( 1 + ( ( data[ j++ ] >> 3 ) & 7 ) );

					if( type == 0 )
					{	
						// Texture ids are stored as 32-bit big-endian values.
						textureId = ( data[ j++ ] << 24 ) | ( ( data[ j++ ] & 0xFF ) << 16 ) | ( ( data[ j++ ] & 0xFF ) << 8 ) | ( data[ j++ ] & 0xFF );		
							
						short palette = 0;
						
						if( usePalettes )
							palette = (short)( data[ j++ ] & 0xFF );
						
						if( byteCoords )
						{					
							sprite[ p ] = (short)data[ j++ ];
							p++;
							sprite[ p ] = (short)data[ j++ ];
							p++;
						}
						else
						{
							sprite[ p++ ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
							sprite[ p++ ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
						}
						
						// Stores the cache slot with the flip bits shifted to bit 13, which draw
						// unpacks again.
						sprite[ p++ ] = cacheImage( textureId, palette, t, scale, true );
					}
					else 
					{
						// color
						sprite[ p++ ] = (short)( data[ j++ ] & 0xFFFF );
						// The color is kept as two entries: the high part first, then the low 16
						// bits read big-endian, joined again in draw.
						sprite[ p++ ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );

						if( byteCoords )
						{					
							sprite[ p ] = (short)data[ j++ ];
							p++;
							sprite[ p ] = (short)data[ j++ ];
							p++;
							
							// Type 5 is a triangle with a third vertex, type 3 a line whose second
							// point is signed, and other shapes hold an unsigned width and height.
							if( type == 5 )
							{
								sprite[ p ] = (short)data[ j++ ];
								p++;
								sprite[ p ] = (short)data[ j++ ];
								p++;
								sprite[ p ] = (short)data[ j++ ];
								p++;
								sprite[ p ] = (short)data[ j++ ];
								p++;
							}
							else
								if( type == 3 )
								{
									sprite[ p ] = (short)data[ j++ ];
									p++;
									sprite[ p ] = (short)data[ j++ ];
									p++;
								}
								else
								{
									sprite[ p ] = (short)( data[ j++ ] & 0xFF );
									p++;
									sprite[ p ] = (short)( data[ j++ ] & 0xFF );
									p++;
								}
						}
						else // each coord uses two bytes
						{					
							sprite[ p++ ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
							sprite[ p++ ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
							sprite[ p++ ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
							sprite[ p++ ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
							
							// a triangle has a third vertex
							if( type == 5 )
							{
								sprite[ p++ ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
								sprite[ p++ ] = (short)( ( data[ j++ ] << 8 ) | ( data[ j++ ] & 0xFF ) );
							}
						}
					}					
				} // for all the commands				
				
				// step table entry at 6 + step * 2 points to the step data
				
				sprite[ 6 + ( f << 1 ) ] = (short)i;
			}
			else // linked step reuses the data of another step
				sprite[ 6 + ( f << 1 ) ] = (short) ( 0x8000 | sprite[ 6 + ( frame << 1 ) ] );
						
			// write in step duration
			
			sprite[ 6 + ( f << 1 ) + 1 ] = duration;							
		} // for all steps

		// Each image command has already raised nothing in useCounts; the counts only change when
		// a Sprite2 wraps the array.
		return sprite;		
	} 
	
	/**
	 * Loads the sets in reverse order; ids of -1 leave null entries.
	 */
	public static short[][] loadFrameSets( int[] aIds )
	{		
		short[][] sets = new short[ aIds.length ][];
		
		for( int i = aIds.length; --i >= 0; )
			sets[ i ] = loadFrames( aIds[ i ] );
			
		return sets;
	}
	
	public final short[] getCurrentFrame() 
	{
		return frames[ currentFrame ];
	}		

	/**
	 * Returns -1 when the current set is null, otherwise the start of the current step's data in
	 * getCurrentFrame.
	 */
	public final int getDataOffset() 
	{	
		if( frames[ currentFrame ] == null )
			return -1;			
		 
		return primOffset;
	}	

	/**
	 * Each call counts at least 1, so a zero delta still makes progress. With duration 100,
	 * elapsed 90 and a delta of 30, elapsed reaches 120, then drops to 20 on the next step when
	 * looping is false; the loop lets one long delta skip several short steps.
	 */
	public final void advance( int aDtMs ) 
	{
		if( frames[ currentFrame ] == null )
			return;
		
		elapsed += Math.max( 1, aDtMs );
		
		while( elapsed >= duration )
		{
			if( looping )
				elapsed = 0;
			else
				elapsed -= duration;
			nextStep();				
		}						
	}
	
	public final void draw( Graphics aGraphics, int x, int y )
	{	
		short[] frame;
		
		if( ( frame = frames[ currentFrame ] ) == null )
			return;
		
		// Subtracting the origin makes x, y the spot where the sprite's origin lands.
		final int dx = x - frame[ 0 ];
		final int dy = y - frame[ 1 ];
		
		final int sx = dx + offsetX;
		final int sy = dy + offsetY;

		// skip the parts ( 5 values each ) to reach the draw commands
		
		int partCount = frame [ primOffset ];
		final int partSize = 5;
		int p; 
		int type;
		// Parts take 5 shorts each, so p lands on the command count and each ++p below reads the
		// next field.
		int commandCount = frame [ p = primOffset + partCount * partSize + 1 ];
		
		for( int i = commandCount; --i >= 0; ) // read for all commands
		{
			type = frame[ ++p ];
			
			if( type == 0 )
			{
				// parse drawimage command
					
				final int x1 = frame[ ++p ];
				final int y1 = frame[ ++p ];
				final int texture = frame[ ++p ];
				// Bits 13 and up carry the flip flags and the low 11 bits the cache slot, matching
				// what cacheImage returns.
				final int t = texture >>> 13; // flip flags
				final Image img = images[ texture & 0x07FF ];
				
				// Only flipped images go through the Nokia DirectGraphics call; the plain path
				// uses Graphics.drawImage.
				if( t != 0 )
				{
					final DirectGraphics dg = DirectUtils.getDirectGraphics( aGraphics );
					
					int tflags = 0;
					
					if( ( t & ( 1 << 0 ) ) != 0 )
						tflags |= DirectGraphics.FLIP_HORIZONTAL; // flip x

					if( ( t & ( 1 << 1 ) ) != 0 )
						tflags |= DirectGraphics.FLIP_VERTICAL; // flip y				
					
					dg.drawImage( img, sx + x1, sy + y1, Graphics.TOP | Graphics.LEFT, tflags );
				}
				else
					aGraphics.drawImage( img, sx + x1, sy + y1, Graphics.TOP | Graphics.LEFT );					
			}
			else
			{	
				// parse draw primitive
				
				final int color = ( frame[ ++p ] << 16 ) | ( frame[ ++p ] & 0xFFFF );
				
				// Graphics.setColor takes 0xRRGGBB, so the high entry supplies red and the low
				// entry green and blue.
				aGraphics.setColor( color );
				
				if( type == 3 ) // draw line
				{
					final int x1 = sx + frame[ ++p ];
					final int y1 = sy + frame[ ++p ];
					final int x2 = sx + frame[ ++p ];
					final int y2 = sy + frame[ ++p ];
				
					aGraphics.drawLine( x1, y1, x2, y2 );
				}
				else
					if( type == 2 ) // draw rect
					{
						final int x1 = sx + frame[ ++p ];
						final int y1 = sy + frame[ ++p ]; 
						// Rectangle and ellipse commands offset only their first point; the other
						// two values are a size, not a position.
						final int x2 = frame[ ++p ]; 
						final int y2 = frame[ ++p ];
					
						aGraphics.drawRect( x1, y1, x2, y2 );
					}
					else
						if( type == 1 ) // fill rect
						{
							final int x1 = sx + frame[ ++p ];
							final int y1 = sy + frame[ ++p ]; 
							final int x2 = frame[ ++p ]; 
							final int y2 = frame[ ++p ];
						
							aGraphics.fillRect( x1, y1, x2, y2 );
						}
						else
							if( type == 4 ) // fill ellipse
							{
								final int x1 = sx + frame[ ++p ];
								final int y1 = sy + frame[ ++p ]; 
								final int x2 = frame[ ++p ]; 
								final int y2 = frame[ ++p ];
															
								// The first point is the ellipse center and the two size values
								// are its horizontal and vertical radii.
								fillCircle( aGraphics, x1, y1, x2, y2, 1 );
							}
							else
								if( type == 5 ) // fill triangle
								{
									final int x1 = sx + frame[ ++p ];
									final int y1 = sy + frame[ ++p ]; 
									final int x2 = sx + frame[ ++p ]; 
									final int y2 = sy + frame[ ++p ];
									final int x3 = sx + frame[ ++p ]; 
									final int y3 = sy + frame[ ++p ];
								
									fillTriangle( aGraphics, x1, y1, x2, y2, x3, y3, 1 );
								}								
			}				
		}
	}			
	
	/**
	 * Resets the step and the repeat budget for the new set; a null set only changes currentFrame,
	 * so the old step state is kept.
	 */
	public final void setFrame( int aFrame, int aRepeatCount, boolean aLooping )
	{
		currentFrame = aFrame;		
		
		if( frames[ currentFrame ] == null )
			return;
		
		repeatCount = aRepeatCount;
		remainingRepeats = aRepeatCount;		
		
		setStep( 0 );
		// Set after setStep, so a later advance uses the new mode.
		this.looping = aLooping;
	}

	public final int getFrameCount() 
	{
		return frames.length;
	}
	
	public final void setStep( int aStep ) 
	{
		short[] frame;
		
		if( ( frame = frames[ currentFrame ] ) == null )
			return;
		
		step = aStep;
		// Masking 0x7FFF clears the link bit, so a linked step draws its target step's data.
		primOffset = (short)( frame[ 6 + ( step << 1 ) ] & 0x7FFF );
		
		// read step duration
		duration = frame[ 6 + ( step << 1 ) + 1 ];
		// Resetting here means any call to setStep restarts the repeat budget as well as the
		// timer.
		remainingRepeats = repeatCount;
		elapsed = 0;
	}	
		
	public final boolean isFinished()
	{	
		if( frames[ currentFrame ] == null )
			return true;			
		 
		// Turns true once nextStep has used up the repeats; a count of -1 never does.
		if( remainingRepeats == 0 )
			return true;
		
		return false;			
	}

	public final int getOriginX()
	{
		short[] frame;
		
		if( ( frame = frames[ currentFrame ] ) != null )
			return frame[ 0 ];
			
		return 0;					
	}
	
	public final int getOriginY()
	{
		short[] frame;

		if( ( frame = frames[ currentFrame ] ) != null ) 
			return frame[ 1 ];
			
		return 0; 				
	}
		
	public final int getWidth()
	{
		short[] frame;

		if( ( frame = frames[ currentFrame ] ) != null) 
			return frame[ 2 ];

		return 0; 				
	}
	
	public final int getHeight()
	{
		short[] frame;

		if( ( frame = frames[ currentFrame ] ) != null) 
			return frame[ 3 ];

		return 0; 				
	}
	
	public final int getStepCount()
	{
		short[] frame;
		
		if( ( frame = frames[ currentFrame ] ) != null) 
			return frame[ 4 ];

		return 0; 				
	}	

	// this is a lazy release that decreases use counter for all available textures 
	public final void release() 
	{
		// Calling release twice is harmless because frames becomes null after the first call.
		if( frames != null )
		{		
			int i;
			
			for( i = frames.length; --i >= 0; )
				if( frames[ i ] != null )
					updateUseCounts( frames[ i ], -1 ); 			 
			
			frames = null;
			
			// Frees every slot whose count has fallen to zero or below, including slots left by
			// frame sets never wrapped by a Sprite2, and counts them in freeSlots.
			for( i = useCounts.length; --i >= 0; )
				if( useCounts[ i ] <= 0 && images[ i ] != null )
				{
					useCounts[ i ] = 0;
					images[ i ] = null;
					keys[ i ] = -1;
					freeSlots++;
				}
		}
	}
	
	/**
	 * Past the last step, a positive repeat budget drops by one; at zero the step stays on the
	 * last one, otherwise it wraps to 0. Budget 2 with 3 steps plays 0,1,2,0,1,2 and then holds
	 * step 2.
	 */
	private void nextStep() 
	{
		short[] frame = frames[ currentFrame ];
		
		int stepCount = frame[ 4 ];
		
		step++;
		
		// next step index
		
		if( step >= stepCount )
		{
			if( remainingRepeats > 0 )
				remainingRepeats--;
				
			if( remainingRepeats == 0 )
				step = stepCount - 1;
			else
				step = 0;
		}

		// get face draw primitives offset
		
		int p = 6 + ( step << 1 );
		
		primOffset = (short)( frame[ p++ ] & 0x7FFF );
		
		// get duration
		
		duration = frame[ p ];				
	}		
	
	// static procedures		
	public static void initialize() throws IOException 
	{
		byte[] data;
		
		// Builds a 1x1 indexed PNG whose only pixel is palette index 0, which the tRNS chunk makes
		// transparent; loadImage returns it for id -1.
		emptyImage = 
			Image.createImage( ( data = encodePng
			( new int[] { 0x00, 0x00 }, new byte[1], 1, 1, -1, 0, 0, 1 ) ), 0, data.length );

		if( usePalettes )
		{
			// The resource holds a palette count and then one data id per palette; each palette is
			// stored as RGB byte triples.
			DataInputStream dis = GameEngine.openResource( 393284 );		
			int paletteCount = dis.readInt();

			palettes = new int[ paletteCount ][];
			
			for( int i = 0; i < palettes.length; i++ )
			{
				int id = dis.readInt();
				byte[] palette = GameEngine.loadData( id );
				
				palettes[ i ] = new int[ palette.length / 3 ];
				for( int j = 0; j < palettes[ i ].length; j++ )
					palettes[ i ][ j ] = 
					( 
							(  ( palette[ j * 3 ] & 0xFF ) << 24 ) |
							(  ( palette[ j * 3 + 1 ] & 0xFF ) << 16 ) | 
							(  ( palette[ j * 3 + 2 ] & 0xFF ) <<  8 ) | 
							0xFF
					     );
			}
			
			dis.close();
		}		
	}		
	
	/**
	 * Byte 0 of the resource is skipped; bytes 1 to 4 give a texture id, and in palette mode byte
	 * 5 picks the palette passed on as the flag.
	 */
	public static Image loadImage( int aId, int flip, int scale )
	{
		if( aId == -1 )
			return emptyImage;
			
		int j;
		byte[] data;
		Image image;
		int id;
		
		id = ( data = GameEngine.loadData( aId ) )[ j = 1 ] << 24; j++;
		id |= ( ( data[ j ] & 0xFF ) << 16 ); j++;
		id |= ( ( data[ j ] & 0xFF ) << 8 ); j++;
		id |= (short) ( data[ j ] & 0xFF ); j++;
					
		int palette = 0;
		
		if( usePalettes )
		{		
			palette = (short) ( data[ j ] & 0xFF );
			image = createImageWithPalette( id, palette, flip, scale );
		}
		else
			image = Image.createImage( ( data = GameEngine.loadData( id ) ), 0, data.length );											
	
		return image;
	}		
			
	/**
	 * Returns a cache slot for the texture, decoding it only on a miss. With checkT in palette
	 * mode the image is built unflipped and the flip bits go back with the slot for draw to apply;
	 * otherwise the flip is part of the key and baked into the image.
	 */
	private static short cacheImage( int textureId, int palette, int t, int scale, boolean checkT )
	{	
		int flip;
		
		if( checkT && usePalettes )
			flip = 0;
		else
		{
			palette = palette | ( t << 13 );
			flip = t;
		}
				
		// The flag packs palette in bits 0 to 10, scale minus one in bits 11 and 12, and flip bits
		// from 13 in the unbaked case.
		int flag = palette | ( (scale-1) << 11 );
		int cellid;
				
		// Only the first slot holding textureId is checked; if its flag differs a new slot is
		// taken.
		if( ( cellid = indexOf( keys, textureId, 1 ) ) != -1 && ( flags[cellid] == flag ) )
		{
			if( checkT )
				return (short)( cellid | ( t << 13 ) );
			
			return (short)cellid;
		}		
		
		// No released slots, so all four parallel arrays grow by one and the new slot is the last
		// index.
		if( freeSlots == 0 )
		{
			Image images2[] = new Image [ images.length+1 ];
			System.arraycopy( images, 0, images2, 0, images.length );
			images = images2;
			
			keys  = append( keys, new int[] { textureId } );
			flags = append( flags, new int[] { flag } );
			useCounts = append( useCounts, new int[] { 0 } );		
			 
			cellid = keys.length - 1;
		}
		else
		{
			// Reuses the first slot marked -1 by release.
			cellid = indexOf( keys, -1, 1 );
			keys[cellid] = textureId;
			flags[cellid] = flag;
			--freeSlots;			
		}
				
		if( !usePalettes )
		{
			byte[] data;
			images[cellid] = Image.createImage( (data = GameEngine.loadData(textureId)), 0, data.length);
			return (short)cellid;
		}	
		images[cellid] = createImageWithPalette( textureId, flag, flip, scale );
		flags[cellid] = flag;
		
		return checkT ? (short)( cellid | ( t << 13 ) ) : (short)cellid;
	}
	
	private static Image createImageWithPalette( int textureId, int flag, int flip, int scale)
	{
		final byte[] data;
		int width;
		int height;
		// Texture data starts with a big-endian 16-bit width and height.
		width  = (data = GameEngine.loadData( textureId ) )[ 0 ] << 8;
		width |= (short) ( data[ 1 ] & 0xFF );
		height = data[ 2 ] << 8;
		height |= (short) ( data[ 3 ] & 0xFF );
		 
		byte[] buffer;
		
		// Flag values below 254 pick an indexed palette; 254 selects RGB source pixels and 255
		// RGBA, both written as RGBA.
		if( ( flag & 0x07FF ) < 254 )
			buffer = encodePng( palettes[ flag & 0x07FF ], data, width, height, -1, 3*4, flip, scale );
		else 
			if( ( flag & 0x07FF ) == 254 )
				buffer = encodePng( null, data, width, height, 254, 1*4, flip, scale );
			else
				buffer = encodePng( null, data, width, height, 255, 1*4, flip, scale );
		
		return Image.createImage( buffer, 0, buffer.length );
	}
	
	/**
	 * Linked steps have the sign bit set in their table offset and are skipped, so shared data is
	 * counted once.
	 */
	private static void updateUseCounts( short[] aSprite, int aDelta )
	{							
		int i, k;
		int p;
		short commandCount;
		short offset;
		short type;
		short textureId;
		
		for( i = aSprite[ 4 ]; --i >= 0; ) // i = step index
		{																	
			// read primitive data offset ( negative for a linked step )
				
			if( ( offset = aSprite[ 6 + ( i << 1 ) ] ) < 0 )
				continue;
			
			// Skips the part count and the five shorts of each part to reach the command count.
			p = offset + ( 1 + aSprite[ offset ] * 5 );  
							
			// read commands
			
			commandCount = aSprite[ p++ ]; 
			
			for( k = commandCount; --k >= 0; )
			{				
				// read individual command
				
				type = aSprite[ p ];
				
				if( type == 0 )
				{	
					// Skips type, x and y to reach the texture entry, whose low 11 bits are the
					// slot.
					p += 3;						
					textureId = (short)( aSprite[ p++ ] & 0x7FF );
					
					useCounts[ textureId ] += aDelta;
				}
				else 
				{
					// skip type, color and coordinates
					p += 7;
					
					// a triangle has a third vertex
					
					if( type == 5 )
					{
						p += 2;
					}
				}
			} // for( all commands )
		} // for all steps
	}					
		
	/**
	 * Scans with stride aStep and returns the first matching index, or -1 for a null array or no
	 * match.
	 */
	private static int indexOf( int[] aArray, int aValue, int aStep )
	{
		if( aArray == null )
			return -1;
		
		for( int i = 0; i < aArray.length; i += aStep )
			if( aArray[i] == aValue )
				return i;

		return -1;
	}

	/**
	 * Returns a new array of a followed by b; a null a counts as empty.
	 */
	private static int[] append( int[] a, int[] b )
	{
		int[] x;
		int aLen;
		aLen = (a == null) ? 0 : a.length;
		x = new int[aLen+b.length];
		if (a != null) 
			System.arraycopy(a, 0, x, 0, a.length);
		System.arraycopy(b, 0, x, aLen, b.length);
		
		return x;
	}
	
	/**
	 * Fills an ellipse row by row from the top edge to the center, mirroring each row below. For
	 * radii a=4, b=2, ca is 128 squared = 16384; at y=0 the scan stops at x=4 since 16 * 16384 >>
	 * 16 = 4 <= 4, and at y=-2 only x=0 passes. a must not be zero.
	 */
	private static void fillCircle( Graphics aGraphics, int xc, int yc, int a, int b, int step ) 
	{
		int x, y, ca;
		int b2 = b * b;
		// ca approximates (b / a) squared in 16.16 fixed point, so the test below checks x squared
		// times b squared over a squared against b squared minus y squared.
		ca = (b << 8) / a;
		ca *= ca;
		int ry;
		for( y = -b; y <= 0; y += step ) 
		{
			ry = b2 - y * y;
	        for( x = a; x >= 0; x -= step ) 
	        {
	        	if( (( ( x * x ) * ca ) >> 16) <= ry ) 
	        	{
	        		aGraphics.fillRect( xc - x - 1, yc + y, x * 2+1, step );
	        		aGraphics.fillRect( xc - x - 1, yc - y - ( step - 1 ), x * 2+1, step );
	        		break;
	        	}
	        }
		}
	}		

	/**
	 * Sorts the vertices so that y1 <= y2 <= y3, then fills the upper half between edges 1-3 and
	 * 1-2 and the lower half between edges 1-3 and 2-3.
	 */
	private static void fillTriangle( Graphics aGraphics, int x1, int y1, int x2, int y2, int x3, int y3, int step )
	{
		int y1o = y1;
		
		int xo;
		
		if( y1 > y3)
		{
			y1 = y3;
			y3 = y1o;
			xo = x1;
			x1 = x3;
			x3 = xo;
		}
		
		if( y1 > y2 )
		{
			// Swaps without a temporary; the sum and differences still come out right under int
			// wraparound.
			y2 += y1;
			y1 = y2 - y1;
			y2 -= y1;
			
			x2 += x1;
			x1 = x2 - x1;
			x2 -= x1;			
		}
		
		if( y2 > y3 )
		{
			y2 += y3;
			y3 = y2 - y3;
			y2 -= y3;
			
			x2 += x3;
			x3 = x2 - x3;
			x2 -= x3;
		}
		
		// Edge x positions run in 16.16 fixed point so fractional slopes build up row by row.
		int x = x1 << 16;
		int xe = ( x2 << 16 );
		int xs = ( x3 << 16 );
		// Math.max keeps a flat edge from dividing by zero.
		int dx1 = ( ( xs - x ) * step ) / Math.max( y3 - y1, 1 );
		int dx2 = ( ( xe - x ) * step ) / Math.max( y2 - y1, 1 );
		int dx3 = ( ( xs - xe ) * step ) / Math.max( y3 - y2, 1 );
		int xl = x ;
		int xr = x ;
		int y = y1;
		
		// Comparing slopes decides which edge is on the left, so each fillRect gets a positive
		// width.
		if( dx1 <= dx2 )
			for( ; y < y2; y += step ) 
			{
				aGraphics.fillRect(xl >> 16, y, (  xr >> 16 ) - ( xl >> 16 ), step );
				xl += dx1;
				xr += dx2;
			}
		else
			for( ; y < y2; y += step ) 
			{
				aGraphics.fillRect(xr >> 16, y, ( xl >> 16 ) - ( xr >> 16 ), step );
				xl += dx1;
				xr += dx2;
			}
		
		int xe_ = xe;
		
		if( xe >= xl ) 
			for( ; y < y3; y += step ) 
			{
				aGraphics.fillRect( xl >> 16, y, ( xe_ >> 16 ) - ( xl >> 16 ), step );
				xl += dx1;
				xe_ += dx3;
			}
		else
			for( ; y < y3; y += step ) 
			{
				aGraphics.fillRect( xe_ >> 16, y, ( xl >> 16 ) - ( xe_ >> 16 ), step );
				xl += dx1;
				xe_ += dx3;
			}		
	}	
		
	/**
	 * Returns a complete PNG: signature, IHDR, PLTE and tRNS for indexed data, one IDAT holding a
	 * zlib stream of stored deflate blocks, and IEND. Scaling repeats each source pixel aScale
	 * times in both directions; flips mirror the reads.
	 */
	private static byte[] encodePng( int[] aPalette, byte[] aData, int aWidth, int aHeight, int aFormat, int aDataOffset, int aFlipMirror, int aScale )
	{
		boolean isFlippedHorizontally = ( ( aFlipMirror&1) > 0 );
		boolean isFlippedVertically = ( ( aFlipMirror&2) > 0 );
		
		// unit = bytes per output pixel, base = bytes per source pixel
		int base, unit;	
		// RGBA output uses 4 bytes per pixel, indexed output 1, and RGB source data 3.
		base = unit = 4;
		
		int paletteSize = 0;
		
		if( aFormat == -1 )
		{
			base = 1;
			
			unit = 1;
			
			// 3*PLTE + 4 chunklen + 4 PLTE + 4 crc + 1 chunk_len + 4 tRNS + 4 crc
			paletteSize = 3*aPalette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
		}
		
		// source pixels are RGB without alpha
		if( aFormat == 254 )
		{
			base = 3;
		}
	
		final int _MAX_BLOCK_SIZE = 65531;
		
		final int sourceWidth = aWidth;
		
		// Width and height are written as 16-bit values, so the scaled size must stay below 65536.
		aWidth *= aScale;
		aHeight *= aScale;
		
		// blocks hold whole rows only
		final int blockSize = _MAX_BLOCK_SIZE - _MAX_BLOCK_SIZE % ( aWidth * unit + 1 );
		
		// pixel data plus one filter byte per row
		final int imageLen = aWidth * aHeight * unit + aHeight; 
		
        // A stored deflate block holds at most 65535 bytes, and rows are never split: for width 16
        // indexed, a row is 17 bytes, blockSize is 65518, a 16x16 image needs 272 bytes and one
        // block.
        final int blockCount = ( imageLen - 1 ) / blockSize + 1;

        // 6 = zlib header and adler checksum; 5 = uncompressed block header
        final int maximumIDATSize = 6 + imageLen + blockCount * 5;
        
        // 8 signature plus 25 IHDR bytes, the palette chunks, 8 for IDAT length and name, the zlib
        // data, 4 CRC and 12 for IEND; the rest of the array stays zero, which fills the unset
        // length bytes and IHDR fields.
        final byte[] buffer = new byte[ 37 + paletteSize + 4 + 4 + maximumIDATSize + 4 + 8 ];
        
        // signature
        buffer[ 0 ] = (byte)137; buffer[ 1 ] = (byte)80; 
        buffer[ 2 ] = (byte)78;  buffer[ 3 ] = (byte)71;
        buffer[ 4 ] = (byte)13;  buffer[ 5 ] = (byte)10; 
        buffer[ 6 ] = (byte)26;  buffer[ 7 ] = (byte)10;
        
        // IHDR
        buffer[ 11 ] = (byte)13; 
        
        buffer[ 12 ] = (byte)0x49; 
        buffer[ 13 ] = (byte)'H'; 
        buffer[ 14 ] = (byte)'D'; 
        buffer[ 15 ] = (byte)'R';

        // width
        buffer[ 18 ] = (byte)(aWidth >> 8); buffer[ 19 ] = (byte)aWidth; 
        
        // height
        buffer[ 22 ] = (byte)(aHeight >> 8); buffer[ 23 ] = (byte)aHeight; 

        // bit depth 8, color type indexed or RGBA
        buffer[ 24 ] = 8; 
        // Color type 3 is indexed and 6 is RGBA; compression, filter and interlace stay 0.
        buffer[ 25 ] = (byte) ( ( aFormat == -1 ) ? 3 : 6 );

        // The CRC covers the chunk name and its 13 data bytes.
        int b = crc32( buffer, 12, 17 ) ;
        buffer[ 29 ] = (byte) ( ( b >> 24 ) & 0xff );
        buffer[ 30 ] = (byte) ( ( b >> 16 ) & 0xff );
        buffer[ 31 ] = (byte) ( ( b >> 8 ) & 0xff );
        buffer[ 32 ] = (byte) ( b & 0xff );
        
        int i = 33;
                
        if( aFormat == -1 )
        {
            // write PLTE chunk
            
            final int paletteLen = aPalette.length * 3;
            
            buffer[ 35 ] = (byte) ( ( paletteLen >> 8 ) & 0xff);
            buffer[ 36 ] = (byte) ( paletteLen & 0xff );
        
            buffer[ 37 ] = (byte) 'P';
            buffer[ 38 ] = (byte) 'L';
            buffer[ 39 ] = (byte) 'T';
            buffer[ 40 ] = (byte) 'E';
            
            i = 41;
            
            for(int k = 0; k < aPalette.length; k++) // k = color index
            {
                // write palette r, g, b
            
            	buffer[ i++ ] = (byte)( aPalette[ k ] >> 24 );
                buffer[ i++ ] = (byte)( aPalette[ k ] >> 16 );
                buffer[ i++ ] = (byte)( aPalette[ k ] >> 8 );
                
                // skip alpha palette channel
            }
            
            // Covers the PLTE name and the palette bytes just written.
            b = crc32( buffer, i - ( paletteLen + 4 ), paletteLen + 4 );
            buffer[ i++ ] = (byte)( ( b >>> 24 ) & 0xff );
            buffer[ i++ ] = (byte)( ( b >>> 16 ) & 0xff );
            buffer[ i++ ] = (byte)( ( b >>> 8 ) & 0xff );
            buffer[ i++ ] = (byte)( b & 0xff );
            
            // tRNS chunk with one entry
            i += 3;
           
            // One tRNS entry; the following byte stays zero, giving index 0 alpha 0.
            buffer[ i++ ] = (byte)1;
            buffer[ i++ ] = (byte)'t';
            buffer[ i++ ] = (byte)'R';
            buffer[ i++ ] = (byte)'N';
            buffer[ i++ ] = (byte)'S';
            
            // palette index 0 is fully transparent
            i++;
            
            // now compute crc
            
            b = crc32( buffer, i - 5, 5 );
            
            buffer[ i++ ] = (byte)( ( b >>> 24 ) & 0xff );
            buffer[ i++ ] = (byte)( ( b >>> 16 ) & 0xff );
            buffer[ i++ ] = (byte)( ( b >>> 8 ) & 0xff );
            buffer[ i++ ] = (byte)( b & 0xff );                                      
        }
        
        // write IDAT chunk
        
        buffer[ i++ ] = (byte)((maximumIDATSize >> 24) & 255); 
        buffer[ i++ ] = (byte)((maximumIDATSize >> 16) & 255); 
        buffer[ i++ ] = (byte)((maximumIDATSize >> 8) & 255); 
        buffer[ i++ ] = (byte)(maximumIDATSize & 255); 
        
        // The IDAT CRC starts at the chunk name and runs through the Adler checksum.
        int crcOffset = i;
        
        buffer[ i++ ] = 'I';
        buffer[ i++ ] = 'D';
        buffer[ i++ ] = 'A';
        buffer[ i++ ] = 'T';
            
        // zlib header
        buffer[ i++ ] = (byte)0x78; 
        // 0x7801 is 30721 = 31 * 991, which satisfies the zlib header check with no preset
        // dictionary.
        buffer[ i++ ] = 1;      
        
        // init adler to 1
        int adler = 1;
        
        int idatLen = blockSize;
        
        int y = 0;
        int x;
        int data_i;
		
		// Each block starts with a byte whose bit 0 is set only on the last block, then a
		// little-endian length and its one's complement.
		for( int j = 0; j < blockCount; j++ ) // j = block counter
        {
            int k;
                        
            if (j == blockCount - 1)
            {
                buffer[ i++ ] = (byte)1;
                // The last block gets the remainder, or a full block when imageLen divides evenly.
                idatLen = ( imageLen - 1 ) % blockSize + 1;
            }
            else
            {
                buffer[ i++ ] = 0;
            }

            // save data length
            
            buffer[ i++ ] = (byte)(idatLen); 
            buffer[ i++ ] = (byte)(idatLen >> 8);

            // inverted data length
            
            k = idatLen ^ 65535;
            buffer[ i++ ] = (byte)(k);
            buffer[ i++ ] = (byte)(k >> 8);
            
            k = 0;

            // Because blockSize is a multiple of the row length, whole rows end exactly at
            // idatLen.
            for( ; y < aHeight && k < idatLen; y++ )
            {
                k++;
                
                // filter type none
                buffer[ i++ ] = 0;
                
                // Output rows map back to source rows by integer division; unscaled with height 4,
                // y=0 reads source row 3 when flipped.
                int row = isFlippedVertically ? aHeight - y - aScale : y;
                
                if( aScale != 1 )
                	row /= aScale;
                
                row *= sourceWidth;
                
        		for ( int ja = 0; ja < aWidth; ja ++ ) //ja = counter width
        		{            			    			
    				x = isFlippedHorizontally ? aWidth - ja - aScale : ja;
    				
    				if( aScale != 1 )
    					x /= aScale;

    				// Source pixels are read at aDataOffset plus their index times the source
    				// pixel size.
    				data_i = aDataOffset + ( row + x ) * base;
    				
    				buffer[ i++ ] = aData[ data_i++ ];
       				
       				if(aFormat != -1 )
       				{
               			buffer[ i++ ] = aData[ data_i++ ];
               			buffer[ i++ ] = aData[ data_i++ ];
               			// 4 colors or 3 + opaque alpha?
               			buffer[ i++ ] = aFormat == 255 ? aData[ data_i ] : (byte)255;
       				}                	 
       				
       				k += unit;
        		}
            }
            
            // Adler-32 runs over the uncompressed block data just written and carries on across
            // blocks.
            adler = adler32( buffer, i - idatLen, idatLen, adler );
        }
        
        b = adler; 
        buffer[ i++ ] = (byte) ( b >>> 24 );
        buffer[ i++ ] = (byte) ( b >>> 16 );
        buffer[ i++ ] = (byte) ( b >>> 8 );         
        buffer[ i++ ] = (byte) b;
               
        // compute crc
        
        b = crc32( buffer, crcOffset, i - crcOffset );
        
        // IDAT's length field was set to maximumIDATSize, which matches the bytes written because
        // stored blocks add no compression.
        buffer[ i++ ] = (byte) ( b >>> 24 );
        buffer[ i++ ] = (byte) ( b >>> 16 );
        buffer[ i++ ] = (byte) ( b >>> 8 );
        buffer[ i++ ] = (byte) b;

        // IEND
        i += 4;
        
        buffer[ i++ ] = 'I';
        buffer[ i++ ] = 'E';
        buffer[ i++ ] = 'N';
        buffer[ i++ ] = 'D';
        // IEND has no data, so its CRC is fixed and written directly.
        buffer[ i++ ] = (byte) 0xae;
        buffer[ i++ ] = (byte) 'B';
        buffer[ i++ ] = (byte) 96;
        buffer[ i ] = (byte) 130;
        
        return buffer;        
	}
	
	/**
	 * The running value keeps the sum of sums in the high 16 bits and the byte sum in the low 16
	 * bits, both modulo 65521; starting from 1 gives sums 0 and 1.
	 */
	private static int adler32( byte[] aData, int aOffset, int aLen, int aAdler )
	{	
		final int MOD_ADLER = 65521;
        int a = aAdler >>> 16;
        int b = aAdler & 0xFFFF;

        for( int i = aOffset, n = aOffset + aLen; i < n; i++ )
        {
            b = ( ( b + ( aData[ i ] & 255 ) ) % MOD_ADLER );
            a = ( ( a + b ) % MOD_ADLER );
        }

        return ( a << 16 ) + b;
	}
	
	private static int crcTable[];
		
	/**
	 * Standard CRC-32 with the reflected polynomial 0xEDB88320, as PNG chunks require; the
	 * 256-entry table is built on the first call and kept.
	 */
	private static int crc32(byte[] aData, int aOffset, int aLen)
	{              
		// build the CRC-32 lookup table on first use
        if (crcTable == null)
        {
        	crcTable = new int[ 256 ];
        	
            int c = 0; final int k = 8;
            
            for (int i = 0; i < 256; ++i)
            {
                c = i;
                
                for (int j = 0; j < k; ++j)
                {
                	c = ( c & 1 ) != 0  ? ( ( 0xedb88320 ) ^ ( c >>> 1 ) ) : ( c >>> 1 );
                	
                    crcTable[ i ] = c;
                }
                
            }
        }
        
        // Starts from all ones and returns the complement, as the standard requires.
        int crc = 0xffffffff, b;

        for (int i = aOffset, n = aOffset + aLen; i < n; i++ )
        {
            b = ( crc ^ aData[ i ] ) & 0xFF;
            crc = crcTable[ b ] ^ ( crc >>> 8 );
        }

        return ~crc;
	}		
}
