/*
 * Loads a sensor's firmware calibration block, caches it in a file and converts it to a
 * float-based form. readFirmwareData fills the shared buffer field from the cache file named after
 * cfgName and passes that buffer to sensor.sendBlock. When sendBlock returns 0, it parses the
 * buffer field by field into a RawFwData and writes the buffer back to the cache. copyData turns
 * the raw form into FwData: each whole/fraction pair becomes a float, and the 32 bytes of bits and
 * the 256 values merge into 256 bytes. refreshData runs this chain and, on success, moves the
 * result into currentData, which getData returns.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FirmwareDataManager {

	private static class FieldRecord{
		short code;
		byte flag;
		public static int getSize(){ return ByteCodec.BYTE_SIZE + ByteCodec.WORD_SIZE; }
	}
	
	private static class ByteTriple{
		byte first;
		byte second;
		byte third;
		public static int getSize(){ return ByteCodec.BYTE_SIZE * 3; }
	}
	
	/**
	 * The converted form of one CellData: low comes from valueA and high from valueB, each
	 * computed as whole + fraction/100.
	 */
	private static class FloatCell
	{
		float low;
		float high;
		public static int getSize(){ return ByteCodec.FLOAT_SIZE *2 ; }
	}
	
	/**
	 * A fixed-point number kept as a whole part and a hundredths byte; convertCells reads whole 12
	 * and fraction 34 as 12.34.
	 */
	private static class CellValue
	{
		short whole;
		byte  fraction;
		public static int getSize(){ return ByteCodec.WORD_SIZE + ByteCodec.BYTE_SIZE; }
	}
	
	private static class CellData
	{
		CellValue valueA = new CellValue();
		CellValue valueB = new CellValue();
		public static int getSize(){ return CellValue.getSize()*2; }
	}
	
	/**
	 * Mirrors the buffer as readFirmwareData parses it, but the buffer order differs from the
	 * field order: limitA, limitB and limitC come right after the cells, then the bits and values,
	 * with trailer last. getSize adds up the same fields, so the field order does not change the
	 * length.
	 */
	private class RawFwData
	{
		short version;
		int reserved;
		WindowRect window = new WindowRect();				
		/**
		 * 26 rows by 36 columns, 936 cells, each allocated in the constructor.
		 */
		CellData[][] cells = new CellData[cellRow][cellCol];
		short limitA;
		byte bits[]; //PixelMap 256 bits = 32 bytes
		byte values[]; //PixelMap values 256 bytes
		short trailer;
		
		short limitB;
		short limitC;
		
		private RawFwData()
		{
			for(int i =0;i< cellRow; i++)
			{
								
				for(int j=0;j< cellCol;j++)
				{
					cells[i][j] = new CellData();
				}
			}
			
			bits = new byte[PIXEL_MAP_SIZE/8];
			values = new byte[PIXEL_MAP_SIZE];
		}
		
		public int getSize()
		{
			return WindowRect.getSize() +  ByteCodec.WORD_SIZE + ByteCodec.DWORD_SIZE + cellRow*cellCol*CellData.getSize() 
					+ ByteCodec.WORD_SIZE + ByteCodec.BYTE_SIZE*PIXEL_MAP_SIZE/8 + ByteCodec.BYTE_SIZE*PIXEL_MAP_SIZE + ByteCodec.WORD_SIZE 
					+ ByteCodec.WORD_SIZE + ByteCodec.WORD_SIZE;
		}			
	}		
	
	
	/**
	 * The converted form: cells hold floats, and values holds the 256 merged pixel-map bytes, so
	 * there is no separate bits array.
	 */
	public class FwData
	{
		short version;
		int reserved;
		WindowRect window = new WindowRect();
		
		FloatCell[][] cells = new FloatCell[cellRow][cellCol];
		short limitA;
		byte[] values; //PixelMap 
		short trailer;		
		
		short limitB;
		short limitC;
		
		public FwData()
		{
			for(int i =0;i< cellRow; i++)
			{
								
				for(int j=0;j< cellCol;j++)
				{
					cells[i][j] = new FloatCell();
				}
			}
			
			values = new byte[PIXEL_MAP_SIZE];
		}
		
		public int getSize()
		{
			return WindowRect.getSize() +  ByteCodec.WORD_SIZE + ByteCodec.DWORD_SIZE + cellRow*cellCol*FloatCell.getSize() 
					+ ByteCodec.WORD_SIZE + ByteCodec.BYTE_SIZE*PIXEL_MAP_SIZE + ByteCodec.WORD_SIZE 
					+ ByteCodec.WORD_SIZE + ByteCodec.WORD_SIZE;
		}		
	}
	
	public static class WindowRect
	{
		short x;
		short y;
		short width;
		short height;
		public static int getSize(){ return ByteCodec.WORD_SIZE *4 ; }
	}			
	
	private AbstractSensor sensor;
	private FwData currentData;
	private final static short VENDOR_ID_FIELD_A = 0x251E;
	private final static short VENDOR_ID_FIELD_B = 0x252E;
	
	private final static int CFG_SIZE_20= 4*5 ;
	private final static int CFG_SIZE_20_ALT= 4*5 ;
	private final static int CFG_SIZE_35= 7*5 ;
	private final static int CFG_SIZE_25= 5*5 ;
	/**
	 * These fix the cell grid at 36 columns by 26 rows for both data forms and for every loop over
	 * the cells.
	 */
	private final static int cellCol= 18*2 ;
	private final static int cellRow= 13*2 ;
	private final static int NAME_LENGTH= 16*1 ;
	private final static int CFG_SIZE_1250 = 125 * 2 * 5;
	private final static int CFG_SIZE_100= 4*5*5 ;
	public final static int CFG_SIZE_150= 30*5 ;
	public final static int CFG_SIZE_100_ALT= 4*5*5 ;
	private final static int CFG_SIZE_15= 3*5 ;
	private final static int PIXEL_MAP_SIZE= 256;
	private final static int CFG_SIZE_0= 0;
	private final static int CFG_SIZE_8= 8*1 ;
	private final static int CFG_SIZE_5= 1*5 ;
	private final static int CFG_SIZE_10= 2*5 ;
	private final static int CFG_SIZE_30= 2*5*3 ;
	private final static int CFG_SIZE_200= 4*5*10 ;
	private final static int CFG_SIZE_5_ALT= 1*5 ;
	private final static short PID_UAIR = 37 * 256;
	

	/**
	 * Holds the last raw block. readFirmwareData replaces it with a new array, and
	 * accessConfigFile reads into and writes from this field rather than its parameter.
	 */
	byte[] buffer;
	byte[] cfgName;
	private Context context;
	
	/**
	 * Copies exactly the first 16 bytes of name, so name needs at least 16. Those bytes, decoded
	 * with the platform charset, plus ".cfg" form the cache file name. currentData starts as an
	 * empty FwData.
	 */
	public FirmwareDataManager(AbstractSensor sensor, byte[] name, Context context)
	{
		this.sensor = sensor;
		this.cfgName = new byte[16];
		for(int i=0;i<16;i++)
		{
			cfgName[i] = name[i];
		}
		setCurrentData(new FwData());
		this.context = context;
	}
	/**
	 * fraction is a signed byte, so whole 3 with fraction -25 gives 2.75. Both grids must be fully
	 * allocated at cellRow by cellCol.
	 */
	private void convertCells(CellData[][] cd, FloatCell[][] fc)
	{
		for(int r= 0;r< cellRow; r++)
		{
			for (int c = 0; c<cellCol; c++ )
			{
				fc[r][c].low = (float) cd[r][c].valueA.whole + ((float) cd[r][c].valueA.fraction)/100;
				fc[r][c].high = (float) cd[r][c].valueB.whole + ((float) cd[r][c].valueB.fraction)/100;		
			}
		}		
	}
	/**
	 * Returns false when either argument is null. Otherwise it copies every field, with bits and
	 * values merged through packPixelMap.
	 */
	public boolean copyData(FwData dest, RawFwData src)
	{
		if ( dest == null  || src == null)
		{
			return false;
		}
		
		dest.version = src.version;
		dest.reserved = src.reserved;
		dest.window.x = src.window.x;
		dest.window.y = src.window.y;
		dest.window.width = src.window.width;
		dest.window.height = src.window.height;
		
		convertCells(src.cells, dest.cells);
		
		dest.limitA = src.limitA;

		dest.limitC = src.limitC;
		

		packPixelMap(src, dest.values);
		dest.trailer = src.trailer;
		dest.limitB = src.limitB;
		
		return true;
	}
	public FwData getData()
	{
		return getCurrentData();
	}
    public byte[] getBuffer()
    {
    	return buffer;
    }	
    
	/**
	 * fwData is written only when the raw read succeeds.
	 */
	public boolean readData(FwData fwData, boolean[] sum)
	{			
		boolean bRet = false;
		RawFwData srcFwData = new RawFwData();
		bRet = readFirmwareData(srcFwData);	
		if(bRet)
		{
			bRet = copyData(fwData, srcFwData);			
		}
		return bRet;

	}
	
	boolean readFirmwareData(RawFwData fwData)
	{
		boolean bRet = false;
		int dataLength = (new RawFwData()).getSize();
		buffer = new byte[dataLength];
		
		// Pre-fills the buffer only when a cache file of at least dataLength bytes exists;
		// otherwise the new buffer stays zero-filled going into sendBlock.
		accessConfigFile(buffer,dataLength, false);

        // Only a 0 return leads to parsing and caching.
        long retcode = sensor.sendBlock(0, buffer, dataLength, false);

        if ( retcode == 0 ) 
        {
        	int ptr = 0;
        	byte[] w= new byte[2];
        	byte[] dw = new byte[4];
        	
        	// version field
        	w[0] = buffer[ptr+1];
        	w[1] = buffer[ptr];
        	fwData.version = ByteCodec.bytesToShort(w);
        	ptr += ByteCodec.WORD_SIZE;		
        	
        	// reserved field
        	dw[0] = buffer[ptr+3];
        	dw[1] = buffer[ptr+2];
        	dw[2] = buffer[ptr+1];
        	dw[3] = buffer[ptr];
        	fwData.reserved = ByteCodec.bytesToInt(dw);
        	ptr += ByteCodec.DWORD_SIZE;
        	
        	// window rect field
        	// x
        	w[0] = buffer[ptr+1];
        	w[1] = buffer[ptr];
        	fwData.window.x = ByteCodec.bytesToShort(w);       
        	// y
        	w[0] = buffer[ptr+3];
        	w[1] = buffer[ptr+2];
        	fwData.window.y = ByteCodec.bytesToShort(w);
        	//width
        	w[0] = buffer[ptr+5];
        	w[1] = buffer[ptr+4];
        	fwData.window.width = ByteCodec.bytesToShort(w);
        	//height 
        	w[0] = buffer[ptr+7];
        	w[1] = buffer[ptr+6];
        	fwData.window.height = ByteCodec.bytesToShort(w);
        	ptr += WindowRect.getSize();		
        	
        	DriverLog.logDebug("Fdu10FwData", "Read(PFW_DATA_INTERNAL data) version = "+fwData.version );
        	DriverLog.logDebug("Fdu10FwData", "Read(PFW_DATA_INTERNAL data) reserved = "+fwData.reserved );
        	DriverLog.logDebug("Fdu10FwData", "Read(PFW_DATA_INTERNAL data) window.x = "+fwData.window.x );
        	DriverLog.logDebug("Fdu10FwData", "Read(PFW_DATA_INTERNAL data) window.y = "+fwData.window.y );
        	DriverLog.logDebug("Fdu10FwData", "Read(PFW_DATA_INTERNAL data) window.width = "+fwData.window.width );
        	DriverLog.logDebug("Fdu10FwData", "Read(PFW_DATA_INTERNAL data) window.height = "+fwData.window.height );
        	       	        	
        	// cell 
        	for ( int r= 0; r<cellRow; r++)
        	{
        		for (int c= 0; c<cellCol; c++)
        		{
        			// cell.low
		        	w[0] = buffer[ptr+1];
		        	w[1] = buffer[ptr];
		        	fwData.cells[r][c].valueA.whole = ByteCodec.bytesToShort(w);
		        	fwData.cells[r][c].valueA.fraction = buffer[ptr+2];
		        	ptr = ptr+3;
		        	
		        	// cell.high
		        	w[0] = buffer[ptr+1];
		        	w[1] = buffer[ptr];
		        	fwData.cells[r][c].valueB.whole = ByteCodec.bytesToShort(w);
		        	fwData.cells[r][c].valueB.fraction = buffer[ptr+2];
		        	ptr = ptr+3;        			
        		}
        	}
        	// limitA
        	w[0] = buffer[ptr+1];
        	w[1] = buffer[ptr];
        	fwData.limitA = ByteCodec.bytesToShort(w);        	        	
        	ptr += ByteCodec.WORD_SIZE;
        	
        	// limitB
        	w[0] = buffer[ptr+1];
        	w[1] = buffer[ptr];
        	fwData.limitB = ByteCodec.bytesToShort(w);       	        	
        	ptr += ByteCodec.WORD_SIZE;        	
        	
        	// limitC
        	w[0] = buffer[ptr+1];
        	w[1] = buffer[ptr];
        	fwData.limitC = ByteCodec.bytesToShort(w);        	        	
        	ptr += ByteCodec.WORD_SIZE;        	
        	
        	// PixelMap bits
        	for ( int i= 0; i< PIXEL_MAP_SIZE/8 ; i++)
        	{
        		fwData.bits[i] = buffer[ptr++];
        	}        	    	
        	
        	// PixelMap bytes values
        	for ( int i= 0; i< PIXEL_MAP_SIZE ; i++)
        	{
        		fwData.values[i]=buffer[ptr++];
        	}
        	
        	// trailer
        	w[0] = buffer[ptr+1];
        	w[1] = buffer[ptr];
        	fwData.trailer = ByteCodec.bytesToShort(w);        	        	
        	ptr += ByteCodec.WORD_SIZE;        	        	
        	
			// write config file
			accessConfigFile(buffer,dataLength, true);
			bRet = true;
        }       
       
		return bRet;

	}	
	
		
	/**
	 * Pixel i takes bit 7-(i%8) of bits[i/8], most significant bit first, moves it to bit 7 and
	 * ORs in values[i]; for example, i=10 reads bit 5 of bits[1]. A values byte whose own top bit
	 * is set keeps bit 7 set whatever the map bit is. ba needs at least 256 bytes.
	 */
	public boolean packPixelMap(RawFwData rawFwData, byte[] ba)
	{		
		// PixelMap 256 bits and 256 bytes
		// one byte = 8bits
		for ( int i= 0; i< PIXEL_MAP_SIZE ; i++)
    	{
    		int n = i/8;
    		int m = i%8;    
    		
    		ba[i] = (byte) ( ( ((rawFwData.bits[n] >> 7-m) & 0x01)));
    		ba[i] = (byte) (ba[i] << 7);
    		ba[i] = (byte) (ba[i] | rawFwData.values[i] );
    	}
		
		return true;
		
		
	}
	
	/**
	 * If the read fails, currentData keeps its old contents. On success, window, cells and values
	 * are taken by reference from the new FwData rather than copied element by element.
	 */
	public boolean refreshData(boolean[] sum)
	{
		boolean bRet = false;
		
        FwData refreshedFwData = new FwData();  
        bRet = readData(refreshedFwData, sum);
                	        	        	        	        
        if ( bRet )
        {
        	//copy back
        	getCurrentData().version = refreshedFwData.version;
        	getCurrentData().reserved = refreshedFwData.reserved;
        	getCurrentData().window = refreshedFwData.window;
        	getCurrentData().cells  = refreshedFwData.cells;
        	getCurrentData().limitA = refreshedFwData.limitA;
        	getCurrentData().limitC = refreshedFwData.limitC;
        	getCurrentData().values = refreshedFwData.values;
        	getCurrentData().limitB = refreshedFwData.limitB;
        	getCurrentData().trailer = refreshedFwData.trailer;        	        	
        }

		return bRet;
       
	}
	
	
	/**
	 * Read mode fills this.buffer, not the buffer argument, and only when the file holds at least
	 * length bytes; otherwise it returns false and leaves the buffer as it was. Write mode writes
	 * all of this.buffer regardless of length. Any exception is printed and yields false.
	 */
	boolean accessConfigFile(byte[] buffer, int length, boolean bWrite)
	{
		boolean bRet = false;

                
        if ( bWrite == false )
        {
        	File cfgFile = new File(context.getFilesDir(), new String(cfgName) + ".cfg");
        	if (false == cfgFile.exists()) {
                Log.d("Fdu08FwData", "config file not exist!");
        	}
        	else
        	{
            	FileInputStream is;
        		try {
        			is = new FileInputStream(cfgFile);
    	        	BufferedInputStream bis = new BufferedInputStream(is);
    	        	if ( cfgFile.length() >= length)
    	        	{
    		        	bis.read(this.buffer, 0, length);
    		        	bRet = true;
    	        	}
    	        	bis.close();                 	
    	        	is.close();                 	
        		} catch (Exception e) {
        			e.printStackTrace();
        		}        		        	        		
        	}
        }
        else
        {
	        try
	        {
	        	FileOutputStream os = new FileOutputStream(new File(context.getFilesDir(), new String(cfgName) + ".cfg"));
	        	BufferedOutputStream bos = new BufferedOutputStream(os);
	        	bos.write(this.buffer);
	        	bos.close();
	        	os.close();	           
	        	bRet = true;
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }        
        }

        return bRet;
	}
    public FwData getCurrentData() {
		return currentData;
	}
	public void setCurrentData(FwData currentData) {
		this.currentData = currentData;
	}	

}
