package com.car.control.browser;

/** A file on the phone as the browser lists it: name, folder, size and kind. */
public class PhotoItem {
    public String name;
    public String sizeText;
    public long size;
    public long modifiedTime;
    public boolean isDirectory;
    public String folderPath;
    public int fileType;

    public PhotoItem(String name, boolean isDirectory) {
        this.name = name;
        this.isDirectory = isDirectory;
    }

    /** The folder with its trailing separator. */
    public String getFolderPath() {
        return folderPath;
    }

    public String getPath() {
        return folderPath + name;
    }

    @Override
    public String toString() {
        return "PhotoItem{" + getPath() + ", " + sizeText + ", type " + fileType + "}";
    }
}
