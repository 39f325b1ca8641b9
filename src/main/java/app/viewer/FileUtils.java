package app.viewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.List;
import java.util.Vector;

public class FileUtils
{
 /**
  * Its length sets the size of the buffer that each copyStream call allocates for itself; 131072
  * bytes is the size of one read.
  */
 private static final byte[] buffer = new byte[131072];

 // data converter table
 private static final byte[] forwardTable = new byte[]
 {
   (byte)0x87, (byte)0x16, (byte)0x8F, (byte)0x05, (byte)0x93, (byte)0xD2, (byte)0x52, (byte)0xF6, //00-07
   (byte)0x6C, (byte)0x06, (byte)0x99, (byte)0xA9, (byte)0x08, (byte)0x13, (byte)0x9F, (byte)0x3E, //08-0F
   (byte)0x42, (byte)0xBA, (byte)0x54, (byte)0xE6, (byte)0xB5, (byte)0xA6, (byte)0xEE, (byte)0xF1, //10-17
   (byte)0x5A, (byte)0x95, (byte)0xC7, (byte)0x84, (byte)0xCB, (byte)0x19, (byte)0xD1, (byte)0x03, //18-1F
   (byte)0xDF, (byte)0x12, (byte)0x5E, (byte)0xA5, (byte)0xC8, (byte)0xED, (byte)0xCA, (byte)0xC0, //20-27
   (byte)0xF4, (byte)0x47, (byte)0x62, (byte)0xFC, (byte)0x1E, (byte)0x7E, (byte)0x91, (byte)0xF3, //28-2F
   (byte)0x0C, (byte)0xBE, (byte)0x6E, (byte)0xEA, (byte)0x6D, (byte)0x79, (byte)0x28, (byte)0xB7, //30-37
   (byte)0x7C, (byte)0x27, (byte)0x0E, (byte)0xF5, (byte)0xD8, (byte)0x67, (byte)0x2F, (byte)0x43, //38-3F
   (byte)0xDA, (byte)0xD6, (byte)0x45, (byte)0xDE, (byte)0x83, (byte)0xD7, (byte)0x85, (byte)0x69, //40-47
   (byte)0x90, (byte)0x26, (byte)0x37, (byte)0x38, (byte)0xE7, (byte)0xA0, (byte)0x14, (byte)0xD3, //48-4F
   (byte)0x07, (byte)0x94, (byte)0xC4, (byte)0x53, (byte)0xFB, (byte)0xA1, (byte)0x55, (byte)0xEC, //50-57
   (byte)0x9B, (byte)0x71, (byte)0x40, (byte)0xA8, (byte)0x10, (byte)0xB6, (byte)0xB0, (byte)0xBC, //58-5F
   (byte)0xC5, (byte)0xDD, (byte)0x5D, (byte)0x63, (byte)0x15, (byte)0xF2, (byte)0x09, (byte)0x41, //60-67
   (byte)0xC2, (byte)0xBB, (byte)0x36, (byte)0x39, (byte)0x29, (byte)0x73, (byte)0xA2, (byte)0x44, //68-6F
   (byte)0x01, (byte)0x5B, (byte)0xC9, (byte)0x0D, (byte)0x33, (byte)0x4A, (byte)0xC6, (byte)0x88, //70-77
   (byte)0x9E, (byte)0x92, (byte)0x2E, (byte)0x3F, (byte)0xCC, (byte)0xFF, (byte)0x74, (byte)0x1F, //78-7F
   (byte)0x6A, (byte)0x3D, (byte)0x3A, (byte)0xD9, (byte)0xE0, (byte)0x0B, (byte)0x22, (byte)0x24, //80-87
   (byte)0x51, (byte)0xA4, (byte)0x34, (byte)0x58, (byte)0x30, (byte)0x9D, (byte)0x64, (byte)0xE2, //88-8F
   (byte)0x68, (byte)0x56, (byte)0x46, (byte)0xF0, (byte)0x72, (byte)0xF7, (byte)0x2C, (byte)0x59, //90-97
   (byte)0x48, (byte)0x4E, (byte)0xB8, (byte)0x97, (byte)0xEB, (byte)0x5F, (byte)0x8B, (byte)0x0A, //98-9F
   (byte)0x6B, (byte)0x18, (byte)0xB1, (byte)0x60, (byte)0x1A, (byte)0xFD, (byte)0x76, (byte)0x80, //A0-A7
   (byte)0xF8, (byte)0xF9, (byte)0xB3, (byte)0x2A, (byte)0xE1, (byte)0x65, (byte)0xBF, (byte)0x32, //A8-AF
   (byte)0xB9, (byte)0x00, (byte)0xAB, (byte)0xC3, (byte)0x57, (byte)0x20, (byte)0x4F, (byte)0xD0, //B0-B7
   (byte)0x0F, (byte)0xFE, (byte)0xA3, (byte)0xE5, (byte)0x98, (byte)0x8C, (byte)0x96, (byte)0x1B, //B8-BF
   (byte)0x3B, (byte)0xD5, (byte)0xAA, (byte)0x75, (byte)0x70, (byte)0x02, (byte)0x89, (byte)0xCE, //C0-C7
   (byte)0x9C, (byte)0x4C, (byte)0xBD, (byte)0x25, (byte)0xAD, (byte)0x77, (byte)0x8D, (byte)0x04, //C8-CF
   (byte)0xB2, (byte)0x50, (byte)0x1C, (byte)0x17, (byte)0x23, (byte)0x86, (byte)0x1D, (byte)0xAF, //D0-D7
   (byte)0x21, (byte)0x7F, (byte)0xEF, (byte)0xFA, (byte)0xCF, (byte)0x8A, (byte)0xDC, (byte)0xD4, //D8-DF
   (byte)0xA7, (byte)0x78, (byte)0x3C, (byte)0x4B, (byte)0xCD, (byte)0xAE, (byte)0xE4, (byte)0x8E, //E0-E7
   (byte)0x9A, (byte)0x81, (byte)0xDB, (byte)0xC1, (byte)0x7D, (byte)0xE9, (byte)0x11, (byte)0x2B, //E8-EF
   (byte)0x2D, (byte)0x49, (byte)0x4D, (byte)0x31, (byte)0x35, (byte)0x6F, (byte)0x7A, (byte)0x61, //F0-F7
   (byte)0xE8, (byte)0xAC, (byte)0xE3, (byte)0x66, (byte)0x7B, (byte)0xB4, (byte)0x82, (byte)0x5C  //F8-FF
 };

