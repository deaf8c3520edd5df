package fr.syronex.pantheon.imageio;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * A decoder for Pandore images.
 * 
 */
final class PandoreImageDecoder implements ImageProducer
{

 private static final int PO_IMG2DUC = 5; /* Pointer to Pandore image 2D of unsigned char . */
 private static final int PO_IMG2DSL = 6; /* Pointer to Pandore image 2D of signed 32 bits . */
 private static final int PO_IMG2DSF = 7; /* Pointer to Pandore image 2D of float . */

 private static final int PO_IMG3DUC = 8; /* Pointer to Pandore image 3D of unsigned char . */
 private static final int PO_IMG3DSL = 9; /* Pointer to Pandore image 3D of signed 32 bits . */
 private static final int PO_IMG3DSF = 10; /* Pointer to Pandore image 3D of float . */

 private static final int PO_REG2D = 12; /* Pointer to Pandore region 2D . */
 private static final int PO_REG3D = 13; /* Pointer to Pandore region 3D . */

 private static final int PO_IMC2DUC = 16; /* Pointer to Pandore image color 2D of 3*unsigned char .
                                            */
 private static final int PO_IMC2DSL = 17; /* Pointer to Pandore image color 2D of 3*signed 32 bits . */
 private static final int PO_IMC2DSF = 18; /* Pointer to Pandore image color 2D of 3*float . */

 private static final int PO_IMC3DUC = 19; /* Pointer to Pandore image color 3D of 3*unsigned char . */
 private static final int PO_IMC3DSL = 20; /* Pointer to Pandore image color 3D of 3*signed 32 bits . */
 private static final int PO_IMC3DSF = 21; /* Pointer to Pandore image color 3D of 3*float . */

 private static final byte PANDOREMAGIC[] = { 'P', 'A', 'N', 'D', 'O', 'R', 'E', '0', '4' };

 /* Specifies the type of the pandore image. */
 private int _imageType;

 /* True if bytes has to be reversed. False otherwise. */
 private boolean _reverseByteOrder;

 /* the highest dimension the the image can have. */
 private final int _maxSize;

 /* The image consumer if any. */
 private ImageConsumer _consumer;

 /* the pandore image converted in java format. */
 private int _pixelArray[][];

 /* true if the image loading has been unsuccessful. */
 private boolean _loadError;

 /* the dimension of the image. */
 private Dimension _imageDimension;

 private static final int PANDORE_HINTS = ImageConsumer.SINGLEPASS | ImageConsumer.COMPLETESCANLINES
     | ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.SINGLEFRAME;

 /**
  * Create a new decoder set up for images less than the provided int
  * maximum dimension.
  * 
  * @param maxSize
  *          the largest dimension the decoder is expected to read.
  */
 public PandoreImageDecoder(final int maxSize)
 {
  (this._maxSize) = maxSize;
 }

 /**
  * Reads the pandore image header from the pandore image being decoded.
  * 
  * @return int
  *         the image type read from the header.
  * @exception AWTException
  */
 private int readHeader(DataInputStream dis) throws AWTException, java.io.IOException
 {
  final byte[] buf = new byte[Math.max(PANDOREMAGIC.length, Math.max(Integer.BYTES, Long.BYTES))];
  dis.read(buf, 0, PANDOREMAGIC.length);
  if (!Arrays.equals(buf, PANDOREMAGIC))
  {
   throw new AWTException("Invalid Pandore Format.");
  }
  dis.skipBytes(1); /* skip the encoder. */
  dis.skipBytes(2); /* skip the version. */

  _imageType = dis.readInt();
  if (_imageType > 0xFFFF)
  {
   /* Does a byte swap. */
   _reverseByteOrder = true;
   _imageType = swap(_imageType);
  }

  /* skip the rest of the header. */
  dis.read(buf, 0, Long.BYTES);
  dis.skipBytes(1);
  dis.read(buf, 0, PANDOREMAGIC.length);
  dis.skipBytes(1);
  dis.skipBytes(1);

  return _imageType;
 }

 /** {@inheritDoc} */
 @Override
 public void addConsumer(ImageConsumer imageConsumer)
 {
  _consumer = imageConsumer;
  produce();
  _consumer = null;
 }

