/*
 * Keeps the Call to Battle jar in the mods folder current when the mod is constructed. It first
 * locates the jar. It then compares the time stamp stored in ctb_status.json with the one
 * published as ctb_info.json on the update site. It downloads the jar when the local jar or status
 * file is missing, or when the remote stamp is newer. The new stamp is written back only after the
 * jar is in place, and every exception is caught and printed so mod loading carries on.
 */
package melnonix;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLConstructionEvent;
import cpw.mods.fml.common.event.FMLInitializationEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An acceptableRemoteVersions of "*" lets this side connect whatever version of this mod, if any,
 * the other side has.
 */
@Mod(modid = MelnoNix.MODID, name = "Call to Battle Auto Updater", version = "1.0", acceptableRemoteVersions = "*")
public class MelnoNix {

    public static final String MODID = "melnonix";

    @Mod.Instance(MODID)
    public static MelnoNix instance;

    @Mod.EventHandler
    public void preInit(FMLConstructionEvent event) {
        // updateSuccess stays false unless the try block runs to its end; bufferedReader is
        // declared out here so it can be closed after the catch.
        boolean updateSuccess = false;
        BufferedReader bufferedReader = null;
        try {
            //Find the CtB jar
            File jarFile = null;
            File folder = new File("mods");
            if(!folder.exists())
            	folder.mkdir();
            File[] packs = folder.listFiles();
            if (packs != null)
                try {
                    // The label lets a match inside the entry loop end the scan of all remaining
                    // files at once, so the first archive holding an entry named exactly ctb,
                    // ignoring case, wins.
                    outerloop:
                    for (File pack : packs) {
                        String packName = pack.toString();
                        if (packName.endsWith(".zip") || packName.endsWith(".jar")) {
                            ZipFile zipFile = new ZipFile(packName);
                            final Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
                            while (zipEntries.hasMoreElements()) {
                                final ZipEntry entry = zipEntries.nextElement();
                                if (entry.getName().equalsIgnoreCase("ctb")) {
                                    jarFile = new File(packName);
                                    // Closed here because the labelled break skips the close
                                    // below.
                                    zipFile.close();
                                    break outerloop;
                                }
                            }
                            zipFile.close();
                        }
                    }
                } catch (ConcurrentModificationException ignored) {
                }
            //If it wasn't found, fall back to the default jar path.
            if (jarFile == null) {
                // Also reached when the mods folder is empty or listFiles returns null.
                jarFile = new File("mods/Call to Battle 2.jar");
            }


            //Find out if we have to download CtB
            boolean update = !jarFile.exists();
            // A missing status file forces a download, and an existing one is read for its stored
            // stamp.
            File status_file = new File("ctb_status.json");
            UpdateTimeStamp existingTimeStamp = null;
            if (!status_file.exists()) {
                update = true;
            } else {
                Gson gson = new Gson();
                JsonReader reader = new JsonReader(new FileReader(status_file));
                existingTimeStamp = gson.fromJson(reader, UpdateTimeStamp.class);
                reader.close();
                //The line below will delete the file each time the pack is loaded.
                status_file.delete();
            }
            //Get the current status page.
            String updateSite = System.getProperty("melnonix.updateSite", "https://updates.example/sites/default/files/ctb/");
            // The melnonix.updateSite system property can replace the base URL, which needs a
            // trailing slash because file names are appended to it. Since the status file is
            // already deleted, any failure from here on leaves none behind, so the next launch
            // downloads again.
            URL info_url = new URL(updateSite + "ctb_info.json");
            // The whole info file is read into a string in 1024-char chunks before it is parsed.
            bufferedReader = new BufferedReader(new InputStreamReader(info_url.openStream()));
            StringBuilder buffer = new StringBuilder();
            int read;
            char[] chars = new char[1024];
            while ((read = bufferedReader.read(chars)) != -1)
                buffer.append(chars, 0, read);
            String json = buffer.toString();
            Gson gson = new Gson();
            UpdateTimeStamp timeStamp = gson.fromJson(json, UpdateTimeStamp.class);
            // Stamps compare as integers: a stored 1650 and a remote 1700 trigger a download,
            // while an equal or older remote stamp keeps the current jar unless an earlier check
            // already set update.
            if (existingTimeStamp != null && timeStamp.getTimeStamp() > existingTimeStamp.getTimeStamp())
                update = true;

            //Update if needed.
            if (update) {
                URL url = new URL(updateSite + "Call%20to%20Battle%202.jar");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                BufferedInputStream inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                // Writing to a .part file beside the target leaves the existing jar intact until
                // the download is complete.
                File partFile = new File(jarFile.getPath() + ".part");
                FileOutputStream outputStream = new FileOutputStream(partFile);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, 1024 * 64);
                byte data[] = new byte[1024 * 64];
                int x;
                while ((x = inputStream.read(data, 0, data.length)) >= 0) {
                    bufferedOutputStream.write(data, 0, x);
                }
                bufferedOutputStream.close();
                inputStream.close();
                // A content length of -1 means the server sent none, so the size check is skipped;
                // otherwise a short file is rejected before it can replace the jar.
                if (httpURLConnection.getContentLengthLong() >= 0 && partFile.length() != httpURLConnection.getContentLengthLong())
                    throw new IOException("The download of " + url + " ended early.");
                Files.move(partFile.toPath(), jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            //Write the new time stamp out once the jar is in place.
            FileWriter fileWriter = new FileWriter(status_file.getAbsolutePath());
            // Runs even when nothing was downloaded, recreating the status file deleted above with
            // the remote stamp.
            gson.toJson(timeStamp, fileWriter);
            fileWriter.close();
            updateSuccess = true;
        } catch (Exception ex) {
            // Ten dash lines on each side make the message stand out in the console.
            for (int i = 0; i < 10; i++)
                System.out.println("-");
            System.out.println("Could not check for updates for Call to Battle.");
            ex.printStackTrace();
            for (int i = 0; i < 10; i++)
                System.out.println("-");
        }

        // Closed here rather than in the try so the stream is released whether or not an exception
        // occurred.
        if (bufferedReader != null)
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        // Any caught exception leaves updateSuccess false, so this message follows the stack trace
        // printed above.
        if (!updateSuccess) {
            for (int i = 0; i < 10; i++)
                System.out.println("-");
            System.out.println("Failed to update CtB for an unknown reason. Dangit Unknown!");
            for (int i = 0; i < 10; i++)
                System.out.println("-");
        } else
            System.out.println("Updated CtB to the latest version.");

    }


    /**
     * Empty; all of the update work happens in preInit.
     */
    @Mod.EventHandler
    public void load(FMLInitializationEvent event) {
    }
}
