/*
 * Loads a native decoding library for JPEG, JPEG 2000 and JPEG-LS data and exposes its decode
 * calls as native methods. Loading is tried first from the Java library path. If that fails, a
 * copy in a libs folder under the user's home is used, and it is extracted from classpath
 * resources first when it is missing or its properties file reports a version below the minimum.
 * The static initializer triggers this once per class load and `isLoaded` reports the result.
 * `readSamplePrecision` scans JPEG marker segments to read the sample precision from the frame
 * header.
 */
package renlador.images.decoders;

import app.viewer.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

@SuppressWarnings("static-method")
public class NeoJPEGDecoder {

	/**
	 * Lowest `libVersion` accepted from the installed properties file, compared as a double.
	 */
	private static double minLibVersion = 8.0102;
	private static boolean loaded = false;


	static {
		// Runs at class initialization, so any first use of the class attempts the load before its
		// members are reached.
		loadLibrary();
	}


	// -----------------------------------------------------------------------------------
	// Housekeeping methods
	// -----------------------------------------------------------------------------------

	public static boolean isInstalledUpToDate() {
		// Both the library file and its properties file must exist. Any read or parse failure
		// counts as not up to date, and a missing `libVersion` key parses as 0.0, which is below
		// the minimum.
		String homePath = System.getProperty("user.home");

		String libPath = homePath + "/.RemotEye/libs/" + System.mapLibraryName("NeoJPEGDecoder");
		String propertiesPath = homePath + "/.RemotEye/libs/NeoJPEGDecoder.properties";

		File file = new File(libPath);

		if (!file.exists())
			return false;

		file = new File(propertiesPath);

		if (!file.exists())
			return false;

		FileInputStream in = null;
		Properties props = new Properties();
		double libVersion = 0;

		try {
			in = new FileInputStream(file);
			props.load(in);
			in.close();

			String s = props.getProperty("libVersion", "0.0");
			libVersion = Double.parseDouble(s);
		}
		catch (Exception x) {
			return false;
		}

		if (libVersion >= minLibVersion)
			return true;
		else
			return false;
	}


	/**
	 * Throwable is caught because a failed native load raises UnsatisfiedLinkError, an Error
	 * rather than an Exception. `mapLibraryName` turns the base name into the platform's file
	 * name, such as a .dll or lib*.so.
	 */
	public static boolean loadLibrary() {

		try {
			System.out.println("Trying to load NeoJPEGDecoder...");
			System.loadLibrary("NeoJPEGDecoder");
			System.out.println("NeoJPEGDecoder successfully loaded (from library path).");
			loaded = true;
		}
		catch (Throwable t) {
			loaded = false;

			// Extract from the JAR if the installed copy is missing or outdated
			if (!isInstalledUpToDate())
				extractLibrary();

			String dir = System.getProperty("user.home") + "/.RemotEye/libs/";

			try {
				// `System.load` needs an absolute path, unlike `loadLibrary`, which searches the
				// library path.
				System.load(dir + System.mapLibraryName("NeoJPEGDecoder"));
				System.out.println("NeoJPEGDecoder successfully loaded (from user home).");
				loaded = true;
			}
			catch (Throwable x) {
				loaded = false;
			}
		}

		if (!loaded)
			System.out.println("NeoJPEGDecoder not available or failed to load.");

		return loaded;
	}