 /** {@inheritDoc} */
 @Override
 public boolean isConsumer(ImageConsumer imageConsumer)
 {
  return imageConsumer.equals(_consumer);
 }

 /** {@inheritDoc} */
 @Override
 public void removeConsumer(ImageConsumer imageConsumer)
 {
  if (imageConsumer.equals(_consumer))
  {
   _consumer = null;
  }
 }

 /** {@inheritDoc} */
 @Override
 public void startProduction(ImageConsumer imageConsumer)
 {
  addConsumer(imageConsumer);
 }

 /** {@inheritDoc} */
 @Override
 public void requestTopDownLeftRightResend(ImageConsumer imageConsumer)
 {
 }

 /**
  * Produces the image data and sends to the consumer. Image data should
  * be stored in pixelArray. If the image consumer is not initialized,
  * nothing is done. If any error occurred during loading the image, an
  * error is reported to the consumer. Otherwise, send image data to the
  * consumer.
  */
 private void produce()
 {
  if (_consumer != null)
  {
   if (_loadError || (_imageDimension == null))
   { /* Report the loading error. */
    _consumer.imageComplete(ImageConsumer.IMAGEERROR);
   }
   else
   {
    final ColorModel colorModel = ColorModel.getRGBdefault();
    _consumer.setDimensions(_imageDimension.width, _imageDimension.height);
    _consumer.setColorModel(colorModel);
    _consumer.setHints(PANDORE_HINTS);

    for (int y = 0; y < _imageDimension.height; y++)
    {
     /* send a line of pixels. */
     _consumer.setPixels(0, y, _imageDimension.width, 1, colorModel, _pixelArray[y], 0,
         _imageDimension.width);
    }

    /* send an end message. */
    _consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
   }
  }
 }

 /**
  * Swaps the byte order form Big endian to the little endian.
  * 
  * @param value
  *          the integer to swaps.
  * @return int
  *         the <code>value</code> with its bytes in the correct
  *         order.
  */
 private int swap(int value)
 {
  final int byte0 = value & 0xFF;
  final int byte1 = (value >> 8) & 0x00FF;
  final int byte2 = (value >> 16) & 0x0000FF;
  final int byte3 = (value >> 24) & 0x000000FF;

  return ((byte0 << 24) | (byte1 << 16) | (byte2 << 8) | byte3);
 }

 /**
  * Read the pandore image
  * 
  * @param pandoreImagePath
  *          the file path to the pandore image.
  * @return boolean
  *         true if there is no error. False if the file could not be
  *         opened or read.
  */
 public boolean readImage(String pandoreImagePath)
 {
  FileInputStream fileImage = null;
  boolean result;
  try
  {
   fileImage = new FileInputStream(pandoreImagePath);
   if (fileImage.available() > 0)
   {
    readImage(fileImage);
   }
   result = !_loadError;
  }
  catch (IOException | AWTException | ArithmeticException e)
  {
   result = false;
  }
  finally
  { /* close the file image stream. */
   if (fileImage != null)
   {
    try
    {
     fileImage.close();
    }
    catch (IOException ex)
    {

    }
   }
  }
  return result;
 }

 /**
  * Convert Pandore Pixel byte Array to a int Java Pixel
  * 
  * @param pixelInByte
  *          a pixel stored in a byte array,
  * @param pixelIndex
  *          an index for selecting the pixels in the array,
  * @param spp
  *          the sample per pixel of the image to load.
  * @return int
  *         the pixel in java format.
  */
 private int convertPandorePixelToJavaPixel(byte[] pixelInByte, final int pixelIndex, final int spp)
 {
  int pixelInInt = 0x000000;
  for (int j = 0, shift; j < spp; j++)
  {
   int v2 = pixelInByte[pixelIndex * spp + j];
   if (v2 < 0)
   {
    /* Does a conversion from byte (from -128..127) to an unsigned byte. */
    v2 += 0x00000100;
   }
   if (_reverseByteOrder)
   {
    /* if we have a little endian swapping is needed. */
    shift = j * 8;
   }
   else
   {
    shift = (spp - 1 - j) * 8;
   }

   pixelInInt |= (v2 << shift);
  }
  return pixelInInt;
 }