 /**
  * Filled by the static block so that inverseTable[forwardTable[b]] == b for every byte, which
  * makes decode undo encode exactly only while forwardTable holds each value 0x00-0xFF once.
  */
 private static final byte[] inverseTable = new byte[256]; // init at class loading. see static block


 static
 {
  //calculate inverse table
  for (int i = 0; i < forwardTable.length; i++)
  {
   // The & 0xFF turns the signed table byte into an index 0-255; without it values 0x80-0xFF would
   // give negative indexes.
   inverseTable[forwardTable[i] & 0xFF] = (byte)i;
  }
 }


 /**
  * Closes the stream if it is not null and only prints any failure, so it can be called from
  * cleanup code without throwing.
  */
 public static void closeQuietly(InputStream i)
 {
  try
  {
   if (i != null) i.close();
  }
  catch (Throwable ex)
  {
   ex.printStackTrace();
  }
 }


 /**
  * Delete a file or a directory recursively
  * @param file - file name
  * @return true if the file has been deleted successfully
  */
 public static boolean delete2(File file)
 {
  return deleteRecursively(file, true);
 }


 /**
  * Delete a file or a directory recursively
  * @param file - file name
  * @param includeFile - specifies whether the original file must be deleted too
  * @return true if the file has been deleted successfully
  */
 public static boolean deleteRecursively(File file, boolean includeFile)
 {
  // Holds only the result of the last delete attempted, so a failure on an earlier child is not
  // reported if a later one succeeds.
  boolean resultStatus = false;

  if (file == null)
  {
   return false;
  }

  if (file.isDirectory())
  {
   // list() returns null when the directory cannot be read, which would throw in the loop below.
   String[] children = file.list();

   for (int i = 0; i < children.length; i++)
   {
    resultStatus = deleteRecursively(new File(file, children[i]), true);
   }

  }

  // With includeFile false the result comes from the last child alone, and an empty directory
  // gives false.
  if (includeFile) resultStatus = file.delete();

  return resultStatus;
 }


