package fr.syronex.pantheon.ariane.utils;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 *  Provide the Pandore images decoder. <br>
 *  This class allow to import Pandore Images for the test's <br>
 *  It use the Pandore format version 0.4. <br>
 *
 */
public final class PandoreImageDecoder implements ImageProducer
	{

	/**
	 * Pandore data type image 2d uc grey 
	 */
	private static final int PO_IMG2DUC = 5;

	/**
	 * Pandore data type image 2d sl grey 
	 */
	private static final int PO_IMG2DSL  = 6;

	/**
	 * Pandore data type image 2d sf grey 
	 */
	private static final int PO_IMG2DSF = 7;

	/**
	 * Pandore data type image 3d uc grey 
	 */
	private static final int PO_IMG3DUC = 8;

	/**
	 * Pandore data type image 3d sl grey 
	 */
	private static final int PO_IMG3DSL  = 9;

	/**
	 * Pandore data type image 3d sf grey 
	 */
	private static final int PO_IMG3DSF = 10;

	/**
	 * Pandore data type region 2d 
	 */
	private static final int PO_REG2D = 12;
	
	/**
	 * Pandore data type region 3d 
	 */
	private static final int PO_REG3D = 13;

	/**
	 * Pandore data type image 2d uc rgb  
	 */
	private static final int PO_IMC2DUC = 16;

	/**
	 * Pandore data type image 2d sl rgb  
	 */
	private static final int PO_IMC2DSL  = 17;

	/**
	 * Pandore data type image 2d sf rgb 
	 */
	private static final int PO_IMC2DSF = 18;

	/**
	 * Pandore data type image 3d uc rgb  
	 */
	private static final int PO_IMC3DUC = 19;

	/**
	 * Pandore data type image 3d sl rgb  
	 */
	private static final int PO_IMC3DSL  = 20;

	/**
	 * Pandore data type image 3d sf rgb
	 */
	private static final int PO_IMC3DSF = 21;

	/**
	 * Pandore format magic word "PANDORE04" 
	 */
	private static final String PANDOREMAGIC = "PANDORE04";

	/**
	 * Pandore data type
	 */
	 private int _potype;

	/**
	 * Byte order
	 */
	private boolean _reverseByteOrder;
	
	/**
	 * Max size of the thumbnail
	 */
	private final int _maxSize;
	
	/**
	 * ImageConsumer variable
	 */
	private ImageConsumer _consumer;

	/**
		PANDORE_HINTS variable for the setHints method.
 	*/
	private static final int PANDORE_HINTS = ImageConsumer.COMPLETESCANLINES | ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME;
	private boolean _loadError;
	private Dimension _thumbnailDimension;
	private int[][] _store;

	/**
	 *  Constructor with the max size wanted
	 *
	 */
	public PandoreImageDecoder(final int maxSize)
	{
		_maxSize = maxSize;
	}

	/**
	 *  Read the Header of the Pandore Image
	 * 
	 *  @param  dis contain the address of the stream of the Pandore Image
	 * 
	 *  @return The Pandore data type
	 */
	private int readHeader(final DataInputStream dis) throws AWTException, IOException
		{
		//  Try with the Magic Word 
		byte[] buf = new byte[10];
		String magicNumber;

		// The magic word takes 9 bytes, followed by one byte that is skipped.
		dis.read(buf, 0, 9);
		magicNumber = new String(buf, 0, 9);
		dis.skipBytes(1);
		if (!PANDOREMAGIC.equals(magicNumber)) 
			{
			throw new AWTException("Invalid Pandore Format " + magicNumber);
			}
		else 
			{
			dis.skipBytes(2);
			_potype = dis.readInt();
			// A type read in the wrong byte order lands in the high bytes, so any value above
			// 0xFFFF means the file uses the other byte order. The flag then also drives every
			// later parseBytes call.
			if (_potype > 0xFFFF) 
				{
				_reverseByteOrder = true;
				_potype = swap(_potype);
			}
			// Reads and discards two fields of 8 and 9 bytes, each followed by a separator byte,
			// so that the stream sits at the data header.
			dis.read(buf, 0, 8);
			dis.skipBytes(1);
			dis.read(buf, 0, 9);
			dis.skipBytes(1);
			dis.skipBytes(1);	
		}
		return(_potype);
	}
	
	/**
	 * Add an ImageConsumer on the image
	 * 
	 * @param ic the ImageConsumer that must be added
	 */
	public void addConsumer (final ImageConsumer ic)
	{
			// Set the ImageConsumer
			_consumer = ic;

			// Pixels are pushed synchronously. The consumer is dropped afterwards, so each
			// addConsumer call delivers the image once.
			try 
			{
				produce();
			}
			catch (Exception e) 
			{
				// produce can clear _consumer through removeConsumer during delivery, so it is
				// checked again before reporting the error.
				if ( _consumer != null ) 
				{
					_consumer.imageComplete (ImageConsumer.IMAGEERROR);
				}
			}
			_consumer = null;
	}
	
	/**
	 * Is Consumer
	 * 
	 * @param ic the image consumer that we want to test
	 */
	public boolean isConsumer(final ImageConsumer ic)
	{
		return ic.equals(_consumer);
	}

	/**
	 * Remove an ImageConsumer of the image
	 * 
	 * @param ic the image consumer that must be removed
	 */
	public void removeConsumer(final ImageConsumer ic)
	{
		if  (ic.equals(_consumer)) _consumer = null;
	}

	/**
	 * Add an ImageConsumer to ImageProducer
	 * 
	 * @param ic the ImageConsumer that must be added
	 */    
	public void startProduction(final ImageConsumer ic)
	{
		addConsumer(ic);
	}

	/**
	 * Request for image data resent in a particular order
	 */
	public void requestTopDownLeftRightResend(final ImageConsumer ic)
	{
			// Nothing
	}

	/**
	 * Produce the image 
	 */
	private void produce()
	{
		ColorModel defaultRGB = ColorModel.getRGBdefault();

		if(_consumer != null)
		{
			// After an IOException while loading, consumers only receive IMAGEERROR.
			if (!_loadError)
			{
				_consumer.setDimensions(_thumbnailDimension.width, _thumbnailDimension.height);            
				_consumer.setColorModel(defaultRGB);
				_consumer.setHints(PANDORE_HINTS);
				for (int y = 0; y < _thumbnailDimension.height; y++)
				{
					_consumer.setPixels(0,y,_thumbnailDimension.width, 1, defaultRGB, _store[y], 0, _thumbnailDimension.width);
				}
				_consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
			}
			else
				_consumer.imageComplete(ImageConsumer.IMAGEERROR);
		}
	}

	/**
	 *  Swap the bytes of a 32 bits integer.
	 *
	 *  @param  i The value that we want to swap.
	 */
	public int swap(final int i)
	{
		int b1 = i & 255;
		int b2 = (i >> 8) & 255;
		int b3 = (i >> 16) & 255;
		int b4 = (i >> 24) & 255;
		return ((b1 << 24) | (b2 << 16) | (b3 << 8) | (b4 << 0));
	}

	
	/**
	 *  Read the file name containing the pandore image.
	 *
	 *  @param  filename the source name file
	 *
	 */
	public boolean readImage(final String filename)
		{
			try
				{	
					FileInputStream fileImage = new FileInputStream(filename);
					// An empty file is not decoded but still returns true, and produce then fails
					// because no dimensions are set.
					if  (fileImage.available() > 0) 
					{
						this.readImage(fileImage);
					}

					fileImage.close();
					return(true);
				}

			catch(Exception e)
				{
					return(false);
				}
		}	

	/**
	 *  read an integer on 4 byte from dis
	 * 
	 *  @param  dis the data input stream
	 * 
	 *  @return the integer read
	 */
	private int readInt(final DataInputStream dis) throws IOException
		{
			int n;
			byte[] tmp = new byte[4];
			for (int i = 0; i < 4; i++) tmp[i] = dis.readByte();
			n = parseBytes( tmp, 0, 4);
			return n;
		}

	/**
	 *  read a size on 4 byte from dis and check that it is positive and
	 *  that a row of bytesPerValue byte values fits in an array
	 * 
	 *  @param  dis the data input stream
	 *  @param  bytesPerValue the largest number of bytes used by one value
	 * 
	 *  @return the size read
	 */
	private int readSize(final DataInputStream dis, final int bytesPerValue) throws IOException
		{
			int size = readInt(dis);
			// Rejects sizes whose row buffer of bytesPerValue-byte values would overflow an int
			// array length. For example with 4 bytes per value the width must not exceed
			// 536870911.
			if (size <= 0 || size > Integer.MAX_VALUE / bytesPerValue)
				{
					throw new IOException("Invalid Pandore size " + size);
				}
			return size;
		}

	
	/**
	 *  This function compute the int value of the sizeof_color bytes of the byte tab
	 *  starting at the index start*sizeof_color, in the current byte order.
	 * 
	 *  @param  tab_byte the byte array 
	 *  @param  start index of the value to compute
	 *  @param  sizeof_color number of bytes of the value, where the values are 4,2,1
	 * 
	 *  @return the int value
	 */
	private int parseBytes(final byte[] tab_byte, final int start, final int sizeof_color) 
		{
			int color = 0;
			int[] tmpColor = new int[4];
			
			for (int i = 0; i < sizeof_color; i++) 
				{
					// Value number start begins at byte start*sizeof_color, so callers pass a
					// value index, not a byte offset.
					tmpColor[i] = (int) tab_byte[start * sizeof_color + i];
					if(tmpColor[i] < 0)
						tmpColor[i] += 256;
				}
			if (_reverseByteOrder) 
				{
					for(int i = 0; i < sizeof_color; i++)
					{
					  // With the byte order reversed, the first byte is the least significant. For
					  // example bytes 01 02 give 0x0201 instead of 0x0102.
					  color |= tmpColor[i] << (i*8); 
					}
				}
			else
				{
					for(int i = 0; i < sizeof_color; i++)
					{
						color |= tmpColor[i] << ((sizeof_color - i - 1) * 8); 
					}
				}			
			return color;
		}

	/**
	 *  Load PandoreImage from an byte array
	 *
	 *  @param  imageArray the byte array that contains the pandore image
	 * 
	 */
	public void readImage(final byte[] imageArray) throws AWTException
		{
			readImage(new ByteArrayInputStream(imageArray));
		}

	/**
	 * Compute the thumbnail size
	 * 
	 * @param height
	 * @param width
	 * @return thumbnail size
	 */
	private Dimension computeThumbnailSize(final int height, final int width)
	{
		Dimension dim = new Dimension(width, height);
		if (width >= height)
		{
			if (width > _maxSize)
			{
				// The ratio is rounded up by one so the thumbnail never exceeds _maxSize. For
				// example width 1000 and _maxSize 300 give ratio 4 and a width of 250.
				int ratio = 1 + width / _maxSize;
				dim.width = width / ratio;
				dim.height = height / ratio;
			}
		}
		else if (height > _maxSize)
		{
			int ratio = 1 + height / _maxSize;
			dim.width = width / ratio;
			dim.height = height / ratio;
		}
		return dim;
	}
	
	/**
	 * Read the datas accoring to the type of image 2D contain in data
	 * and return the thumbnail pixels as ARGB values.
	 *
	 * @param dis contain the input stream of the image
	 *
	 * @return the thumbnail pixels
	 *
	 * @exception IOException if error of access on the input stream 
	 */
	public int[][] read2dGrayData(final DataInputStream dis) throws IOException
	{
		int index;
		int h, w;
		int stepX, stepY;
		int store[][];

		// The first value of the image header is read and ignored.
		readInt(dis);
		h = readSize(dis, 1);   // Height
		w = readSize(dis, 4);   // Width
		_thumbnailDimension = computeThumbnailSize(h, w);
		store = new int[_thumbnailDimension.height][_thumbnailDimension.width];
		// Sampling keeps one value in stepX columns and one row in stepY rows. The remainder rows
		// at the bottom are never read.
		stepX = w / _thumbnailDimension.width;
		stepY = h / _thumbnailDimension.height;
		switch (_potype) 
		{
			case PO_IMG2DUC:
			{
				byte[] tmp = new byte[w];
				
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					// Skips the stepY-1 rows dropped by the sampling. With stepY 1 nothing is
					// skipped.
					dis.skipBytes(w * (stepY - 1));
					for (int j = 0; j < _thumbnailDimension.width; j++) 
					{
						index = parseBytes( tmp, j * stepX, 1);
						store[i][j] = 0xff000000 | (index << 16);
						store[i][j] |= (index << 8);
						store[i][j] |= index;
					}
				}
				break;
			}
			case PO_IMG2DSL:
			{
				byte[] tmp = new byte[w * 4];
				
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * 4 * (stepY - 1));
					for ( int j = 0; j < _thumbnailDimension.width; j++ ) 
					{
						index = parseBytes( tmp, j * stepX, 4);
						// La couleur grise
						store[i][j] = 0xff000000 | (index << 16) | (index << 8) | index;
					}
				}
				break;
			}
			case PO_IMG2DSF:
			{
				byte[] tmp = new byte[w * 4];
				
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * 4 * (stepY - 1));
					
					for ( int j = 0; j < _thumbnailDimension.width; j++ ) 
					{
						index = parseBytes( tmp, j * stepX, 4);
						float toto = Float.intBitsToFloat(index);
						index = (int) toto;
						// La couleur grise
						store[i][j] = 0xff000000 | (index << 16) | (index << 8) | index;
					}
				}
				break;
			}
			case PO_REG2D : 
			{
				// The fixed seed gives each region number the same colour on every load.
				Random r = new Random(0);
				int nbRegion = readSize( dis, 1 );	
				int[] tabColor = new int[nbRegion];
				int sizepix;
				
				// The pixel width of a region label follows from the number of regions: 1 byte
				// below 256, 2 bytes below 65536, otherwise 4.
				if( nbRegion < 256 ) 
					sizepix = 1;
				else if( nbRegion < 65536 ) 
						 sizepix = 2;
				else 
					sizepix = 4;
				// Region 0 is always black. Labels at or above nbRegion leave the pixel at 0,
				// which is fully transparent.
				tabColor[0] = 0xFF000000; // Le noir
				for( int i = 1; i < nbRegion; i++ ) 
				{
					tabColor[i] = 0xFF000000 | r.nextInt(256)<< 16 | r.nextInt(256) << 8 | r.nextInt(256);
				}
				byte[] tmp = new byte[w * sizepix];
				
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * sizepix * (stepY - 1));
					for ( int j = 0; j < _thumbnailDimension.width; j++ ) 
					{
						index = parseBytes( tmp, j * stepX, sizepix);
						if (index < nbRegion) 
							// La couleur de la region
							store[i][j] = tabColor[index];
					}
				}
				break;
			}
		}		
		return store;
	}

	/**
	 * Read the datas accoring to the type of image 2D contain in data
	 * and return the thumbnail pixels as ARGB values.
	 *
	 * @param dis contain the input stream of the image
	 *
	 * @return the thumbnail pixels
	 *
	 * @exception IOException if error of access on the input stream 
	 */
	public int[][] read2dColorData(final DataInputStream dis) throws IOException
	{
		int[][] store;
		int index;
		int h, w;
		int stepX, stepY;

		readInt(dis);
		h = readSize(dis, 1); //Height
		w = readSize(dis, 4); //Width
		// Skips a value after the sizes that this decoder does not use.
		dis.readInt();
		_thumbnailDimension = computeThumbnailSize(h, w);
		store = new int[_thumbnailDimension.height][_thumbnailDimension.width];
		stepX = w / _thumbnailDimension.width;
		stepY = h / _thumbnailDimension.height;
		switch (_potype)
		{
			// ImageC2duc
			case PO_IMC2DUC : 
			{			
				byte[] tmp = new byte[w];
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * (stepY - 1));
					for (int j = 0; j < _thumbnailDimension.width; j++) 
					{
						index = parseBytes( tmp, j * stepX, 1);
						store[i][j] = 0xff000000 | (index << 16);
					}
				}
				// Skips the rows of this plane left unread by the sampling, so the next read
				// starts at the first row of the green plane. For example h = 10 and stepY = 3
				// read or skip 9 rows, so one row is skipped here.
				dis.skipBytes(w * (h - stepY * _thumbnailDimension.height));
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * (stepY - 1));
					for (int j = 0; j < _thumbnailDimension.width; j++) 
					{
						index = parseBytes( tmp, j * stepX, 1);
						store[i][j] |= (index << 8);
					}
				}
				
				dis.skipBytes(w * (h - stepY * _thumbnailDimension.height));
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * (stepY - 1));
					for (int j = 0; j < _thumbnailDimension.width; j++) 
					{
						index = parseBytes( tmp, j * stepX, 1);
						store[i][j] |= index;
					}
				}
				break;
			}
			// ImageC2dsl
			case PO_IMC2DSL : 
			{			
				byte[] tmp = new byte[w * 4];
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * 4 * (stepY - 1));
					 
					for (int j = 0; j < _thumbnailDimension.width; j++) 
					{
						index = parseBytes( tmp, j * stepX, 4);
						store[i][j] = 0xff000000 | (index << 16);
					}
				}
				 
				dis.skipBytes( 4 * w * (h - stepY * _thumbnailDimension.height));
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * 4 * (stepY - 1));
					 
					for (int j = 0; j < _thumbnailDimension.width; j++) 
					{
						index = parseBytes( tmp, j * stepX, 4);
						store[i][j] |=  index << 8;
					}
				}
				 
				dis.skipBytes( 4 * w * (h - stepY * _thumbnailDimension.height));
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * 4 * (stepY - 1));
					 
					for (int j = 0; j < _thumbnailDimension.width; j++) 
					{
						index = parseBytes(tmp, j * stepX, 4);
						store[i][j] |= index;
					}
				}
				break;
			}
			// ImageC2dsf
			case PO_IMC2DSF: 	
			{			
				byte[] tmp = new byte[w * 4];
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * 4 * (stepY - 1));
					
					for (int j = 0; j < _thumbnailDimension.width; j++) 
					{
						index = parseBytes( tmp, j * stepX, 4);
						float toto = Float.intBitsToFloat(index);
						index = (int) toto;
						store[i][j] = 0xff000000 | (index << 16);
					}
				}
				dis.skipBytes( 4 * w * (h - stepY * _thumbnailDimension.height));
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * 4 * (stepY - 1));
					
					for (int j = 0; j < _thumbnailDimension.width; j++) 
					{
						index = parseBytes( tmp, j * stepX, 4);
						float toto = Float.intBitsToFloat(index);
						index = (int) toto;
						store[i][j] |= index << 8;
					}
				}
				dis.skipBytes( 4 * w * (h - stepY * _thumbnailDimension.height));
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * 4 * (stepY - 1));
					
					for (int j = 0; j < _thumbnailDimension.width; j++) 
					{
						index = parseBytes( tmp, j * stepX, 4);
						float toto = Float.intBitsToFloat(index);
						index = (int) toto;
						store[i][j] |= index;
					}
				}
				break;
			}
		}
		return store;
	}

	/**
	 * Read the datas accoring to the type of image 3D contain in data
	 * and return the thumbnail pixels of the middle plane as ARGB values.
	 *
	 * @param dis contain the input stream of the image
	 *
	 * @return the thumbnail pixels
	 *
	 * @exception IOException if error of access on the input stream 
	 */
	public int [][] read3dGrayData(final DataInputStream dis) throws IOException
	{
		int[][] store;
		int index;
		int z, h, w;
		int stepX, stepY;
		
		readInt(dis);
		z = readInt(dis);
		h = readSize(dis, 1);
		w = readSize(dis, 4);
		_thumbnailDimension = computeThumbnailSize(h, w);
		store = new int[_thumbnailDimension.height][_thumbnailDimension.width];
		stepX = w / _thumbnailDimension.width;
		stepY = h / _thumbnailDimension.height;
		switch (_potype) 
		{
			case PO_IMG3DUC:
			{
				byte[] tmp = new byte[w];				
				// Skips the first z/2 planes so that only the middle plane is shown.
				dis.skipBytes((z/2) * w * (h));
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * (stepY - 1));
					for (int j = 0; j < _thumbnailDimension.width; j++) 
					{
						index = parseBytes( tmp, j * stepX, 1);
						store[i][j] = 0xff000000 | (index << 16);
						store[i][j] |= (index << 8);
						store[i][j] |= index;
					}
				}
				break;
			}
			case PO_IMG3DSL:
			{
				byte[] tmp = new byte[w * 4];				
				dis.skipBytes((z/2) * w * 4 * (h));
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * 4 * (stepY - 1));
					for ( int j = 0; j < _thumbnailDimension.width; j++ ) 
					{
						index = parseBytes( tmp, j * stepX, 4);
						store[i][j] = 0xff000000 | (index << 16);
						store[i][j] |= (index << 8);
						store[i][j] |= index;
					}
				}
				break;
			}
			case PO_IMG3DSF:
			{
				byte[] tmp = new byte[w * 4];				
				dis.skipBytes((z/2) * w * 4 * (h));
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * 4 * (stepY - 1));
					
					for ( int j = 0; j < _thumbnailDimension.width; j++ ) 
					{
						index = parseBytes( tmp, j * stepX, 4);
						float toto = Float.intBitsToFloat(index);
						index = (int) toto;
						store[i][j] = 0xff000000 | (index << 16);
						store[i][j] |= (index << 8);
						store[i][j] |= index;
					}
				}
				break;
			}
			case PO_REG3D : 
			{
				Random  randomX = new Random(0);
				int nbRegion = readSize( dis, 1 );	
				int[] tabColor = new int[nbRegion];
				int sizepix;
				
				if( nbRegion < 256 ) 
					sizepix = 1;
				else if( nbRegion < 65536 ) 
						 sizepix = 2;
				else sizepix = 4;
				tabColor[0] = 0xFF000000; // Le noir
				for( int i = 1; i < nbRegion; i++ ) 
				{
					tabColor[i] = 0xFF000000 | randomX.nextInt(256) << 16 | randomX.nextInt(256) << 8 | randomX.nextInt(256);
				}
				byte[] tmp = new byte[w * sizepix];				
				dis.skipBytes((z/2) * w * (h) * sizepix);
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * sizepix * (stepY - 1));
					for ( int j = 0; j < _thumbnailDimension.width; j++ ) 
					{
						index = parseBytes( tmp, j * stepX, sizepix);
						if(index < nbRegion) 
						{
							store[i][j] = tabColor[index];
						}
					}
				}
				break;
			}
		}	
		return store;
	}

	/**
	 * Read the datas accoring to the type of image 3D contain in data
	 * and return the thumbnail pixels as ARGB values.
	 *
	 * @param dis contain the input stream of the image
	 *
	 * @return the thumbnail pixels
	 *
	 * @exception IOException if error of access on the input stream 
	 */
	public int [][] read3dColorData(final DataInputStream dis) throws IOException
	{
		int[][] store;
		int index;
		int z, h, w;
		int stepX, stepY;

		readInt(dis);
		z = readInt(dis);
		h = readSize(dis, 1);
		w = readSize(dis, 4);
		_thumbnailDimension = computeThumbnailSize(h, w);
		store = new int[_thumbnailDimension.height][_thumbnailDimension.width];
		stepX = w / _thumbnailDimension.width;
		stepY = h / _thumbnailDimension.height;
		switch (_potype)
		{
			case PO_IMC3DUC : 
			{			
				byte[] tmp = new byte[w];
				
				dis.skipBytes((z/2) * w * (h));
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * (stepY - 1));
					for (int j = 0; j < _thumbnailDimension.width; j++) 
					{
						index = parseBytes( tmp, j * stepX, 1);
						store[i][j] = 0xff000000 | (index << 16);
					}
				}
				
				dis.skipBytes(w * (h - stepY * _thumbnailDimension.height));
				// Skips the rest of the red volume up to the middle plane of the green one: z-1
				// planes from just after the middle red plane.
				dis.skipBytes((z - 1) * w * (h));
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * (stepY - 1));
					for (int j = 0; j < _thumbnailDimension.width; j++) 
					{
						index = parseBytes( tmp, j * stepX, 1);
						store[i][j] |= (index << 8);
					}
				}
				dis.skipBytes(w * (h - stepY * _thumbnailDimension.height));
				dis.skipBytes((z - 1) * w * (h));
				for (int i = 0; i < _thumbnailDimension.height; i++) 
				{
					dis.readFully(tmp);
					dis.skipBytes(w * (stepY - 1));
					for (int j = 0; j < _thumbnailDimension.width; j++) 
					{
						index = parseBytes( tmp, j * stepX, 1);
						store[i][j] |= index;
					}
				}
				break;
			}
			case PO_IMC3DSL : 
			case PO_IMC3DSF : 
			{
				// The three bands one after the other, each as 4-byte values (integers or floats),
				// read at their middle plane.
				byte[] tmp = new byte[w * 4];
				int[] shifts = { 16, 8, 0 };
				dis.skipBytes((z/2) * 4 * w * (h));
				for (int band = 0; band < shifts.length; band++)
				{
					if (band > 0)
					{
						dis.skipBytes(4 * w * (h - stepY * _thumbnailDimension.height));
						dis.skipBytes((z - 1) * 4 * w * (h));
					}
					for (int i = 0; i < _thumbnailDimension.height; i++) 
					{
						dis.readFully(tmp);
						dis.skipBytes(w * 4 * (stepY - 1));
						for (int j = 0; j < _thumbnailDimension.width; j++) 
						{
							index = parseBytes( tmp, j * stepX, 4);
							if (_potype == PO_IMC3DSF)
								index = (int) Float.intBitsToFloat(index);
							store[i][j] |= 0xff000000 | (index << shifts[band]);
						}
					}
				}
				break;
			}
		}
		return store;
	}

	/**
	 *  Load the image from the InputStream.
	 *
	 *  @param  imageStream the input stream
	 *
	 *  @exception  AWTException if the stream is not a Pandore image
	 */
	public void readImage(final InputStream imageStream) throws AWTException
	{
		DataInputStream dis = null;
		BufferedInputStream bis = null;
		
		try 
		{
			bis = new BufferedInputStream(imageStream);
			dis = new DataInputStream(bis);
			readHeader(dis);
			switch (_potype)
		{
				case PO_IMG2DUC: 	
				case PO_IMG2DSL: 	
				case PO_IMG2DSF: 	
				case PO_REG2D: 			
					_store = read2dGrayData( dis );
					break;
				case PO_IMG3DUC: 	
				case PO_IMG3DSL: 	
				case PO_IMG3DSF: 	
				case PO_REG3D: 			
					_store = read3dGrayData( dis );
					break;
				case PO_IMC2DUC: 	
				case PO_IMC2DSL: 	
				case PO_IMC2DSF: 	
					_store = read2dColorData( dis );
					break;
				case PO_IMC3DUC: 	
				case PO_IMC3DSL: 	
				case PO_IMC3DSF: 	
					_store = read3dColorData( dis );
					break;
			}
		} 
		catch(IOException io) 
		{
			// Only IOExceptions mark the load as failed. An AWTException for a bad magic word
			// propagates to the caller.
			_loadError = true;
		} 
		finally 
		{
			try 
			{
				// Closing the outer streams also closes imageStream. The calls that follow repeat
				// the close.
				if (dis != null) dis.close();
				if (bis != null) bis.close();
				if (imageStream != null) imageStream.close();
			} 
			catch (IOException ex) 
			{
			}
		}
	}
}