 /**
  * Computes the reduced dimension for reading and loading an image. If
  * the largest image dimension is greater than the maximum size, both
  * dimensions are divided by the same integer ratio so that the result
  * fits in <code>_maxSize</code>.
  * 
  * @param height
  *          the height of the image.
  * @param width
  *          the width of the image.
  * @return Dimension
  *         A new dimension that fit the image dimension to the maximum
  *         size.
  */
 private Dimension computeImageSize(final int height, final int width)
 {
  final Dimension dimension = new Dimension(width, height);

  if (width >= height)
  {
   if (width > _maxSize)
   {
    final int ratio = (1 + (width / _maxSize));
    dimension.width = width / ratio;
    dimension.height = height / ratio;
   }
  }
  else
  {
   if (height > _maxSize)
   {
    final int ratio = (1 + (height / _maxSize));
    dimension.width = width / ratio;
    dimension.height = height / ratio;
   }
  }
  return dimension;
 }

 /**
  * Checks that the image dimensions read from the header are usable.
  * 
  * @param height
  *          the height of the image.
  * @param width
  *          the width of the image.
  * @throws java.io.IOException
  *           if a dimension is not strictly positive.
  */
 private static void checkDimensions(final int height, final int width) throws java.io.IOException
 {
  if ((height <= 0) || (width <= 0))
  {
   throw new java.io.IOException("Invalid Pandore image dimensions.");
  }
 }

 /**
  * Read an integer from the pandore stream.
  * 
  * @param inputStream
  *          the stream from where the pandore image is read.
  * @return int
  *         the value read.
  * @throws java.io.IOException
  */
 private int readInt(DataInputStream inputStream) throws java.io.IOException
 {
  byte[] row = new byte[Integer.BYTES];
  for (int i = 0; i < row.length; i++)
  {
   row[i] = inputStream.readByte();
  }
  return convertPandorePixelToJavaPixel(row, 0, row.length);
 }

 /**
  * Read the pixel data for the gray image.
  * 
  * @param dataInputStream
  *          the image represented in a java stream.
  * @return int[][]
  *         a 2D matrix which contains the pixel represented in java
  *         format.
  * @throws java.io.IOException
  *           in case of reading error.
  */
 private int[][] read2dGrayData(DataInputStream dataInputStream) throws java.io.IOException
 {
  /* Skip the first value, then read Height and Width */
  readInt(dataInputStream);
  final int height = readInt(dataInputStream);
  final int width = readInt(dataInputStream);
  checkDimensions(height, width);

  _imageDimension = computeImageSize(height, width);
  final int store[][] = new int[_imageDimension.height][_imageDimension.width];
  final int stepX = width / _imageDimension.width;
  final int stepY = height / _imageDimension.height;

  switch (_imageType)
  {
  case PO_IMG2DUC:
   read2DGrayIntPixels(dataInputStream, width, store, stepX, stepY, Byte.BYTES);
   break;

  case PO_IMG2DSL:
   /* Gray data 2 d of signed 32 bits. */
   read2DGrayIntPixels(dataInputStream, width, store, stepX, stepY, Integer.BYTES);
   break;

  case PO_IMG2DSF:
   /* Gray data 2d of Float. */
   read2DGrayFloatBand(dataInputStream, width, store, stepX, stepY);
   break;

  case PO_REG2D: {
   /* Number of Region. */
   final int nlabels = (readInt(dataInputStream)) + 1;
   read2DRegionPixels(dataInputStream, width, store, stepX, stepY, nlabels);
  }
   break;

  default:
   break;
  }
  return store;
 }