 /**
  * Reads from the first argument and writes to the third despite the names: "to" is the source and
  * "from" the target. convert1 decodes what is read, convert2 encodes what is written.
  */
 private static boolean copyFileConverted(File to, boolean convert1, File from, boolean convert2)
 {
  boolean resultStatus = true;
  OutputStream output = null;
  InputStream input = null;

  try
  {
   // The parent of the target is created because neither Files.copy nor FileOutputStream creates
   // missing directories.
   File parentDirectory = from.getParentFile();

   if (parentDirectory != null && parentDirectory.exists() == false)
   {
    parentDirectory.mkdirs();
   }

   // When both flags match, the stored bytes are already in the form the target needs, so a plain
   // byte copy is enough.
   if ((convert1 == false && convert2 == false) || (convert1 == true && convert2 == true))
   {
    Files.copy(to.toPath(), from.toPath(), StandardCopyOption.REPLACE_EXISTING);
   }
   else
   {
    // If copyStream or a close throws, the catch below leaves these streams open.
    input = new FileInputStream(to);
    output = new FileOutputStream(from);
    resultStatus = copyStream(input, convert1, output, convert2);
    input.close();
    input = null;
    output.close();
    output = null;
   }
  }
  catch(Exception e)
  {
   e.printStackTrace();
   resultStatus = false;
  }

  return resultStatus;
 }


 /**
  * Copies "to" into "from"; each side is decoded or encoded only when conversion is enabled and
  * that path requires it.
  */
 public static boolean copyFile(File to, File from)
 {
  boolean convert1 = false, convert2 = false;
  if (Messages.getDataDictionary().isConnected())
  {
   if (Messages.getDataDictionary().isValidName(to.getAbsolutePath())) convert1 = true;
   if (Messages.getDataDictionary().isValidName(from.getAbsolutePath())) convert2 = true;
  }
  return copyFileConverted(to, convert1, from, convert2);
 }