	/**
	 * Copies the library and then its properties file from the classpath root into the user libs
	 * folder, in 32 KB chunks. If the properties resource is absent, the library is already
	 * written but false is returned, and `isInstalledUpToDate` keeps reporting false. Any
	 * exception prints a stack trace and returns false.
	 */
	public static boolean extractLibrary() {

		String dir = System.getProperty("user.home") + "/.RemotEye/libs";
		String fileName = System.mapLibraryName("NeoJPEGDecoder");
		String propertiesFileName = "NeoJPEGDecoder.properties";
		byte[] buffer = new byte[32768];
		int bytesRead = 0;

		try {
			File file = new File(dir);

			if (!file.exists()) {
				file.mkdirs();
				FileUtils.setFullAccess(file);
			}

			System.out.println("Extracting " + fileName + " to " + dir + "/" + fileName + "...");

			// Look for dll or .so first

			InputStream in = NeoJPEGDecoder.class.getResourceAsStream("/" + fileName);

			if (in == null) {
				System.out.println("File " + fileName + " not found in the JAR files.");
				return false;
			}

			file = new File(dir + "/" + fileName);

			if (!file.exists()) {
				file.createNewFile();
				FileUtils.setFullAccess(file);
			}

			FileOutputStream out = new FileOutputStream(file);

			bytesRead = in.read(buffer);

			// `read` returns -1 at end of stream, so the loop ends there.
			while (bytesRead > 0) {
				out.write(buffer, 0, bytesRead);
				bytesRead = in.read(buffer);
			}

			in.close();
			out.close();
			System.out.println("Extracting " + propertiesFileName + " to " + dir + "/" + propertiesFileName + "...");

			// Look for properties file

			in = NeoJPEGDecoder.class.getResourceAsStream("/" + propertiesFileName);

			if (in == null) {
				System.out.println("File " + propertiesFileName + " not found in the JAR files.");
				return false;
			}

			out = new FileOutputStream(dir + "/" + propertiesFileName);

			bytesRead = in.read(buffer);

			while (bytesRead > 0) {
				out.write(buffer, 0, bytesRead);
				bytesRead = in.read(buffer);
			}

			in.close();
			out.close();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	public static boolean isLoaded() {
		return loaded;
	}


	/**
	 * The loop requires `currentPos + 4 < data.length`, so the precision byte at `currentPos + 4`
	 * can always be read. Example: FF D8 FF C0 00 11 08 … passes SOI at 0, finds SOF0 at 2 and
	 * returns data[6] = 8.
	 */
	public static int readSamplePrecision(byte[] data) {

		int currentPos = 0;
		int marker = 0;
		int precision = 0;
		
		JPEG_MARKER_LOOP:
		while (currentPos + 4 < data.length) {				

			marker = readBigEndianShort(data, currentPos);

			switch(marker) {

				case((short) 0xFF01):	// Temporary marker (TEM), no length field
					currentPos += 2;
					break;

				case((short) 0xFFC0):		// JPEG BASELINE
					// In a frame header, the precision byte follows the 2-byte marker and the
					// 2-byte length, hence offset 4.
					precision = data[currentPos + 4];
					break JPEG_MARKER_LOOP;

				case((short) 0xFFC1):		// JPEG BASELINE EXTENDED
					precision = data[currentPos + 4];
					break JPEG_MARKER_LOOP;

				case((short) 0xFFC2):		// JPEG PROGRESSIVE (PROCESS 12 HUFFMAN)
					precision = data[currentPos + 4];
					break JPEG_MARKER_LOOP;

				case((short) 0xFFC3):
					precision = data[currentPos + 4];
					break JPEG_MARKER_LOOP;

				// DHT, like JPG (C8) and DAC (CC), shares the C-range but is not a frame header,
				// so it is skipped by its length.
				case((short) 0xFFC4):
					currentPos = skipSegment(data, currentPos);
					break; 

				case((short) 0xFFC5):
					precision = data[currentPos + 4];
					break JPEG_MARKER_LOOP;

				case((short) 0xFFC6):
					precision = data[currentPos + 4];
					break JPEG_MARKER_LOOP;

				case((short) 0xFFC7):
					precision = data[currentPos + 4];
					break JPEG_MARKER_LOOP;

				case((short) 0xFFC8):
					currentPos = skipSegment(data, currentPos);
					break; 

				case((short) 0xFFC9):
					precision = data[currentPos + 4];
					break JPEG_MARKER_LOOP;

				case((short) 0xFFCA):
					precision = data[currentPos + 4];
					break JPEG_MARKER_LOOP;

				case((short) 0xFFCB):
					precision = data[currentPos + 4];
					break JPEG_MARKER_LOOP;

				case((short) 0xFFCC):		// Arithmetic coding conditions (DAC)

					currentPos = skipSegment(data, currentPos);
					break; 

				case((short) 0xFFCD):
					precision = data[currentPos + 4];
					break JPEG_MARKER_LOOP;

				case((short) 0xFFCE):
					precision = data[currentPos + 4];
					break JPEG_MARKER_LOOP;

				case((short) 0xFFCF):
					precision = data[currentPos + 4];
					break JPEG_MARKER_LOOP;

				// Restart markers (RSTn)
				case((short) 0xFFD0):
				case((short) 0xFFD1):
				case((short) 0xFFD2):
				case((short) 0xFFD3):
				case((short) 0xFFD4):
				case((short) 0xFFD5):
				case((short) 0xFFD6):
				case((short) 0xFFD7):
					// Restart, SOI and EOI markers have no length field, so the scan steps over
					// just the two marker bytes.
					currentPos += 2;
					break;

				case((short) 0xFFD8):	// Image Frame Start
					currentPos += 2; 
					break; 

				case((short) 0xFFD9):	// Image Frame End
					currentPos += 2; 
					break;

				// Segments with a length field (SOS, DQT, DNL, DRI, DHP, EXP)
				case((short) 0xFFDA):
				case((short) 0xFFDB):
				case((short) 0xFFDC):
				case((short) 0xFFDD):
				case((short) 0xFFDE):
				case((short) 0xFFDF):
					currentPos = skipSegment(data, currentPos);
					break;

				// Application segments (APPn)
				case((short) 0xFFE0):
				case((short) 0xFFE1):
				case((short) 0xFFE2):
				case((short) 0xFFE3):
				case((short) 0xFFE4):
				case((short) 0xFFE5):
				case((short) 0xFFE6):
				case((short) 0xFFE7):
				case((short) 0xFFE8):
				case((short) 0xFFE9):
				case((short) 0xFFEA):
				case((short) 0xFFEB):
				case((short) 0xFFEC):
				case((short) 0xFFED):
				case((short) 0xFFEE):
				case((short) 0xFFEF):
					currentPos = skipSegment(data, currentPos);
					break;

				// JPEG extension segments (JPGn)
				case((short) 0xFFF0):
				case((short) 0xFFF1):
				case((short) 0xFFF2):
				case((short) 0xFFF3):
				case((short) 0xFFF4):
				case((short) 0xFFF5):
				case((short) 0xFFF6):
				case((short) 0xFFF7):
				case((short) 0xFFF8):
				case((short) 0xFFF9):
				case((short) 0xFFFA):
				case((short) 0xFFFB):
				case((short) 0xFFFC):
				case((short) 0xFFFD):
					currentPos = skipSegment(data, currentPos);
					break;

				case((short) 0xFFFE):
					currentPos = skipSegment(data, currentPos);
					break;

				default:

					if (data[currentPos] == 0xFF && (data[currentPos + 1] > 2 && data[currentPos + 1] <= 0xBF))
						currentPos = currentPos + 2; 
					else
						break JPEG_MARKER_LOOP;
					break;

			}

		}

		// Stays 0 when the data runs out or the scan stops before any frame header is found.
		return precision;
	}

	/**
	 * Combines two bytes high-first. Example: FF C0 gives 0xFFC0, which as a short is negative and
	 * matches the `(short)` case labels, since both sides are sign-extended to int.
	 */
	private static short readBigEndianShort(byte[] data, int offset) {
		 return (short) (((data[offset] << 8) & 0xFF00 ) | data[offset + 1] & 0xFF);
	}

	/**
	 * The length field counts itself but not the marker, so the next marker is at offset + 2 +
	 * length; for example, an APP0 at 10 with length 16 moves the scan to 28. A length below 2 or
	 * past the data returns `data.length`, which ends the scan.
	 */
	private static int skipSegment(byte[] data, int offset) {
		int length = readBigEndianShort(data, offset + 2) & 0xFFFF;

		if (length < 2 || length > data.length - offset - 2)
			return data.length;

		return offset + length + 2;
	}

	// -----------------------------------------------------------------------------------
	// Native methods
	// -----------------------------------------------------------------------------------

// 8-bit methods
	public native boolean decodeJPEGByteArray(byte[] jpegData, byte[] decodedData, int samplePrecision, boolean isSigned, boolean isHost);
	/**
	 * Calling any of these native methods while `loaded` is false raises UnsatisfiedLinkError; the
	 * overloads differ only in whether the output array holds bytes or shorts.
	 */
	public native boolean decodeJPEG2000ByteArray(byte[] jpegData, byte[] decodedData, int samplePrecision, boolean isSigned, boolean isHost);
	public native boolean decodeJPEGLSByteArray(byte[] jpegData, byte[] decodedData, int samplePrecision, boolean isSigned, boolean isHost);
// 16-bit methods
	public native boolean decodeJPEGByteArray(byte[] jpegData, short[] decodedData, int samplePrecision, boolean isSigned, boolean isHost);
	public native boolean decodeJPEG2000ByteArray(byte[] jpegData, short[] decodedData, int samplePrecision, boolean isSigned, boolean isHost);
	public native boolean decodeJPEGLSByteArray(byte[] jpegData, short[] decodedData, int samplePrecision, boolean isSigned, boolean isHost);
}