 /**
  * Read the pixel data for the gray image.
  * 
  * @param dis
  *          the image represented in a java stream.
  * @return int[][]
  *         a 2D matrix which contains the pixel represented in java
  *         format.
  * @throws java.io.IOException
  *           in case of reading error.
  */
 private int[][] read3dGrayData(DataInputStream dis) throws java.io.IOException
 {
  /* Skip the first value, then read Depth, Height and Width */
  readInt(dis);
  final int depth = readInt(dis);
  final int height = readInt(dis);
  final int width = readInt(dis);
  checkDimensions(height, width);

  _imageDimension = computeImageSize(height, width);
  final int[][] store = new int[_imageDimension.height][_imageDimension.width];
  final int stepX = width / _imageDimension.width;
  final int stepY = height / _imageDimension.height;

  switch (_imageType)
  {
  case PO_IMG3DUC:
   dis.skipBytes(depth / 2 * width * (height));
   read2DGrayIntPixels(dis, width, store, stepX, stepY, Byte.BYTES);
   break;

  case PO_IMG3DSL: {
   /* Gray data 2 d of signed 32 bits. */
   dis.skipBytes(depth / 2 * width * (Integer.BYTES) * (height));
   read2DGrayIntPixels(dis, width, store, stepX, stepY, Integer.BYTES);
  }
   break;

  case PO_IMG3DSF:
   /* Gray data 2d of Float. */
   dis.skipBytes(depth / 2 * width * (Integer.BYTES) * (height));
   read2DGrayFloatBand(dis, width, store, stepX, stepY);
   break;

  case PO_REG3D: {
   /* Number of Region. */
   final int nlabels = (readInt(dis)) + 1;
   /* The labels take 1, 2 or 4 bytes, as read2DRegionPixels reads them. */
   dis.skipBytes(depth / 2 * width * (height) * regionLabelBytes(nlabels));
   read2DRegionPixels(dis, width, store, stepX, stepY, nlabels);
  }
   break;

  default:
   break;
  }
  return store;
 }

 private int[][] read2dColorData(DataInputStream dis) throws java.io.IOException
 {
  /* Skip the first value, then read Height and Width. */
  readInt(dis);
  final int height = readInt(dis);// Height
  final int width = readInt(dis);// Width
  checkDimensions(height, width);

  dis.readInt(); /* skip nbComp */
  _imageDimension = computeImageSize(height, width);

  final int store[][] = new int[_imageDimension.height][_imageDimension.width];
  final int stepX = width / _imageDimension.width;
  final int stepY = height / _imageDimension.height;

  switch (_imageType)
  {
  case PO_IMC2DUC:
   read2DColorIntPixels(dis, width, store, stepX, stepY, Byte.BYTES, Short.SIZE);
   dis.skipBytes(width * (height - stepY * _imageDimension.height));
   read2DColorIntPixels(dis, width, store, stepX, stepY, Byte.BYTES, Byte.SIZE);
   dis.skipBytes(width * (height - stepY * _imageDimension.height));
   read2DColorIntPixels(dis, width, store, stepX, stepY, Byte.BYTES, 0);
   break;
  case PO_IMC2DSL:
   read2DColorIntPixels(dis, width, store, stepX, stepY, Integer.BYTES, Short.SIZE);
   dis.skipBytes((Integer.BYTES) * width * (height - stepY * _imageDimension.height));
   read2DColorIntPixels(dis, width, store, stepX, stepY, Integer.BYTES, Byte.SIZE);
   dis.skipBytes((Integer.BYTES) * width * (height - stepY * _imageDimension.height));
   read2DColorIntPixels(dis, width, store, stepX, stepY, Integer.BYTES, 0);
   break;
  case PO_IMC2DSF:
   read2DColorFloatPixels(dis, width, store, stepX, stepY, Short.SIZE);
   dis.skipBytes((Integer.BYTES) * width * (height - stepY * _imageDimension.height));
   read2DColorFloatPixels(dis, width, store, stepX, stepY, Byte.SIZE);
   dis.skipBytes((Integer.BYTES) * width * (height - stepY * _imageDimension.height));
   read2DColorFloatPixels(dis, width, store, stepX, stepY, 0);
   break;
  default:
   break;
  }
  return store;
 }