 /**
  * Writes the stream to f and encodes it when f's path requires conversion; the caller still owns
  * s and must close it.
  */
 public static boolean writeStreamToFile(InputStream s, File f)
 {
  boolean resultStatus = true;
  boolean convert = false;

  if (Messages.getDataDictionary().isConnected() &&
      Messages.getDataDictionary().isValidName(f.getAbsolutePath())) convert = true;

  try
  {
   if (convert)
   {
    OutputStream output = new FileOutputStream(f);
    resultStatus = copyStream(s, false, output, convert);
    output.close();
   }
   else
   {
    Files.copy(s, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
   }
  }
  catch(Exception e)
  {
   e.printStackTrace();
   resultStatus = false;
  }

  return resultStatus;
 }


 // convert1 decodes the data read from the input, convert2 encodes the data written to the output
 public static boolean copyStream(InputStream input, boolean convert1, OutputStream output, boolean convert2)
 {
  // Returns false after printing any read or write exception; nothing is closed here.
  int bytesRead;
  boolean resultStatus = true;
  byte[] buffer = new byte[FileUtils.buffer.length];

  try
  {
   for (;;)
   {
    // Each call has its own buffer, so copies may run at the same time.
    bytesRead = input.read(buffer);
    // Decoding runs before the end check, but decode with a length of -1 or 0 changes no byte, so
    // the order does no harm.
    if (convert1) FileUtils.decode(buffer, 0, bytesRead);
    if (bytesRead <= 0) break;
    if (convert2) FileUtils.encode(buffer, 0, bytesRead);
    output.write(buffer, 0, bytesRead);
   }
  }
  catch (Exception e)
  {
   e.printStackTrace();
   resultStatus = false;
  }

  return resultStatus;
 }



 /**
  * Walks src and copies files by copyFile into the same relative paths under dst; the &= keeps
  * going after a failure but still returns false.
  */
 public static boolean copyRecursively(File src, File dst)
 {
  File[] files;
  boolean allOperationsSuccess = true;
  File newFile;

  if (src.exists() == false) return false;

  if (src.isDirectory())
  {
   // The mkdirs result is ignored; a failed creation shows up later as failed file copies.
   if (dst.exists() == false) dst.mkdirs();
   // listFiles returns null for an unreadable directory, which would throw in the loop below.
   files = src.listFiles();

   for (int i = 0; i < files.length; i++)
   {
    newFile = new File(dst, files[i].getName());
    allOperationsSuccess &= copyRecursively(files[i], newFile);
   }

  }
  else
   if (src.isFile()) allOperationsSuccess &= copyFile(src, dst);

  return allOperationsSuccess;
 }


 /**
  * Returns only regular files, never directories.
  */
 public static File[] listFiles(File file, boolean recursively)
 {
  return listEntries(file, recursively, true, false);
 }


 public static File[] listEntries(File file, boolean recursively, boolean listFiles, boolean listDirectories)
 {
  Vector v = new Vector();
  File[] files;
  
  // A plain file or a missing path gives an empty array instead of null.
  if (file.isDirectory() == false) return new File[0];

  collectEntries(file, v, recursively, listFiles, listDirectories);
  files = new File[v.size()];
  v.toArray(files);
  return files;
 }


 /**
  * Appends to v depth first, so a directory comes after all its contents; that order lets callers
  * delete children before their parent.
  */
 private static void collectEntries(File file, Vector v, boolean recursively, boolean listFiles, boolean listDirectories)
 {
  File[] children;

  if (file.isDirectory() == false) return;

  children = file.listFiles();
  if (children == null) return;

  for (int i = 0; i < children.length; i++)
  {
   if (children[i].isDirectory())
   {
    if (recursively) collectEntries(children[i], v, recursively, listFiles, listDirectories);
    if (listDirectories) v.addElement(children[i]);
   }
   else
    if (children[i].isFile())
     if (listFiles) v.addElement(children[i]);
  }
 }


 /**
  * Windows only gets an Everyone allow entry placed first in the ACL, and true is returned when
  * that worked. Unix-like systems get rwx for all users, with chmod 777 as a fallback.
  * Any other OS returns false.
  */
 public static boolean setFullAccess(File file)
 {
  String osName = System.getProperty("os.name");
  boolean rwx;
  Process p;
  int exitValue;
  String[] command;

  osName = osName.toLowerCase();

  if (osName.indexOf("windows") != -1)
  {
   //set full access rights on Windows
   try
   {
    Path path = file.toPath();

    // Lookup the principal by name
    UserPrincipal everyone = path.getFileSystem()
          .getUserPrincipalLookupService()
          .lookupPrincipalByName("Everyone");

    // Get the file's ACL
    AclFileAttributeView acl =
        Files.getFileAttributeView(path, AclFileAttributeView.class);

    // Set full access rights
    AclEntry.Builder builder = AclEntry.newBuilder()
      .setType(AclEntryType.ALLOW)
      .setPrincipal(everyone)
      .setPermissions(AclEntryPermission.READ_DATA, AclEntryPermission.READ_ATTRIBUTES,
          AclEntryPermission.READ_ACL, AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.WRITE_DATA,
          AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.WRITE_ACL, AclEntryPermission.WRITE_NAMED_ATTRS,
          AclEntryPermission.WRITE_OWNER, AclEntryPermission.APPEND_DATA, AclEntryPermission.EXECUTE,
          AclEntryPermission.DELETE, AclEntryPermission.DELETE_CHILD, AclEntryPermission.ADD_FILE,
          AclEntryPermission.ADD_SUBDIRECTORY, AclEntryPermission.LIST_DIRECTORY, AclEntryPermission.SYNCHRONIZE);

    // Inherit flags make the entry apply to files and subdirectories created under a directory
    // later.
    if (file.isDirectory()) builder = builder.setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT);

    AclEntry entry = builder.build();
    List acls = acl.getAcl();
    // Index 0 places the allow entry before existing entries, since ACL entries are checked in
    // order.
    acls.add(0, entry);
    acl.setAcl(acls);
    return true;
   }
   catch(Exception ex)
   {
    ex.printStackTrace();
   }

   return false;
  }
  else
   if (osName.indexOf("unix") != -1 || osName.indexOf("linux") != -1 ||
       osName.indexOf("mac os") != -1 || osName.indexOf("solaris") != -1)
   {
    rwx = true;
    rwx = rwx & file.setReadable(true, false);
    rwx = rwx & file.setWritable(true, false);
    rwx = rwx & file.setExecutable(true, false);

    // The File setters return false when the owner cannot change a bit, so the shell command is
    // tried as a second attempt.
    if (rwx == false)
    {
     //not all rights have been set, try to set using shell command
     command = new String[] { "chmod", "777", file.getAbsolutePath() };
     exitValue = -1;
     try
     {
      p = Runtime.getRuntime().exec(command);
      exitValue = p.waitFor();
     }
     catch(Exception e)
     {
      e.printStackTrace();
     }

     // exitValue stays -1 if exec or waitFor throws, so any failure gives false.
     if (exitValue == 0) return true; else return false;
    }
    else return true;
   }

  return false;
 }


