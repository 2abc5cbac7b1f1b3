package unnamed;

import com.ayuku.mobile.rss.AyukuRssMIDlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form For browsing files.
 */
public final class FileBrowserForm extends Form implements CommandListener {

    private AyukuRssMIDlet midlet = null;
    /**
     * Images for representing directories and files.
     */
    private Image dirIcon, fileIcon;
    /**
     * Current Path of mobilephone
     */
    private String currentPath;
    /**
     * Commands for the File Browser.
     */
    private Command openCommand = new Command("Open", Command.ITEM, 1);
    private Command saveAsCommand = new Command(AyukuRssMIDlet.LABEL_SAVE, Command.ITEM, 2);
    private Command deleteCommand = new Command(AyukuRssMIDlet.LABEL_DELETE, Command.ITEM, 3);
    private Command confirmSaveCommand = new Command(AyukuRssMIDlet.LABEL_OK, Command.OK, 1);
    private Command backCommand = new Command(AyukuRssMIDlet.LABEL_BACK, Command.BACK, 2);
    /**
     * Back returns to the listing; cancel leaves for the news form.
     */
    private Command cancelCommand = new Command(AyukuRssMIDlet.LABEL_CANCEL, Command.CANCEL, 3);
    
    private TextField fileNameField;
    private Form saveForm;

    /**
     * Constructor.
     * Browse the file-system, starting from the directory "/" (a list of
     * available roots).
     */
    public FileBrowserForm(final AyukuRssMIDlet midlet) {
        super("");
        this.midlet = midlet;
        // "/" is the virtual root, where the device's file-system roots are listed instead of a
        // real folder.
        currentPath = "/";
        try {
            dirIcon = Image.createImage("/icons/dir.png");
        } catch (IOException e) {
            dirIcon = null;
        }
        try {
            fileIcon = Image.createImage("/icons/file.png");
        } catch (IOException e) {
            fileIcon = null;
        }
    }

