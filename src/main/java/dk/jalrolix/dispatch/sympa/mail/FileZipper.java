/*
 * Fetches each listed file URL and writes it into one zip file, placing it under certificates, a
 * folder named by its map key and the last segment of the URL. Chooses deflated or stored entries
 * from the compress flag; stored entries need their size and CRC before putNextEntry, so each file
 * is read fully into memory first. Returns the zip's absolute path, or null after printing the
 * stack trace of any IOException.
 */
package dk.jalrolix.dispatch.sympa.mail;

import dk.au.perpos.core.webservice.UrlTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Downloads the given files and gathers them in a zip file,
 * with one folder per key of the given map.
 */
public class FileZipper {
    
    /**
     * Directory used for zip files given by a relative path.
     */
    private static final String OUTPUT_FILE_DIR = System.getProperty("java.io.tmpdir");     
         
    public String zipFile(Map<String, List<String>> pathsByEmplopyee, File zipFile, boolean compress) {                
        int compressMethod = compress ? ZipOutputStream.DEFLATED : ZipOutputStream.STORED;
        try {                        
            if (!zipFile.isAbsolute()) {
                // Only the file name is kept, so a relative "out/a.zip" is written as a.zip inside
                // the temp directory.
                zipFile = new File(OUTPUT_FILE_DIR, zipFile.getName());
            }                        
            FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);            
            
            for (Map.Entry<String, List<String>> entry : pathsByEmplopyee.entrySet()) {
                String dir = entry.getKey();

                for (String filename : entry.getValue()) {
                    URL input = UrlTools.toURL(filename);

                    // The entry name ends with the text after the last '/' of the URL; two files
                    // with the same such name under one key make putNextEntry throw a
                    // ZipException, which ends in a null result.
                    ZipEntry zipEntry = new ZipEntry("certificates" + File.separator + dir + File.separator + filename.substring(filename.lastIndexOf("/") + 1));
                    zipEntry.setMethod(compressMethod);

                    InputStream fileInputStream = input.openStream();
                    byte[] buf = new byte[1024];
                    int bytesRead;
                    InputStream is = input.openStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    // The whole file is buffered so that size and CRC are known before its entry
                    // is opened.
                    while ((bytesRead = is.read(buf)) > 0) {
                        data.write(buf, 0, bytesRead);
                    }

                    is.close();
                    fileInputStream.close();

                    // Stored entries declare equal size and compressed size and the CRC up front;
                    // deflated entries get these values filled in while they are written.
                    if (compressMethod == ZipOutputStream.STORED) {
                        CRC32 crc = new CRC32();
                        crc.update(data.toByteArray());
                        zipEntry.setSize(data.size());
                        zipEntry.setCompressedSize(data.size());
                        zipEntry.setCrc(crc.getValue());
                    }
                    zipOutputStream.putNextEntry(zipEntry);
                    data.writeTo(zipOutputStream);
                }
            }

            // Closing the zip stream writes the zip directory, so the file is complete only after
            // this call.
            zipOutputStream.close();
            fileOutputStream.close();
            
            return zipFile.getAbsolutePath();
            
        } catch (IOException e) {
            e.printStackTrace();
            // Callers must handle null, which means no usable zip path was produced.
            return null;
        }
    }        
}