 /**
  * Fills the array of bytes by reading data from the specified stream
  * @param data - where to store the read data
  * @param input - input stream
  * @param portion - size of the portion
  * @return number of read bytes
  */
 public static int readFully(byte[] data, InputStream input, int portion) throws IOException
 {
  int length, position, chunk, bytesRead;

  position = 0;
  length = data.length;

  // Reads at most portion bytes per call until the array is full or the stream ends, so the result
  // can be less than data.length.
  for (position = 0; position < length;)
  {
   if ((length - position) > portion) chunk = portion; else chunk = length - position;
   bytesRead = input.read(data, position, chunk);
   if (bytesRead <= 0) break;
   position += bytesRead;
  }

  return position;
 }


 /**
  * Reads up to count bytes and keeps reading while the total is not a multiple of unit, unless the
  * stream ends or count is reached.
  */
 private static int readAligned(InputStream input, byte[] data, int count, int unit) throws IOException
 {
  int bytesRead, n;

  bytesRead = input.read(data, 0, count);
  while (bytesRead > 0 && bytesRead < count && (bytesRead % unit) != 0)
  {
   n = input.read(data, bytesRead, count - bytesRead);
   if (n <= 0) break;
   bytesRead += n;
  }

  return bytesRead;
 }


 /**
  * Read shorts from the input stream
  * @param source - array of shorts to store the numbers
  * @param input - input stream to read from
  * @param portion - portion size
  * @return - total bytes read
  * @throws IOException
  */
 public static int readShorts(short[] source, InputStream input, int portion) throws IOException
 {
  // Reads big-endian 16-bit values, high byte first. Example: bytes 0x12 0x34 give 0x1234. The
  // return value counts bytes, not shorts.
  int length, index, position, chunk, bytesRead;
  byte[] byteData = null;
  BufferPool codecProvider;

  codecProvider = Messages.getCodecProvider();

  // The pooled buffer must hold at least portion bytes, and it is only given back when the method
  // ends normally.
  if (codecProvider != null) byteData = codecProvider.acquireBytes(portion); else byteData = new byte[portion];

  position = 0;
  length = source.length * 2;

  for (position = 0; position < length;)
  {
   //calculate chunk size
   if ((length - position) > portion) chunk = portion; else chunk = length - position;

   //read raw data
   bytesRead = readAligned(input, byteData, chunk, 2);

   //parse as shorts
   if (bytesRead <= 0) break;
   // Each read is topped up to an even count, so every short starts on a pair of bytes.
   index = position / 2;
   for (int i = 0; i + 1 < bytesRead; i += 2, index++)
   {
    source[index] = (short)((((int)byteData[i] << 8) & 0xFF00) | ((int)byteData[i + 1] & 0xFF));
   }

   position += bytesRead;
  }

  if (codecProvider != null) codecProvider.recycleBytes(byteData);

  return position;
 }