 private int[][] read3dColorData(DataInputStream dis) throws java.io.IOException
 {
  /* Skip the first value, then read Depth, Height and Width */
  readInt(dis);
  final int depth = readInt(dis);
  final int height = readInt(dis);
  final int width = readInt(dis);
  checkDimensions(height, width);

  _imageDimension = computeImageSize(height, width);
  final int[][] store = new int[_imageDimension.height][_imageDimension.width];
  final int stepX = width / _imageDimension.width;
  final int stepY = height / _imageDimension.height;

  switch (_imageType)
  {
  case PO_IMC3DUC:
   dis.skipBytes(depth / 2 * width * (height));
   read2DColorIntPixels(dis, width, store, stepX, stepY, Byte.BYTES, Short.SIZE);
   dis.skipBytes(width * (height - stepY * _imageDimension.height));
   /* The other planes of the band, then those before the middle plane of the next band. */
   dis.skipBytes((depth - 1) * width * (height));
   read2DColorIntPixels(dis, width, store, stepX, stepY, Byte.BYTES, Byte.SIZE);
   dis.skipBytes(width * (height - stepY * _imageDimension.height));
   dis.skipBytes((depth - 1) * width * (height));
   read2DColorIntPixels(dis, width, store, stepX, stepY, Byte.BYTES, 0);
   break;
  case PO_IMC3DSL:
   dis.skipBytes(depth / 2 * (Integer.BYTES) * width * (height));
   read2DColorIntPixels(dis, width, store, stepX, stepY, Integer.BYTES, Short.SIZE);
   dis.skipBytes((Integer.BYTES) * width * (height - stepY * _imageDimension.height));
   dis.skipBytes((depth - 1) * (Integer.BYTES) * width * (height));
   read2DColorIntPixels(dis, width, store, stepX, stepY, Integer.BYTES, Byte.SIZE);
   dis.skipBytes((Integer.BYTES) * width * (height - stepY * _imageDimension.height));
   dis.skipBytes((depth - 1) * (Integer.BYTES) * width * (height));
   read2DColorIntPixels(dis, width, store, stepX, stepY, Integer.BYTES, 0);
   break;
  case PO_IMC3DSF:
   dis.skipBytes(depth / 2 * (Integer.BYTES) * width * (height));
   read2DColorFloatPixels(dis, width, store, stepX, stepY, Short.SIZE);
   dis.skipBytes((Integer.BYTES) * width * (height - stepY * _imageDimension.height));
   dis.skipBytes((depth - 1) * (Integer.BYTES) * width * (height));
   read2DColorFloatPixels(dis, width, store, stepX, stepY, Byte.SIZE);
   dis.skipBytes((Integer.BYTES) * width * (height - stepY * _imageDimension.height));
   dis.skipBytes((depth - 1) * (Integer.BYTES) * width * (height));
   read2DColorFloatPixels(dis, width, store, stepX, stepY, 0);
   break;
  default:
   break;
  }
  return store;
 }

