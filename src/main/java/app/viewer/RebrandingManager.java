/*
 * Downloads, verifies and unpacks a rebranding jar into the Rebranding folder under the session
 * path, then serves properties and files from it. setUrl must be called first. verifyAndExtract
 * reads each entry in one pass and checks its RSA signer against the application's own
 * code-signing key. Only after the whole archive passes does a second pass write the entries to
 * disk and load rebrandingDescriptor.properties. The loaded flag holds the outcome of the last
 * attempt.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class RebrandingManager {

   private static RebrandingManager instance = null;
   /**
    * With this empty default, verifyAndExtract returns false until setUrl supplies a non-empty
    * address.
    */
   private String url = "";
   private String directory = "";
   private Properties descriptor = null;
   private boolean loaded = false;

   public RebrandingManager() {
      String storagePath = ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath();
      // Ends in a slash because every path below is built by plain concatenation, e.g. directory +
      // "Rebranding.jar".
      this.directory = storagePath + "/Rebranding/";
   }

   /**
    * Only drops the singleton; the next getInstance builds a new one with an empty URL and loaded
    * false.
    */
   public static void reset() {
      instance = null;
   }

   public static synchronized RebrandingManager getInstance() {
      if(instance == null) {
         instance = new RebrandingManager();
      }

      return instance;
   }

   public boolean isAvailable() {
      return this.loaded;
   }

   /**
    * Downloads the rebranding jar, extracts it and checks that every entry is signed
    * with the same RSA key as the application itself.
    */
   public boolean verifyAndExtract() {
      if(this.url != null && !this.url.isEmpty()) {
         // Bit 1 is set only after the signer modulus is found, and every earlier failure returns,
         // so the signature check in the first loop always runs.
         int flags = 0;
         byte[] signerModulus = null;
         // The application's first signing certificate is the reference. A code source with no
         // certificates, or a first certificate that is not X.509 or not RSA, fails the whole
         // attempt.
         Certificate[] certificates = ImageViewer.class.getProtectionDomain().getCodeSource().getCertificates();
         if(certificates != null && certificates.length >= 1) {
            Certificate certificate = certificates[0];
            if(!(certificate instanceof X509Certificate)) {
               this.loaded = false;
               return false;
            }

            PublicKey publicKey = certificate.getPublicKey();
            if(publicKey instanceof RSAPublicKey) {
               // BigInteger.toByteArray yields identical bytes for identical moduli, so
               // Arrays.equals below compares signer keys by modulus.
               signerModulus = ((RSAPublicKey)publicKey).getModulus().toByteArray();
            }else {
               this.loaded = false;
               return false;
            }
         }else {
            this.loaded = false;
            return false;
         }

         flags = flags | 1;
         String jarPath = this.directory + "Rebranding.jar";
         File jarLocation = new File(jarPath);
         if(jarLocation.getParentFile() != null && !jarLocation.getParentFile().exists()) {
            jarLocation.getParentFile().mkdirs();
         }

         boolean downloaded = HttpFetch.downloadToFile(this.url, jarPath, null, 0, 0, null, null, null);
         if(!downloaded) {
            this.loaded = false;
            return false;
         }else {
            try {
               JarFile jar = new JarFile(jarLocation);
               Enumeration entries = jar.entries();

               while(entries.hasMoreElements()) {
                  JarEntry entry = (JarEntry)entries.nextElement();

                  try {
                     if(!entry.isDirectory()) {
                        File target = new File(this.directory + entry.getName());
                        // refuse entries that would be written outside the rebranding directory
                        if(!target.getCanonicalPath().startsWith(new File(this.directory).getCanonicalPath() + File.separator)) {
                           this.loaded = false;
                           return false;
                        }

                        InputStream input = jar.getInputStream(entry);
                        // The bytes are discarded. Reading through to the end is what makes the
                        // jar check the entry against its signature, and a digest mismatch
                        // surfaces as an exception that the catch turns into failure.
                        byte[] buffer = new byte[8192];
                        while(input.read(buffer) != -1) {
                        }
                        input.close();
                     }
                  }catch(Exception ex) {
                     this.loaded = false;
                     return false;
                  }

                  // entry certificates are only available once the entry has been read
                  if((flags & 1) > 0) {
                     Certificate[] entryCertificates = entry.getCertificates();
                     if(entryCertificates != null && entryCertificates.length > 0) {
                        Certificate entryCertificate = entryCertificates[0];
                        if(entryCertificate instanceof X509Certificate) {
                           PublicKey entryKey = entryCertificate.getPublicKey();
                           if(entryKey instanceof RSAPublicKey) {
                              byte[] entryModulus = ((RSAPublicKey)entryKey).getModulus().toByteArray();
                              if(!Arrays.equals(entryModulus, signerModulus)) {
                                 this.loaded = false;
                                 return false;
                              }
                           }else {
                              this.loaded = false;
                              return false;
                           }
                        }else {
                           this.loaded = false;
                           return false;
                        }
                     }else if(!entry.getName().toUpperCase().startsWith("META-INF/") && !entry.isDirectory()) {
                        this.loaded = false;
                        return false;
                     }
                  }
               }

               // every entry has been verified, extract the content
               entries = jar.entries();

               while(entries.hasMoreElements()) {
                  JarEntry entry = (JarEntry)entries.nextElement();

                  try {
                     if(!entry.isDirectory()) {
                        File target = new File(this.directory + entry.getName());
                        if(target.getParentFile() != null && !target.getParentFile().exists()) {
                           target.getParentFile().mkdirs();
                        }

                        InputStream input = jar.getInputStream(entry);
                        FileUtils.writeStreamToFile(input, target);
                        input.close();
                     }
                  }catch(Exception ex) {
                     this.loaded = false;
                     return false;
                  }
               }

               // Success also requires the descriptor: an archive without
               // rebrandingDescriptor.properties leaves loaded false even though its files were
               // written.
               this.loaded = this.loadDescriptor();
               return this.loaded;
            }catch(Exception e) {
               e.printStackTrace();
               this.loaded = false;
               return false;
            }
         }
      }else {
         this.loaded = false;
         return false;
      }
   }

   private boolean loadDescriptor() {
      File descriptorFile = new File(this.directory + "rebrandingDescriptor.properties");
      if(!descriptorFile.exists()) {
         return false;
      }else {
         try {
            this.descriptor = new Properties();
            FileInputStream stream = new FileInputStream(descriptorFile);
            this.descriptor.load(stream);
            stream.close();
            return true;
         }catch(Exception e) {
            e.printStackTrace();
            return false;
         }
      }
   }

   public String getProperty(String key) {
      return this.descriptor == null?null:this.descriptor.getProperty(key);
   }

   public File getFile(String name) {
      // Returns null for a null or empty name and for a name with no existing file under the
      // folder.
      if(name != null && !name.isEmpty()) {
         File file = new File(this.directory + name);
         return file.exists()?file:null;
      }else {
         return null;
      }
   }

   public String getUrl() {
      return this.url;
   }

   public void setUrl(String url) {
      this.url = url;
   }
}