 /**
  * Read integers from the input stream
  * @param source - array of integers to store the numbers
  * @param input - input stream to read from
  * @param portion - portion size
  * @return - total bytes read
  * @throws IOException
  */
 public static int readInts(int[] source, InputStream input, int portion) throws IOException
 {
  // Reads big-endian 32-bit values. Example: 0x01 0x02 0x03 0x04 give 0x01020304. The return value
  // counts bytes.
  int length, index, position, chunk, bytesRead;
  byte[] byteData = null;
  BufferPool codecProvider;

  codecProvider = Messages.getCodecProvider();

  if (codecProvider != null) byteData = codecProvider.acquireBytes(portion); else byteData = new byte[portion];

  position = 0;
  length = source.length * 4;

  for (position = 0; position < length;)
  {
   //calculate chunk size
   if ((length - position) > portion) chunk = portion; else chunk = length - position;

   //read raw data
   bytesRead = readAligned(input, byteData, chunk, 4);

   //parse as ints
   if (bytesRead <= 0) break;
   // Each read is topped up to a multiple of four bytes, so every int starts aligned.
   index = position / 4;
   for (int i = 0; i + 3 < bytesRead; i += 4, index++)
   {
    // The masks stop sign extension from the signed bytes; 0xFF would otherwise fill the upper
    // bits as 0xFFFFFFFF.
    source[index] = (((int)byteData[i] << 24) & 0xFF000000) | (((int)byteData[i + 1] << 16) & 0x00FF0000) |
                    (((int)byteData[i + 2] << 8) & 0x0000FF00) | ((int)byteData[i + 3] & 0x000000FF);
   }

   position += bytesRead;
  }

  if (codecProvider != null) codecProvider.recycleBytes(byteData);

  return position;
 }


 /**
  * Write array of bytes into the output stream
  * @param source - source array of bytes
  * @param os - output stream to write into
  * @param portion - size of the portion
  * @return number of written bytes
  */
 public static int writeBytes(byte[] source, OutputStream os, int portion) throws IOException
 {
  // portion must be greater than zero, or position never advances and the loop never ends.
  int length, position, chunk;

  position = 0;
  length = source.length;

  for (position = 0; position < length;)
  {
   if ((length - position) > portion) chunk = portion; else chunk = length - position;
   os.write(source, position, chunk);
   position += chunk;
  }

  return position;
 }


 /**
  * Write array of shorts into the output stream
  * @param source - array of shorts to be written
  * @param os - output stream to write into
  * @param portion - size of the portion for writing
  * @return number of written bytes
  * @throws IOException
  */
 public static int writeShorts(short[] source, OutputStream os, int portion) throws IOException
 {
  // Writes big-endian shorts; portion must be even and positive, or a short is split across chunks
  // and the inner loop overruns byteData.
  int length, index, position, chunk;
  byte[] byteData = null;
  BufferPool codecProvider;

  codecProvider = Messages.getCodecProvider();

  if (codecProvider != null) byteData = codecProvider.acquireBytes(portion); else byteData = new byte[portion];

  position = 0;
  length = source.length * 2;

  for (position = 0; position < length;)
  {
   if ((length - position) > portion) chunk = portion; else chunk = length - position;
   index = position / 2;
   for (int i = 0; i < chunk;)
   {
    byteData[i++] = (byte)((source[index] >> 8) & 0xFF);
    byteData[i++] = (byte)(source[index] & 0xFF);
    index++;
   }

   os.write(byteData, 0, chunk);
   position += chunk;
  }

  if (codecProvider != null) codecProvider.recycleBytes(byteData);

  return position;
 }