 /**
  * Read the image from the inputStream.
  * 
  * @param imageStream
  *          the image stream to read.
  * @throws AWTException
  */
 private void readImage(InputStream imageStream) throws AWTException
 {
  try
  {
   final DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(imageStream));
   readHeader(dataInputStream);

   switch (_imageType)
   {
   case PO_IMG2DUC:
   case PO_IMG2DSL:
   case PO_IMG2DSF:
   case PO_REG2D:
    _pixelArray = read2dGrayData(dataInputStream);
    break;
   case PO_IMG3DUC:
   case PO_IMG3DSL:
   case PO_IMG3DSF:
   case PO_REG3D:
    _pixelArray = read3dGrayData(dataInputStream);
    break;
   case PO_IMC2DUC:
   case PO_IMC2DSL:
   case PO_IMC2DSF:
    _pixelArray = read2dColorData(dataInputStream);
    break;
   case PO_IMC3DUC:
   case PO_IMC3DSL:
   case PO_IMC3DSF:
    _pixelArray = read3dColorData(dataInputStream);
    break;
   default:
    break;
   }
  }
  catch (java.io.IOException io)
  {
   _loadError = true;
  }
 }

 /**
  * The bytes a region label takes: 1, 2 or 4, after the number of labels.
  */
 private static int regionLabelBytes(final int nlabels)
 {
  final int bytes;
  if (nlabels <= (1 << Byte.SIZE))
  {
   bytes = Byte.BYTES;
  }
  else
  {
   if (nlabels <= (1 << Short.SIZE))
   {
    bytes = Short.BYTES;
   }
   else
   {
    bytes = Integer.BYTES;
   }
  }
  return bytes;
 }

 private int buildRegionLUT(final int nlabels, final int lut[])
 {
  final java.util.Random rand = new Random(0);
  lut[0] = 0xFF000000;
  for (int i = 1; i < nlabels; i++)
  {
   lut[i] = (0xFF << 24) | (rand.nextInt(256) << 16) | (rand.nextInt(256) << 8) | rand.nextInt(256);
  }
  return regionLabelBytes(nlabels);
 }

 private void read2DRegionPixels(DataInputStream dataInputStream, final int width, final int[][] store,
     final int stepX, final int stepY, final int nlabels) throws java.io.IOException
 {
  if (nlabels <= 0)
  {
   throw new java.io.IOException("Invalid Pandore region label count.");
  }
  final int lut[] = new int[nlabels];
  // LUT for Random color.
  final int bytes = buildRegionLUT(nlabels, lut);

  final byte[] row = new byte[Math.multiplyExact(width, bytes)];
  for (int y = 0, x; y < _imageDimension.height; y++)
  {
   dataInputStream.readFully(row);
   dataInputStream.skipBytes(width * bytes * (stepY - 1));
   for (x = 0; x < _imageDimension.width; x++)
   {
    final int color = convertPandorePixelToJavaPixel(row, x * stepX, bytes);
    if ((color >= 0) && (color < nlabels))
    {
     store[y][x] = lut[color];
    }
   }
  }
 }

 private void read2DGrayIntPixels(DataInputStream dataInputStream, final int width, final int[][] store,
     final int stepX, final int stepY, final int size) throws java.io.IOException
 {
  final byte[] row = new byte[Math.multiplyExact(width, size)];
  for (int y = 0, x; y < _imageDimension.height; y++)
  {
   dataInputStream.readFully(row);
   dataInputStream.skipBytes(width * size * (stepY - 1));
   for (x = 0; x < _imageDimension.width; x++)
   {
    int color = convertPandorePixelToJavaPixel(row, x * stepX, size);
    store[y][x] = 0xFF000000 | (color << 16) | (color << 8) | color;
   }
  }
 }

 private void read2DGrayFloatBand(DataInputStream dataInputStream, final int width, final int[][] store,
     final int stepX, final int stepY) throws java.io.IOException
 {
  final byte[] row = new byte[Math.multiplyExact(width, Integer.BYTES)];
  for (int y = 0, x; y < _imageDimension.height; y++)
  {
   dataInputStream.readFully(row);
   dataInputStream.skipBytes(width * (Integer.BYTES) * (stepY - 1));
   for (x = 0; x < _imageDimension.width; x++)
   {
    int color = convertPandorePixelToJavaPixel(row, x * stepX, Integer.BYTES);
    color = (int) Float.intBitsToFloat(color);
    store[y][x] = 0xFF000000 | (color << 16) | (color << 8) | color;
   }
  }
 }

 private void read2DColorFloatPixels(DataInputStream dis, final int width, final int[][] store,
     final int stepX, final int stepY, int shift) throws java.io.IOException
 {
  final byte[] row = new byte[Math.multiplyExact(width, Integer.BYTES)];
  for (int y = 0, x; y < _imageDimension.height; y++)
  {
   dis.readFully(row);
   dis.skipBytes(width * (Integer.BYTES) * (stepY - 1));
   for (x = 0; x < _imageDimension.width; x++)
   {
    int color = convertPandorePixelToJavaPixel(row, x * stepX, Integer.BYTES);
    color = (int) Float.intBitsToFloat(color);
    store[y][x] |= 0xFF000000 | (color << shift);
   }
  }
 }

 private void read2DColorIntPixels(DataInputStream dis, final int width, final int[][] store,
     final int stepX, final int stepY, final int size, int shift) throws java.io.IOException
 {
  final byte[] row = new byte[Math.multiplyExact(width, size)];
  for (int y = 0, x; y < _imageDimension.height; y++)
  {
   dis.readFully(row);
   dis.skipBytes(width * size * (stepY - 1));
   for (x = 0; x < _imageDimension.width; x++)
   {
    int color = convertPandorePixelToJavaPixel(row, x * stepX, size);
    store[y][x] |= 0xFF000000 | (color << shift);
   }
  }
 }
} /* End class PandoreImageDecoder */