    /**
     * A SecurityException shows an alert, then a form whose only command returns to the news form
     * through this listener.
     */
    public void openFileBrowser() {
        try {
            listCurrentDirectory();
            return;
        } catch (SecurityException se) {
            // Alert the user	
            Alert noPermission = new Alert("Error", "You are not authorized to access the restricted API", null, AlertType.ERROR);
            noPermission.setTimeout(Alert.FOREVER);

            // Go back to the main MIDlet page with this error alert
            Form mainPage = new Form("Cannot access FileConnection");
            mainPage.append(new StringItem(null, "You cannot run this MIDlet with the current permissions. Sign the MIDlet suite, or run it in a different security domain"));
            mainPage.addCommand(cancelCommand);
            mainPage.setCommandListener(this);
            midlet.showAlert(noPermission, mainPage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Respond to a command issued on any Screen (Form, List, or TextBox)
     * @param c the command that was invoked
     * @param d the Displayable on which it was invoked
     */
    public void commandAction(Command c, final Displayable d) {
        // Entries are opened on a new thread so file access does not block the event thread. Only
        // names ending in "/" and ".." change the folder; plain files are ignored.
        if (c == openCommand) {
            final List curr = (List) d;
            final String entryName = curr.getString(curr.getSelectedIndex());
            new Thread(new Runnable() {

                public void run() {
                    if (entryName.endsWith("/") || entryName.equals("..")) {
                        changeDirectory(entryName);
                    }
                }
            }).start();

        } else if (c == saveAsCommand) {
            showSaveForm();
        } else if (c == confirmSaveCommand) {
            String fileName = fileNameField.getString();
           // A null or empty name leaves the save form up with an error; otherwise the save runs
           // on its own thread.
           if (fileName == null || fileName.equals("")) {
                Alert error = new Alert("Error!", "File Name is empty. Please provide file name", null, AlertType.ERROR);
                error.setTimeout(Alert.FOREVER);
                midlet.showAlert(error);
                return;
            }
            else{
            	saveFileInThread(fileName, false);
            	saveForm.removeCommand(confirmSaveCommand);
            	saveForm.removeCommand(backCommand);
            } 
        } else if (c == backCommand) {
            listCurrentDirectory();
        } else if (c == deleteCommand) {
            final List curr = (List) d;
            final String selectedDelete = curr.getString(curr.getSelectedIndex());
            deleteEntryInThread(selectedDelete);
        } else if (c == cancelCommand) {
            midlet.show(midlet.newsForm);
        }
    }

    /**
     * Delete the selected file or empty directory.
     */
    public void deleteEntry(String selDel) {
        // ".." is refused. A folder is removed only when empty, and deleteDirectory refreshes the
        // listing itself; a file is deleted and the listing then refreshed.
        if (!selDel.equals("..")) {
            if (selDel.endsWith("/")) {
                deleteDirectory(selDel);
            } else {
                deleteFile(selDel);
                listCurrentDirectory();
            }
        } else {
            Alert error = new Alert("Error!", "Can not delete The up-directory (..) symbol! not a real folder", null, AlertType.ERROR);
            error.setTimeout(Alert.FOREVER);
            midlet.showAlert(error);
            return;
        }
    }

    /**
     * Delete a file or directory in a thread.
     * @param selDel  the entry to delete
     */
    private void deleteEntryInThread(final String selDel) {
        (new Thread(new Runnable() {

            public void run() {
                deleteEntry(selDel);
            }
        })).start();
    }

    private void deleteDirectory(String delDir) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open("file://localhost/" + currentPath + delDir);
            // Listing with hidden entries included means a folder holding only hidden files still
            // counts as non-empty.
            Enumeration filesEnum = fc.list("*", true);//ambil semua file dan folder delDir

            if (!filesEnum.hasMoreElements()) {//jika kosong
                fc.delete();
                listCurrentDirectory();
            } else {
                Alert error = new Alert("Error!", "Can not delete The non-empty folder: " + delDir, null, AlertType.ERROR);
                error.setTimeout(Alert.FOREVER);
                midlet.showAlert(error);
                return;
            }
        } catch (IOException e) {
            System.out.println(currentPath + delDir);
            e.printStackTrace();
            Alert error = new Alert("Error!", "Can not delete folder " + delDir + " in directory " + currentPath + "\nException: " + e.getMessage(), null, AlertType.ERROR);
            error.setTimeout(Alert.FOREVER);
            midlet.showAlert(error);
        } finally {
            close(fc);
        }
    }

    private void saveFileInThread(final String name, final boolean isDir) {
        new Thread(new Runnable() {

            public void run() {
                saveImage(name, isDir);
            }
        }).start();
    }

    /**
     * Display the contents of the current directory in this MIDlet's display.
     * This method assumes that the "currentPath" string represents a valid
     * directory path.
     *
     * If listing fails, it reports the error to the user.
     */
    private void listCurrentDirectory() {
        // At "/" the roots are listed without ".." and without the save and delete commands.
        // Inside a root, ".." is always the first entry.
        FileConnection fc = null;
        Enumeration fileList = null;
        List browser = null;

        try {
            if ("/".equals(currentPath)) {
                // The selected file/directory must be a root.
                // List the roots on this device.
                fileList = FileSystemRegistry.listRoots();
                browser = new List(currentPath, List.IMPLICIT);
            } else {
                // List the child entries of the current directory

                // Open the selected FileConnection and list the files
                String curFileURL = "file://localhost/" + currentPath;
                fc = (FileConnection) Connector.open(curFileURL);
                fileList = fc.list();
                // Set up the display List	
                browser = new List(currentPath, List.IMPLICIT);

                // Always add the ".." directory to go up one level
                browser.append("..", dirIcon);

            }

            // Load up the display List with the file names
            // Use the trailing slash to decide which icon to associate
            // with each entry
            String nextElement;

            while (fileList.hasMoreElements()) {
                // Get the next element.
                nextElement = (String) fileList.nextElement();

                // Identify which kind of file we are handling
                if (nextElement.charAt(nextElement.length() - 1) == '/') {
                    // Add item as a directory, skipping memory entries
                    if (nextElement != null) {
                        // Folders whose name contains "MEMORY", in any case, are left out of the
                        // listing.
                        int idx = nextElement.toUpperCase().indexOf("MEMORY");
                        if (idx == -1) {
                            browser.append(nextElement, dirIcon);
                        }
                    }
                } else {
                    // Just add it as an ordinary file
                    browser.append(nextElement, fileIcon);
                }
            }

            // Add the command to use to open a file or directory
            browser.setSelectCommand(openCommand);
            if (!"/".equals(currentPath)) {
                //user hanya bisa menghapus dan meng-SaveAs-kan
                // di dalam folder dan sub foldernya saja 
                browser.addCommand(saveAsCommand);
                browser.addCommand(deleteCommand);

            }
            browser.addCommand(cancelCommand);
            // Set the listener for command events from this List
            browser.setCommandListener(this);
            // The connection is closed only after its enumeration has been read.
            if (fc != null) {
                fc.close();
            }
            // Display the List
            midlet.show(browser);
        } catch (Exception e) { 	// Can be an IO error or a Security Error
            close(fc);
            Alert error = new Alert("Error!", "Can open phone folder \nException: " + e.getMessage(), null, AlertType.ERROR);
            error.setTimeout(Alert.FOREVER);
            midlet.showAlert(error);
        }
    }

    /**
     * Change the current directory to the one specified
     * @param dirName the selected directory
     */
    public void changeDirectory(String dirName) {
        // For "..", the path is cut back to the slash before the trailing one. "root1/pics/"
        // becomes "root1/", and "root1/", having no earlier slash, becomes "/".
        if (currentPath.equals("/")) {
            // If we are at the "virtual" roots directory
            // and ".." is selected, do nothing
            if (dirName.equals("..")) {
                return;
            }
            // Update to the selected root directory
            currentPath = dirName;
        } else if (dirName.equals("..")) {
            // Selected directory is ".."
            // Remove the last subdirectory from the path
            // If we are going to the virtual roots directory
            // set the path to "/"
            int end = currentPath.lastIndexOf('/', currentPath.length() - 2);

            if (end != -1) {
                currentPath = currentPath.substring(0, end + 1);
            } else {
                currentPath = "/";
            }
        } else {
            // Append the selected directory to the current path
            currentPath = currentPath + dirName;
        }
        listCurrentDirectory();
    }

    private void deleteFile(final String delFile) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open("file:///" + currentPath + delFile);
            fc.delete();

        } catch (Exception e) {
            Alert error = new Alert("Error!", "Can not access/delete file " + delFile + " in directory " + currentPath + "\nException: " + e.getMessage(), null, AlertType.ERROR);
            error.setTimeout(Alert.FOREVER);
            midlet.showAlert(error);
        } finally {
            close(fc);
        }
    }

    /** Closes a file connection, if there is one; a failure to close is passed over. */
    private static void close(FileConnection fc) {
        try {
            if (fc != null) {
                fc.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Shows the "Save as" TextField for the user to enter the new file name
     */
    private void showSaveForm() {
        // A new name field is made each time, and confirm reads whichever field was made last.
        saveForm = new Form("Save Image");
        fileNameField = new TextField("Enter Name", null, 256, TextField.ANY);
        saveForm.append(fileNameField);
        saveForm.addCommand(confirmSaveCommand);
        saveForm.addCommand(backCommand);
        saveForm.addCommand(cancelCommand);
        saveForm.setCommandListener(this);
        midlet.show(saveForm);
    }

    /**
     * ".jpg" is appended, so "cat" is saved as "cat.jpg" in the current folder. The bytes come
     * from the local store entry for the news form's imageUrl, and isDir true makes a folder of
     * that name instead.
     */
    public void saveImage(String fileName, boolean isDir) {
        FileConnection con = null;
        OutputStream os = null;
        try {
            con = (FileConnection) Connector.open("file:///" + currentPath + fileName + ".jpg");

            String imageText = AppDatabase.loadImage(midlet.newsForm.imageUrl);
            byte imageData[] = imageText.getBytes("ISO-8859-1");

            if (!isDir) {
                // create() fails when the file already exists, and the catch block reports it.
                con.create();

                os = con.openOutputStream();

                for (int i = 0; i < imageData.length; i++) {
                    os.write(imageData[i]);
                }
                con.close();
                os.close();
            } else {
                con.mkdir();
            }
            listCurrentDirectory();
        } catch (Exception e) {
            String errorMsg = "Can not create file '" + fileName + "'";
            // The exception detail is added only when it has a non-empty message.
            if (e.getMessage() != null && e.getMessage().length() > 0) {
                errorMsg += "\n" + e;
            }
            Alert error = new Alert("Error!", errorMsg, null, AlertType.ERROR);
            error.setTimeout(Alert.FOREVER);
            midlet.showAlert(error);
            saveForm.addCommand(confirmSaveCommand);
            saveForm.addCommand(backCommand);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ignore) {
            }
            close(con);
        }
    }
}//end of class