 /**
  * Write array of ints into the output stream
  * @param source - array of ints to be written
  * @param os - output stream to write into
  * @param portion - size of the portion for writing
  * @return number of written bytes
  * @throws IOException
  */
 public static int writeInts(int[] source, OutputStream os, int portion) throws IOException
 {
  // Writes big-endian ints; portion must be a positive multiple of 4 for the same reason as
  // writeShorts.
  int length, index, position, chunk;
  byte[] byteData = null;
  BufferPool codecProvider;

  codecProvider = Messages.getCodecProvider();

  if (codecProvider != null) byteData = codecProvider.acquireBytes(portion); else byteData = new byte[portion];

  position = 0;
  length = source.length * 4;

  for (position = 0; position < length;)
  {
   if ((length - position) > portion) chunk = portion; else chunk = length - position;
   index = position / 4;
   for (int i = 0; i < chunk;)
   {
    byteData[i++] = (byte)((source[index] >> 24) & 0xFF);
    byteData[i++] = (byte)((source[index] >> 16) & 0xFF);
    byteData[i++] = (byte)((source[index] >> 8) & 0xFF);
    byteData[i++] = (byte)(source[index] & 0xFF);
    index++;
   }

   os.write(byteData, 0, chunk);
   position += chunk;
  }

  if (codecProvider != null) codecProvider.recycleBytes(byteData);

  return position;
 }


 /**
  * Replace characters of file name that cannot be used in a file name
  * @param fileName - input file name
  * @return encoded file name
  */
 public static String encodeFileName(String fileName)
 {
  // An empty name becomes "{EMPTY}" because an empty string cannot be a file name. Characters are
  // escaped with percent codes; "%" itself is left as is, so the result cannot always be decoded
  // back.
  if (fileName.length() == 0) return "{EMPTY}";
  fileName = StringUtils.replaceAll(fileName, "\\", "%5C");
  fileName = StringUtils.replaceAll(fileName, "/", "%2F");
  fileName = StringUtils.replaceAll(fileName, ":", "%3A");
  fileName = StringUtils.replaceAll(fileName, "*", "%2A");
  fileName = StringUtils.replaceAll(fileName, "?", "%3F");
  fileName = StringUtils.replaceAll(fileName, "\"", "%22");
  fileName = StringUtils.replaceAll(fileName, "<", "%3C");
  fileName = StringUtils.replaceAll(fileName, ">", "%3E");
  fileName = StringUtils.replaceAll(fileName, "|", "%7C");
  return fileName;
 }


 /**
  * Replace characters of file name that cannot be used in a file name
  * @param fileName - input file name
  * @return encoded file name
  */
 public static String sanitizeFileName(String fileName)
 {
  if (fileName.length() == 0) return "{EMPTY}";
  // Replaces each reserved or control character with "_", e.g. "a:b?.txt" becomes "a_b_.txt";
  // unlike encodeFileName this cannot be reversed.
  return fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
 }


 /**
  * Create a directory including its non-existent predecessors with the specified name
  * @param dirName - name of the directory to be created
  * @return true if the directories have been created successfully
  */
 public static boolean makeDirectories(String dirName)
 {
  if (Platform.isJava7OrLater())
  {
   try
   {
    // createDirectories succeeds when the directory already exists, but mkdirs in the other branch
    // returns false in that case.
    Files.createDirectories(Paths.get(dirName));
    return true;
   }
   catch (Exception ex)
   {
    ex.printStackTrace();
    return false;
   }
  }
  else return new File(dirName).mkdirs();
 }


 /**
  * Delete a simple file.
  * @param fileName - name of the file to be deleted
  * @return true if the file has been deleted successfully
  */
 public static boolean deleteFile(String fileName)
 {
  if (Platform.isJava7OrLater())
  {
   Path path = Paths.get(fileName);

   try
   {
    // Files.delete throws when the path is missing or is a non-empty directory; both return false
    // here.
    Files.delete(path);
    return true;
   }
   catch (Exception ex)
   {
    ex.printStackTrace();
    return false;
   }
  }
  else return new File(fileName).delete();
 }


 public static boolean exists2(String fileName)
 {
  if (Platform.isJava7OrLater()) return Files.exists(Paths.get(fileName));
  else return new File(fileName).exists();
 }


 /**
  * Renames a file to a new path.
  * @param fileName - source file name
  * @param newFileName - new file name
  * @return true if the file has been moved successfully
  */
 public static boolean moveFile(String fileName, String newFileName)
 {
  // Decoding happens when the source requires conversion, encoding when the target does.
  boolean convert1 = false, convert2 = false;

  if (Messages.getDataDictionary().isConnected())
  {
   if (Messages.getDataDictionary().isValidName(fileName)) convert1 = true;
   if (Messages.getDataDictionary().isValidName(newFileName)) convert2 = true;
   if (convert1 && convert2)
   {
    //if both files require conversion, the data can be moved as is.
    //We do not need to encode and then decode
    convert1 = false;
    convert2 = false;
   }
  }

  if (convert1 == false && convert2 == false)
   if (Platform.isJava7OrLater())
   {
    try
    {
     // Without REPLACE_EXISTING this fails if newFileName already exists.
     Files.move(Paths.get(fileName), Paths.get(newFileName));
     return true;
    }
    catch (Exception ex)
    {
     ex.printStackTrace();
     return false;
    }
   }
   else return new File(fileName).renameTo(new File(newFileName));
  else
  {
   //create conversion stream
   File file1 = new File(fileName);
   File file2 = new File(newFileName);
   InputStream input = null;
   OutputStream output = null;

   try
   {
    input = new FileInputStream(file1);
    output = new FileOutputStream(file2);
    if (FileUtils.copyStream(input, convert1, output, convert2) == false) return false;
    input.close();
    input = null;
    // The delete result is ignored, so the source can remain while true is returned.
    file1.delete();
    return true;
   } catch(Exception e)
   {
    e.printStackTrace();
    return false;
   }
   finally
   {
    if (input != null)
    {
     try
     {
      input.close();
     }
     catch (IOException ex)
     {
      ex.printStackTrace();
     }
    }
    if (output != null)
                  {
                   try
                   {
                    output.close();
                   }
                   catch (IOException ex)
                   {
                    ex.printStackTrace();
                   }
                  }
   }
  }
 }


 public static byte[] encode(byte[] data)
 {
  return encode(data, 0, data.length);
 }


 /**
  * Encodes in place and returns the same array; the range is clipped to the array end, and a
  * length of zero or less changes nothing.
  */
 public static byte[] encode(byte[] data, int offset, int length)
 {
  for (int i = offset; i < data.length && i < (offset + length); i++)
   data[i] = forwardTable[(int)data[i] & 0xFF];
  return data;
 }


 public static byte encode(byte b)
 {
  return forwardTable[(int)b & 0xFF];
 }


 public static byte[] decode(byte[] data)
 {
  return decode(data, 0, data.length);
 }


 /**
  * In-place inverse of encode using the same range rules.
  */
 public static byte[] decode(byte[] data, int offset, int length)
 {
  for (int i = offset; i < data.length && i < (offset + length); i++)
   data[i] = inverseTable[(int)data[i] & 0xFF];

  return data;
 }
}
